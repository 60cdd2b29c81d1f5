package com.my.utils.audio;

public class ShortsToBytes {

    /** 16-bit samples to little-endian bytes. */
    public static byte[] toBytes(short[] shorts) {
        byte[] bytes = new byte[shorts.length * 2];
        for (int i = 0; i < shorts.length; i++) {
            bytes[2 * i] = (byte) shorts[i];
            bytes[2 * i + 1] = (byte) (shorts[i] >> 8);
        }
        return bytes;
    }

    /** Mixes the first length samples of a (at volume va) and b (at volume vb), clamped to 16 bits. */
    public static short[] mix(short[] a, float va, short[] b, float vb, int length) {
        short[] out = new short[length];
        for (int i = 0; i < length; i++) {
            int v = (int) (a[i] * va + b[i] * vb);
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
        return out;
    }
}
