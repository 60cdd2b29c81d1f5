/*
 * Runs TTsSettingsActivity on synthesized works and checks the mixes it writes to
 * voicedata/<filetime>mix.pcm. mixAt sets the music seek bar, reports the end of a drag, deletes
 * any earlier mix and presses the preview layout. It then waits for the player bar to show before
 * reading the file. With it the tests compare two music volumes and two music choices. A third
 * test turns music off and checks the seek bar length of a looped voice across a pause and a
 * replay. Music on or off and the music name are preferences set before each activity is built.
 */
package com.my.texttomp3.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadTask;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.tts.TTsSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** TTsSettingsActivity mixes the voice with the bundled music; two music volumes give two mixes of the same right length;
 * a downloaded music, picked, gives another mix. */
@RunWith(RobolectricTestRunner.class)
public class WorksMixTest {

	@Test
	public void twoVolumesGiveTwoMixesOfTheRightLength() throws Exception {
		// This is set before the activity is built, so the activity starts with music on.
		AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setBackgroundMusic(true);
		TtsData data = WorksSupport.synthesized(2000);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TTsSettingsActivity.class).putExtra("key_tts_data", data);
		TTsSettingsActivity a = Robolectric.buildActivity(TTsSettingsActivity.class, intent).setup().get();
		File mix = new File(AppDirs.getVoiceDataDir() + data.filetime + "mix.pcm");

		// Both calls write the same file, so each one deletes it first and reads it right after
		// the preview. A file left from the other volume would make the two arrays equal.
		byte[] quiet = mixAt(a, 20, mix);
		byte[] loud = mixAt(a, 80, mix);
		// 5 s music lead-in + 2 s voice + 5 s music tail, 32 bytes per ms
		assertEquals(12000 * 32, quiet.length);
		assertEquals(12000 * 32, loud.length);
		// Only the music level differs (20 against 80), so equal bytes would mean the volume had
		// no effect.
		assertFalse(Arrays.equals(quiet, loud));
	}

	@Test
	public void aDownloadedMusicPickedChangesTheMix() throws Exception {
		TtsData data = WorksSupport.synthesized(2000);
		AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		prefs.setBackgroundMusic(true);
		final DownloadTask calm = new DownloadTask();
		calm.id = calm.name = "calm" + System.nanoTime();
		// The query string carries the unique id, so each run asks the local TestServer for a
		// distinct URL.
		calm.url = "http://127.0.0.1:" + TestServer.start().port() + "/files/music/calm.wav?" + calm.id;
		calm.filePath = AppDirs.getMusicDir() + calm.name;
		DownloadManager.getInstance(RuntimeEnvironment.getApplication()).addTask(calm);
		// The loop waits until the manager marks the task Finished, so the file exists before it
		// is picked by name.
		WorksSupport.waitFor(() -> calm.state == DownloadTask.DownloadState.Finished);
		byte[][] mixes = new byte[2][];
		// Index 0 uses the name "Free" and index 1 uses the downloaded file's name. Each pass
		// builds a fresh activity after setting the preference.
		String[] picked = {"Free", calm.name};
		for (int i = 0; i < 2; i++) {
			prefs.setBackgroundMusicName(picked[i]);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), TTsSettingsActivity.class).putExtra("key_tts_data", data);
			TTsSettingsActivity a = Robolectric.buildActivity(TTsSettingsActivity.class, intent).setup().get();
			mixes[i] = mixAt(a, 50, new File(AppDirs.getVoiceDataDir() + data.filetime + "mix.pcm"));
		}
		// The downloaded music keeps the same 12000 ms length, so only the content differs from
		// the first mix.
		assertEquals(12000 * 32, mixes[1].length);
		assertFalse(Arrays.equals(mixes[0], mixes[1]));
	}

	@Test
	public void withoutMusicThePlayButtonReplaysTheLoopedVoice() throws Exception {
		AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setBackgroundMusic(false);
		TtsData data = WorksSupport.synthesized(2000);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TTsSettingsActivity.class).putExtra("key_tts_data", data);
		TTsSettingsActivity a = Robolectric.buildActivity(TTsSettingsActivity.class, intent).setup().get();
		// Two presses raise the loop count. The assertion below takes this to mean three passes in
		// all.
		a.findViewById(R.id.text_loop_time_plus).performClick();
		a.findViewById(R.id.text_loop_time_plus).performClick();
		a.findViewById(R.id.bot_layout).performClick();
		WorksSupport.waitFor(() -> a.findViewById(R.id.play_pb_layout).getVisibility() == View.VISIBLE);
		SeekBar bar = a.findViewById(R.id.dur_bar);
		// 3 × 2000 ms of voice plus 2 × 10000 ms of interval gives 26000 ms.
		assertEquals(26000, bar.getMax()); // 3 passes of 2 s, 2 intervals of 10 s

		// Pausing and playing again must leave the bar's maximum at the full looped length.
		a.findViewById(R.id.play_pb_btn).performClick(); // pause
		a.findViewById(R.id.play_pb_btn).performClick(); // play again
		assertEquals(26000, bar.getMax());
		// A third press toggles playback off again before the test ends.
		a.findViewById(R.id.play_pb_btn).performClick();
	}

	private byte[] mixAt(final TTsSettingsActivity a, int volume, File mix) throws Exception {
		SeekBar seek = a.findViewById(R.id.bgmusicSeekId);
		seek.setProgress(volume);
		// setProgress does not trigger onStopTrackingTouch, so it is called directly, as happens
		// when a drag ends.
		a.onStopTrackingTouch(seek);
		mix.delete();
		a.findViewById(R.id.bot_layout).performClick();
		// The player bar becoming visible is taken as the sign that the mix file is complete.
		WorksSupport.waitFor(() -> a.findViewById(R.id.play_pb_layout).getVisibility() == View.VISIBLE);
		return Files.readAllBytes(mix.toPath());
	}
}
