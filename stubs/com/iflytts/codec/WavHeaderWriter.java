// Stand-in for the iflytts codec's WAV header writer: writes the 44-byte PCM WAV header at the file's current position.
package com.iflytts.codec;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WavHeaderWriter {
	public static void writeHeader(RandomAccessFile file, int dataLength, int channels, int sampleRate, int bits) throws IOException {
		file.write(header(dataLength, channels, sampleRate, bits));
	}

	static byte[] header(int dataLength, int channels, int sampleRate, int bits) {
		int byteRate = sampleRate * channels * bits / 8;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) channels).putInt(sampleRate).putInt(byteRate)
				.putShort((short) (channels * bits / 8)).putShort((short) bits).put("data".getBytes()).putInt(dataLength);
		return b.array();
	}
}
