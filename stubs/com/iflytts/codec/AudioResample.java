// Stand-in for the native iflytts resampler: reads 16-bit WAV input, resamples linearly to the target rate (stereo is averaged to mono) and writes a 16-bit mono WAV.
package com.iflytts.codec;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioResample {
	public static int resampleMono(String wav, int rate, String out) {
		return resampleStereo(wav, null, rate, out);
	}

	public static int resampleStereo(String left, String right, int rate, String out) {
		try {
			WavFormat[] f = new WavFormat[1];
			short[] l = readWav(left, f);
			if (right != null) {
				short[] r = readWav(right, f);
				for (int i = 0; i < l.length && i < r.length; i++) {
					l[i] = (short) ((l[i] + r[i]) / 2);
				}
			}
			int n = (int) ((long) l.length * rate / f[0].sampleRate);
			byte[] data = new byte[n * 2];
			for (int i = 0; i < n; i++) {
				double pos = (double) i * f[0].sampleRate / rate;
				int k = (int) pos;
				double frac = pos - k;
				int a = l[Math.min(k, l.length - 1)];
				int b = l[Math.min(k + 1, l.length - 1)];
				int v = (int) Math.round(a + (b - a) * frac);
				data[2 * i] = (byte) v;
				data[2 * i + 1] = (byte) (v >> 8);
			}
			try (FileOutputStream fos = new FileOutputStream(out)) {
				fos.write(WavHeaderWriter.header(data.length, 1, rate, 16));
				fos.write(data);
			}
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	private static short[] readWav(String path, WavFormat[] format) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
			WavFormat f = WavReader.readHeader(in);
			if (f == null || f.sampleRate <= 0) {
				throw new IOException("not a wav file: " + path);
			}
			format[0] = f;
			byte[] b = in.readAllBytes();
			int len = Math.min(f.dataLength, b.length);
			short[] s = new short[len / 2];
			for (int i = 0; i < s.length; i++) {
				s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
			}
			return s;
		}
	}
}
