package com.my.texttomp3.bl.mp3;

import com.my.utils.FileUtils2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the MP3 converter.
 */
class Mp3FileUtils {
	static void deleteFile(String path) {
		FileUtils2.deleteFile(path);
	}

	static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	/** Reads until buf is full or the stream ends; returns the bytes read (0 at the end). */
	static int read(InputStream in, byte[] buf) throws IOException {
		int n = 0;
		int k;
		while (n < buf.length && (k = in.read(buf, n, buf.length - n)) > 0) {
			n += k;
		}
		return n;
	}

	static void write(OutputStream out, byte[] buf, int len) throws IOException {
		out.write(buf, 0, len);
	}
}
