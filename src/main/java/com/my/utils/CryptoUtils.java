package com.my.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The one string cipher of the backend protocol and of the app's own encrypted files
 * (charge cache, consume cache). AES with a key derived by SHA-256 from the key string;
 * the output is a single line of Base64. Plain Java, so the replacement server can use it too.
 */
public class CryptoUtils {

    public static String encrypt(String text, String key) {
        try {
            byte[] out = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns null when the text is not a cipher text of this key. */
    public static String decrypt(String text, String key) {
        try {
            byte[] in = Base64.getDecoder().decode(text.trim());
            return new String(crypt(Cipher.DECRYPT_MODE, in, key.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] crypt(int mode, byte[] data, byte[] key) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(k, 0, 16, "AES"));
        return cipher.doFinal(data);
    }
}
