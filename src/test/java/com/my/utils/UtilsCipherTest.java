/*
 * Checks two ciphers. CryptoUtils must round-trip text on a single line under one key and give
 * something else under another key. Crypto must round-trip bytes and throw IllegalStateException
 * once a byte is altered.
 */
package com.my.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilsCipherTest {

    @Test
    public void stringCipherRoundTripsOnOneLineAndRefusesOtherKey() {
        String json = "{\"status\":\"0\",\"descinfo\":\"成功\"}";
        String enc = CryptoUtils.encrypt(json, "1043");
        assertFalse(enc.contains("\n"));
        assertEquals(json, CryptoUtils.decrypt(enc, "1043"));
        assertNotEquals(json, CryptoUtils.decrypt(enc, "charge_key^"));
    }

    @Test
    public void byteCipherRoundTripsAndThrowsOnTamperedData() {
        byte[] key = "tts%2016".getBytes();
        byte[] enc = Crypto.encrypt("{\"coins\":5}".getBytes(), key);
        assertEquals("{\"coins\":5}", new String(Crypto.decrypt(enc, key)));
        // Flipping the low bit of the last byte must make decrypt throw rather than return altered
        // data.
        enc[enc.length - 1] ^= 1;
        try {
            Crypto.decrypt(enc, key);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
