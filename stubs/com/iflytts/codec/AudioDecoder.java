// Stand-in for the native iflytts decoder: MP3 -> raw PCM s16le (the source's rate and channels, interleaved) through javazoom jlayer.
package com.iflytts.codec;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AudioDecoder {
	public interface DecodeListener {
		void onSuccess();
		void onFailure();
	}

	public static void decode(String src, String out, DecodeListener listener) {
		boolean ok = false;
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
			 OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
			Bitstream bitstream = new Bitstream(in);
			Decoder decoder = new Decoder();
			Header header;
			while ((header = bitstream.readFrame()) != null) {
				SampleBuffer buf = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				short[] s = buf.getBuffer();
				for (int i = 0; i < buf.getBufferLength(); i++) {
					os.write(s[i] & 0xff);
					os.write((s[i] >> 8) & 0xff);
				}
				bitstream.closeFrame();
				ok = true;
			}
		} catch (Exception e) {
			ok = false;
		}
		if (ok) {
			listener.onSuccess();
		} else {
			listener.onFailure();
		}
	}
}
