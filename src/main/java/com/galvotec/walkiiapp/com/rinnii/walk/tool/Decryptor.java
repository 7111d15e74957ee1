/*
 * Decrypts Base64 text with an AES-GCM key kept in the Android Keystore under a fixed alias. The
 * decoded bytes must be a 12-byte IV followed by the ciphertext, with its 128-bit authentication
 * tag appended.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Decryptor {

    private static final String KEY_ALIAS = "myKeyAlias";

    public static String decryptText(String encryptedText) throws Exception {
        // 1. 키 로드
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // getEntry returns null when the alias is absent, and getSecretKey then throws. Every
        // failure, including a tag mismatch in doFinal, leaves the method as an exception.
        KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
        SecretKey secretKey = entry.getSecretKey();

        // 2. 복호화할 Cipher 준비
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] combined = Base64.getDecoder().decode(encryptedText);

        // 3. IV와 암호문 분리
        byte[] iv = new byte[12];
        // Input shorter than 12 bytes makes this copy throw.
        System.arraycopy(combined, 0, iv, 0, iv.length);

        byte[] encrypted = new byte[combined.length - iv.length];
        System.arraycopy(combined, iv.length, encrypted, 0, encrypted.length);

        // 4. 복호화 초기화 (IV 전달)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));

        // 5. 복호화
        byte[] decryptedBytes = cipher.doFinal(encrypted);

        return new String(decryptedBytes, "UTF-8");
    }
}
