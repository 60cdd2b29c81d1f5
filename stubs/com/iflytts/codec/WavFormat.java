// Stand-in for the iflytts codec's audio format holder (sample rate and channel count).
package com.iflytts.codec;

public class WavFormat {
	int sampleRate;
	int channels;
	int dataLength;

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}
}
