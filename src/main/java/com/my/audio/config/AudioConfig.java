/*
 * Mutable holder of a PCM file path, its format and a start offset in ms, read by
 * com.my.audio.AudioPlayer.play through the getters. The four-argument constructor leaves
 * startPosition at 0; the one-argument constructor leaves source null and the format fields 0, so
 * play() needs them set through the setters.
 */
package com.my.audio.config;

/**
 * What {@link com.my.audio.AudioPlayer} plays: a raw PCM file, its format and the start position
 * in ms.
 */
public class AudioConfig {
	/**
	 * Package-private, so classes in com.my.audio.config can set these directly.
	 */
	String source;
	int sampleRate;
	int channels;
	int bitsPerSample;
	int startPosition;

	public AudioConfig(String source, int sampleRate, int channels, int bitsPerSample) {
		this.source = source;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
	}

	public AudioConfig(int startPosition) {
		this.startPosition = startPosition;
	}

	public String getSource() {
		return source;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}
}
