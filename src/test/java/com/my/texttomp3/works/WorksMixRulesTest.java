package com.my.texttomp3.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.tts.AudioConcatTask;
import com.my.texttomp3.ui.tts.BgmMixer;
import com.my.utils.audio.TaskThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Mixing rules: lead-in, loops and interval lengths and where the voice and the music sound. */
@RunWith(RobolectricTestRunner.class)
public class WorksMixRulesTest {
	private final boolean[] done = new boolean[2];

	private final TaskThread.TaskListener listener = new TaskThread.TaskListener() {
		@Override
		public void onFinished() {
			done[0] = true;
		}

		@Override
		public void onFailed() {
			done[1] = true;
		}
	};

	/** Largest sample magnitude in [fromMs, toMs). */
	private static int peak(byte[] pcm, int fromMs, int toMs) {
		int max = 0;
		for (int i = fromMs * 16; i < toMs * 16 && 2 * i + 1 < pcm.length; i++) {
			max = Math.max(max, Math.abs((short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8))));
		}
		return max;
	}

	private String voice() throws Exception {
		WorksSupport.dirs();
		String path = AppDirs.getVoiceDataDir() + System.nanoTime() + "raw.pcm";
		WorksSupport.tone(path, 1000, 440);
		return path;
	}

	@Test
	public void concatPutsLeadInLoopsAndIntervals() throws Exception {
		String out = AppDirs.getVoiceDataDir() + System.nanoTime() + "mix.pcm";
		// 2 loops, 1 s interval, 2 s lead-in
		new AudioConcatTask(voice(), 2, 1, 2, out, listener, 1000).startWithListener(listener);
		WorksSupport.waitFor(() -> done[0] || done[1]);
		byte[] pcm = Files.readAllBytes(new File(out).toPath());
		assertEquals(5000 * 32, pcm.length);
		assertEquals(0, peak(pcm, 0, 2000));
		assertTrue(peak(pcm, 2000, 3000) > 7000);
		assertEquals(0, peak(pcm, 3000, 4000));
		assertTrue(peak(pcm, 4000, 5000) > 7000);
	}

	@Test
	public void musicLeadsInFillsIntervalsAndTail() throws Exception {
		String voice = voice();
		String out = AppDirs.getVoiceDataDir() + System.nanoTime() + "mix.pcm";
		// voice muted (volume 0): the music alone must sound in lead-in, interval and tail
		new BgmMixer(voice, null, R.raw.diamond, 2, 2, 1, 1, out, 1.0f, 0f, listener, 1000, false, false)
				.startWithListener(listener);
		WorksSupport.waitFor(() -> done[0] || done[1]);
		byte[] pcm = Files.readAllBytes(new File(out).toPath());
		// 1 s lead-in + 1 s voice + 2 s interval + 1 s voice + 1 s tail
		assertEquals(6000 * 32, pcm.length);
		for (int s = 0; s < 6; s++) {
			assertTrue("music at second " + s, peak(pcm, s * 1000, s * 1000 + 1000) > 1000);
		}

		// music muted: only the voice sounds, at its two places
		done[0] = false;
		new BgmMixer(voice, null, R.raw.diamond, 2, 2, 1, 1, out, 0f, 1.0f, listener, 1000, false, false)
				.startWithListener(listener);
		WorksSupport.waitFor(() -> done[0] || done[1]);
		pcm = Files.readAllBytes(new File(out).toPath());
		assertEquals(0, peak(pcm, 0, 1000));
		assertTrue(peak(pcm, 1000, 2000) > 7000);
		assertEquals(0, peak(pcm, 2000, 4000));
		assertTrue(peak(pcm, 4000, 5000) > 7000);
		assertEquals(0, peak(pcm, 5000, 6000));
	}

	@Test
	public void playToEndRunsTheMusicOut() throws Exception {
		String out = AppDirs.getVoiceDataDir() + System.nanoTime() + "mix.pcm";
		// no tail, play to end: after the voice the (3 s) music plays until it ends
		new BgmMixer(voice(), null, R.raw.diamond, 1, 0, 1, 0, out, 1.0f, 1.0f, listener, 1000, false, true)
				.startWithListener(listener);
		WorksSupport.waitFor(() -> done[0] || done[1]);
		assertEquals(3000 * 32, new File(out).length());
	}
}
