/*
 * Helpers shared by the works tests. They create the app folders, write a 16 kHz mono 16-bit tone
 * as raw PCM, and build a TtsData with its PCM and lyrics files, optionally inserting it. They
 * also count the seconds an MP3 decodes to with jlayer and poll a condition while running the main
 * looper. synthesized calls dirs itself.
 */
package com.my.texttomp3.works;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.lyric.LyricExporter;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.utils.DateUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** A synthesized work as TTSActivity hands it on (voicedata/<filetime>raw.pcm + lrc), with a tone for the voice. */
final class WorksSupport {
	/**
	 * The text holds three sentences. Lyrics are written from it, and the edit test compares the
	 * reopened text with it.
	 */
	static final String TEXT = "First sentence here. Second sentence there. Third one at the end.";

	private WorksSupport() {
	}

	static void dirs() {
		for (String d : new String[]{AppDirs.getVoiceDataDir(), AppDirs.getWorksDir(), AppDirs.getTmpDir(), AppDirs.getMusicDir(), AppDirs.getConfDir()}) {
			new File(d).mkdirs();
		}
	}

	/** 16 kHz mono s16le tone of ms milliseconds. */
	static void tone(String path, int ms, double freq) throws IOException {
		// At 16 samples per ms and 2 bytes per sample this is 32 bytes per ms, so 500 ms gives
		// 16000 bytes.
		byte[] b = new byte[ms * 32];
		for (int i = 0; i < b.length / 2; i++) {
			// The amplitude 8000 keeps peaks just under 8000, above the 7000 that the mix tests
			// look for.
			int v = (int) (8000 * Math.sin(2 * Math.PI * freq * i / 16000));
			// Samples are little-endian: the low byte comes first, then bits 8 to 15 of the signed
			// value.
			b[2 * i] = (byte) v;
			b[2 * i + 1] = (byte) (v >> 8);
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(b);
		}
	}

	static TtsData synthesized(int ms) throws Exception {
		dirs();
		TtsData d = new TtsData();
		// nanoTime keeps time distinct for works made in the same second, and tests match rows on
		// it.
		d.time = DateUtils.getCurrentTime() + "." + System.nanoTime();
		// The suffix runs from 0 to 999, so works made close together usually get different file
		// names.
		d.filetime = DateUtils.getFileTime() + System.nanoTime() % 1000;
		d.text = TEXT;
		d.textLength = TEXT.length();
		d.voiceName = "Joanna";
		d.rawPcmFileName = AppDirs.getVoiceDataDir() + d.filetime + "raw.pcm";
		d.lrcFileName = AppDirs.getVoiceDataDir() + d.filetime + "lrc.lrc";
		tone(d.rawPcmFileName, ms, 440);
		// The lyrics are timed over the tone length in ms.
		LyricExporter.writeLyrics(d.lrcFileName, TEXT, ms);
		return d;
	}

	/** A saved work (as TTsSettingsActivity saves one without music). */
	static TtsData saved(String title, int ms) throws Exception {
		TtsData d = synthesized(ms);
		d.title = title;
		// The duration in ms equals the tone length.
		d.duration = ms;
		TtsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertRecord(d);
		return d;
	}

	/** Seconds of 16 kHz mono audio an MP3 decodes to (jlayer). */
	static double decodedSeconds(File mp3) throws Exception {
		long samples = 0;
		int rate = 0;
		try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(mp3))) {
			javazoom.jl.decoder.Bitstream bs = new javazoom.jl.decoder.Bitstream(in);
			javazoom.jl.decoder.Decoder dec = new javazoom.jl.decoder.Decoder();
			javazoom.jl.decoder.Header h;
			while ((h = bs.readFrame()) != null) {
				javazoom.jl.decoder.SampleBuffer b = (javazoom.jl.decoder.SampleBuffer) dec.decodeFrame(h, bs);
				// getBufferLength counts the samples of all channels together, so dividing by the
				// channel count gives samples per channel.
				samples += b.getBufferLength() / b.getChannelCount();
				rate = b.getSampleFrequency();
				bs.closeFrame();
			}
		}
		// The division below assumes 16 kHz. Any other rate, or 0 when no frame was read, fails
		// here.
		assertTrue(rate == 16000);
		return samples / 16000.0;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Each pass runs 20 ms of main-looper time so that posted callbacks execute, within a
			// 20000 ms overall limit.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
		}
		// The test fails if the condition never became true within 20 s.
		assertTrue("timed out", false);
	}
}
