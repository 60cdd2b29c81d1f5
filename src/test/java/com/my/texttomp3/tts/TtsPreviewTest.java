/*
 * Exercises TTSActivity's preview playback under Robolectric, with TestServer started once for the
 * class. Before each test, storage is mounted, the default voice is chosen and background music is
 * cleared. After each test, the shared controller is driven through destroy. Played audio is
 * measured with ShadowAudioTrack listeners that count only writes made on the PcmPlayer thread.
 * The tests check several cases. Playback must start before synthesis ends, and next must reuse
 * the full buffer. Text edited and played in TextInputActivity must be previewed on return.
 * Opening the music screen mid-synthesis must let synthesis finish. Stopping during the music
 * lead-in must keep the speech silent.
 */
package com.my.texttomp3.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.EditText;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.tts.SynthesizerManage;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.tts.TextInputActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/** Preview job: the first chunk plays while the rest synthesizes; next then reuses the whole buffer. */
@RunWith(RobolectricTestRunner.class)
public class TtsPreviewTest {

	/**
	 * Assigned by every test and torn down in close(), so a new test must set it before anything
	 * can fail.
	 */
	private ActivityController<TTSActivity> controller;

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@Before
	public void storage() {
		TtsWait.mountStorage();
		TtsWait.defaultVoice();
		AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setBackgroundMusicName(""); // speech only
	}

	@After
	public void close() {
		controller.pause().stop().destroy(); // ends playback and synthesis, which would run on into later tests
	}

	@Test
	public void firstChunkPlaysWhileTheRestSynthesizes() throws Exception {
		controller = Robolectric.buildActivity(TTSActivity.class).setup();
		TTSActivity tts = controller.get();
		// Four copies of TtsSynthesizeTest.TEXT in total, long enough for playback to begin while
		// later chunks are still synthesizing.
		String text = TtsSynthesizeTest.TEXT + " " + TtsSynthesizeTest.TEXT;
		((EditText) tts.findViewById(R.id.content)).setText(text + " " + text);
		new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				3200, AudioTrack.MODE_STREAM).release(); // loads Robolectric's AudioTrack before the timing matters
		// Single-element arrays let the listener lambda update values that the test reads
		// afterwards.
		boolean[] earlyStart = new boolean[1];
		long[] played = new long[1];
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
			if (!TtsAudio.byPcmPlayer()) {
				return;
			}
			if (played[0] == 0) {
				// The check happens only on the first PcmPlayer write: progress below 100 means
				// synthesis had not finished when sound began.
				earlyStart[0] = SynthesizerManage.instance(tts).mTotalBufferProgress < 100;
			}
			played[0] += data.length;
			// At 32 bytes per ms, a 3200-byte write plays for 100 ms, and parking 3200 × 1000000 /
			// 128 ns holds it for 25 ms.
			LockSupport.parkNanos(data.length * 1000000L / 128); // a write takes a quarter of its playing time (on a device all), so playback stays behind synthesis
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			tts.findViewById(R.id.tts_play).performClick();
			TtsWait.until(() -> played[0] > 0, 60000);
			assertTrue("playback began before the last chunk", earlyStart[0]);
			File raw = new File(SynthesizerManage.instance(tts).getRawPcmFilePath());
			// Playback is complete once every byte of raw.pcm has been written to the track.
			TtsWait.until(() -> raw.exists() && played[0] == raw.length(), 60000);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}

		tts.findViewById(R.id.next).performClick();
		Intent[] next = new Intent[1];
		// The assignment inside the lambda keeps the intent that ended the wait.
		TtsWait.until(() -> (next[0] = shadowOf(tts).getNextStartedActivity()) != null, 10000);
		TtsData data = (TtsData) next[0].getSerializableExtra("key_tts_data");
		// The work handed on uses the same raw file the preview played, with no new synthesis.
		assertEquals(played[0], new File(data.rawPcmFileName).length());
		// Duration in ms is bytes / 32; for example, 320000 bytes give 10000 ms.
		assertEquals(played[0] / 32, (long) data.duration);
		List<String> lines = java.nio.file.Files.readAllLines(new File(data.lrcFileName).toPath());
		// The last lyric line must start more than 5 s in, which shows timings were written across
		// the whole text.
		assertTrue(TtsAudio.lrcMillis(lines.get(lines.size() - 1)) > 5000);
	}

	@Test
	public void playInTheTextScreenPreviewsTheEditedText() {
		controller = Robolectric.buildActivity(TTSActivity.class).setup();
		TTSActivity tts = controller.get();
		EditText content = tts.findViewById(R.id.content);
		content.setText("Old text.");
		content.performClick();
		// Tapping the text field opens TextInputActivity for a result; that intent is reused below
		// to deliver the answer.
		Intent edit = shadowOf(tts).getNextStartedActivityForResult().intent;
		TextInputActivity input = Robolectric.buildActivity(TextInputActivity.class, edit).setup().get();
		((EditText) input.findViewById(R.id.content)).setText("A new text to hear.");
		input.findViewById(R.id.play_btn).performClick();
		// Play in the input screen finishes it with result code 102, which TTSActivity must treat
		// as preview.
		assertEquals(102, shadowOf(input).getResultCode());
		long[] played = new long[1];
		ShadowAudioTrack.OnAudioDataWrittenListener listener = TtsAudio.countPlayed(played);
		try {
			// Hands the result back to TTSActivity, and the wait passes once PcmPlayer writes
			// audio.
			shadowOf(tts).receiveResult(edit, 102, shadowOf(input).getResultIntent());
			TtsWait.until(() -> played[0] > 0, 30000);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		assertEquals("A new text to hear.", content.getText().toString());
		// The synthesizer's data, and not only the visible field, holds the edited text.
		assertEquals("A new text to hear.", SynthesizerManage.instance(tts).mTtsData.text);
	}

	@Test
	public void openingTheMusicScreenWhileTheEditedTextSynthesizes() {
		controller = Robolectric.buildActivity(TTSActivity.class).setup();
		TTSActivity tts = controller.get();
		tts.findViewById(R.id.content).performClick();
		Intent edit = shadowOf(tts).getNextStartedActivityForResult().intent;
		TextInputActivity input = Robolectric.buildActivity(TextInputActivity.class, edit).setup().get();
		((EditText) input.findViewById(R.id.content)).setText(TtsSynthesizeTest.TEXT + " " + TtsSynthesizeTest.TEXT);
		input.findViewById(R.id.play_btn).performClick();
		shadowOf(tts).receiveResult(edit, 102, shadowOf(input).getResultIntent()); // synthesis starts without the progress dialog
		// Opens the music screen while synthesis is still running; the wait below fails unless
		// synthesis reaches 100 within 60 s.
		tts.findViewById(R.id.tts_music).performClick();
		TtsWait.until(() -> SynthesizerManage.instance(tts).mTotalBufferProgress == 100, 60000);
	}

	@Test
	public void stopDuringTheMusicLeadInKeepsTheSpeechSilent() throws Exception {
		AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setBackgroundMusicName("Free");
		controller = Robolectric.buildActivity(TTSActivity.class).setup();
		TTSActivity tts = controller.get();
		((EditText) tts.findViewById(R.id.content)).setText(TtsSynthesizeTest.TEXT + " " + TtsSynthesizeTest.TEXT);
		long[] played = new long[1];
		ShadowAudioTrack.OnAudioDataWrittenListener listener = TtsAudio.countPlayed(played);
		try {
			tts.findViewById(R.id.tts_play).performClick();
			TtsWait.until(() -> SynthesizerManage.instance(tts).mTotalBufferProgress > 0, 30000); // music on, speech due 3 s later
			// A second tap on play stops playback during the music lead-in.
			tts.findViewById(R.id.tts_play).performClick();
			// Four seconds of main-looper time pass the 3 s point at which speech was due, and the
			// real sleep gives background threads time to write if they were going to.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			Thread.sleep(1000);
			assertEquals(0, played[0]);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}
}
