/*
 * Opens a password-protected profile envelope: the key is PBKDF2 with HMAC-SHA256 over the
 * password and salt (210000 iterations, 256 bits), and the ciphertext is AES-GCM with a 128-bit
 * tag under the given nonce. A wrong password or altered bytes fail the tag check and throw.
 */
package ru.zennoto.connector;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class ProfileCrypto {
    private ProfileCrypto() {}

    public static byte[] decrypt(String password, byte[] salt, byte[] nonce, byte[] ciphertext)
            throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 210000, 256);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(ciphertext);
        } finally {
            spec.clearPassword();
        }
    }
}
