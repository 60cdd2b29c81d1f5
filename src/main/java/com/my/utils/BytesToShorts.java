package com.my.utils;

public class BytesToShorts {

    /**
     * Reads length bytes of 16-bit little-endian PCM into out (a new array when out is null or too
     * short) and returns it.
     */
    public static short[] convert(byte[] bytes, int length, short[] out) {
        int n = length / 2;
        if (out == null || out.length < n) {
            out = new short[n];
        }
        for (int i = 0; i < n; i++) {
            out[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        return out;
    }
}
