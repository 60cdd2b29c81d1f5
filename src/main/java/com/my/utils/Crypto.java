package com.my.utils;

import javax.crypto.Cipher;

/**
 * Byte cipher for the local user file (same scheme as CryptoUtils). A failed decryption
 * throws, so a tampered file is detected by the caller.
 */
public class Crypto {

    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            return CryptoUtils.crypt(Cipher.ENCRYPT_MODE, data, key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        try {
            return CryptoUtils.crypt(Cipher.DECRYPT_MODE, data, key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
