package com.my.utils.audio;

public class PcmUtils {

    /** Duration in ms of mono PCM of the given size: 16 bits at 16000 Hz is 32 bytes per ms. */
    public static int calcDuration(long bytes, int bits, int sampleRate) {
        return (int) (bytes * 1000L / ((long) bits / 8 * sampleRate));
    }
}
