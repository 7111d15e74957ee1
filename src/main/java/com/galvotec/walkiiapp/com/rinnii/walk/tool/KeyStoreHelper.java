/*
 * Generates an AES key inside the Android Keystore under a fixed alias, limited to encryption and
 * decryption with GCM and no padding. The key material stays in the keystore and nothing is
 * returned to the caller.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import javax.crypto.KeyGenerator;

public class KeyStoreHelper {
    private static final String KEY_ALIAS = "myKeyAlias";

    public static void createKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        keyGenerator.generateKey();
    }
}
