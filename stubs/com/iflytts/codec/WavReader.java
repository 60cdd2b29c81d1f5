// Stand-in for the iflytts codec's format reader: reads a WAV header, or the first MP3 frame header (through jlayer) of an MP3 file.
package com.iflytts.codec;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WavReader {
	/** Returns the format, or null when the file is neither WAV nor MP3. Leaves a WAV stream at its data. */
	static WavFormat readHeader(DataInputStream in) throws IOException {
		byte[] h = new byte[44];
		in.readFully(h);
		if (h[0] != 'R' || h[1] != 'I' || h[2] != 'F' || h[3] != 'F') {
			return null;
		}
		WavFormat f = new WavFormat();
		f.channels = (h[22] & 0xff) | (h[23] & 0xff) << 8;
		f.sampleRate = (h[24] & 0xff) | (h[25] & 0xff) << 8 | (h[26] & 0xff) << 16 | (h[27] & 0xff) << 24;
		f.dataLength = (h[40] & 0xff) | (h[41] & 0xff) << 8 | (h[42] & 0xff) << 16 | (h[43] & 0xff) << 24;
		return f;
	}

	public WavFormat read(File file) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			WavFormat f = readHeader(in);
			if (f != null) {
				return f;
			}
		} catch (IOException e) {
			return null;
		}
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
			Header header = new Bitstream(in).readFrame();
			if (header == null) {
				return null;
			}
			WavFormat f = new WavFormat();
			f.sampleRate = header.frequency();
			f.channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
			return f;
		} catch (Exception e) {
			return null;
		}
	}
}
