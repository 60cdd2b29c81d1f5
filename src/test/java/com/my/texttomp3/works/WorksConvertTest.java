package com.my.texttomp3.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.iflytts.codec.Mp3Encoder;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.tts.AudioConvertTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Music conversion (AudioConvertTask): an MP3 is decoded, and resampled to 16 kHz mono when it is not. */
@RunWith(RobolectricTestRunner.class)
public class WorksConvertTest {
	private int error;
	private String output;

	private final AudioConvertTask.ConvertListener listener = new AudioConvertTask.ConvertListener() {
		@Override
		public void onError(int errorCode, int progress) {
			error = errorCode;
		}

		@Override
		public void onProgress(int percent, int total, int progress) {
		}

		@Override
		public void onComplete(String outputPath, int progress) {
			output = outputPath;
		}
	};

	/** A 2 s stereo tone MP3 at the given rate (the kind of file a user picks as music). */
	private static String mp3(int rate) throws Exception {
		WorksSupport.dirs();
		String path = AppDirs.getMusicDir() + "tone" + rate + "_" + System.nanoTime() + ".mp3";
		Mp3Encoder.init(2, rate, 4096, 2);
		byte[] out = new byte[Mp3Encoder.getMP3BufferSize()];
		try (FileOutputStream fos = new FileOutputStream(path)) {
			for (int done = 0; done < 2 * rate; done += 1000) {
				short[] l = new short[1000];
				for (int i = 0; i < 1000; i++) {
					l[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (done + i) / rate));
				}
				fos.write(out, 0, Mp3Encoder.encodeBuffer(l, l, 1000, out));
			}
			fos.write(out, 0, Mp3Encoder.encodeFlush(out));
		}
		Mp3Encoder.unInit();
		return path;
	}

	@Test
	public void mp3IsDecodedAndResampledTo16kMono() throws Exception {
		// the device has room for the converted file
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		String src = mp3(22050);
		new AudioConvertTask(src, src + ".pcm", listener, null).run();
		assertEquals(0, error);
		assertEquals(src + ".pcm", output);
		try (DataInputStream in = new DataInputStream(new FileInputStream(output))) {
			byte[] header = new byte[44];
			in.readFully(header);
			ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(1, b.getShort(22));
			assertEquals(16000, b.getInt(24));
			assertEquals(new File(output).length() - 44, b.getInt(40));
		}
		// 2 s at 32 bytes per ms, give or take the MP3 encoder's padding
		assertEquals(2000 * 32, new File(output).length() - 44, 0.15 * 32000);
	}

	@Test
	public void aFileThatIsNoMp3Fails() throws Exception {
		WorksSupport.dirs();
		File bad = new File(AppDirs.getMusicDir() + "bad" + System.nanoTime() + ".mp3");
		Files.write(bad.toPath(), "not audio at all".getBytes());
		new AudioConvertTask(bad.getPath(), bad.getPath() + ".pcm", listener, null).run();
		assertEquals(-3, error);
	}

	@Test
	public void aWriteErrorWhileResamplingFails() throws Exception {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		String src = mp3(22050);
		// a folder holds the name of the left channel's WAV file, so it cannot be written
		new File(src + ".pcm.left.wav").mkdirs();
		new AudioConvertTask(src, src + ".pcm", listener, null).run();
		assertEquals(-4, error);
		assertNull(output);
	}
}
