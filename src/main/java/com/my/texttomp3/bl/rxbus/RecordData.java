package com.my.texttomp3.bl.rxbus;

/**
 * One captured buffer of recorded samples, posted on the RxBus tag "record"; count is the number
 * of samples actually read.
 */
public class RecordData {

    private final short[] samples;
    private final int count;

    public RecordData(short[] samples, int count) {
        this.samples = samples;
        this.count = count;
    }

    public short[] getSamples() {
        return samples;
    }

    public int getCount() {
        return count;
    }
}
