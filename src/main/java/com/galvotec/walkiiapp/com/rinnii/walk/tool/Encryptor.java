/*
 * Encrypts a string with an AES key stored in the Android keystore under a fixed alias, in GCM
 * mode with an IV the provider generates per call, and returns Base64 of the IV followed by the
 * ciphertext; a reader must split the IV off the front before decrypting.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class Encryptor {
    private static final String KEY_ALIAS = "myKeyAlias";

    public static String encryptText(String plaintext) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key must already exist under this alias; getEntry yields null otherwise, and
        // getSecretKey then throws.
        SecretKey secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] ciphertext = cipher.doFinal(plaintext.getBytes("UTF-8"));
        byte[] iv = cipher.getIV();
        // output layout: IV followed by ciphertext
        byte[] ciphertextWithIV = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, ciphertextWithIV, 0, iv.length);
        System.arraycopy(ciphertext, 0, ciphertextWithIV, iv.length, ciphertext.length);
        String ciphertextStr = Base64.getEncoder().encodeToString(ciphertextWithIV);

        return ciphertextStr;
    }
}
