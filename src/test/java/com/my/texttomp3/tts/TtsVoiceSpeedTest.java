/*
 * Covers picking a voice and a speed from the text-to-speech screen. Each picker is opened by a
 * click and built by Robolectric from the started intent. It is driven through its views, and its
 * result code and intent are handed back to the first screen with receiveResult. Sample playback
 * is faked by registering a duration for its URL with ShadowMediaPlayer, and the main looper is
 * idled so preparation completes. Voice and speed live in preferences that outlive a test, so they
 * are reset after each one.
 */
package com.my.texttomp3.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.bl.tts.VoicePerson;
import com.my.texttomp3.bl.tts.VoicePersonManage;
import com.my.texttomp3.ui.tts.LanguageChooseActivity;
import com.my.texttomp3.ui.tts.SpeedActivity;
import com.my.texttomp3.ui.tts.TTSActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** Voice job (LanguageChooseActivity, a sample plays) and speed job (SpeedActivity). */
@RunWith(RobolectricTestRunner.class)
public class TtsVoiceSpeedTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@After
	public void defaultVoice() {
		TtsWait.defaultVoice();
	}

	@Test
	public void chooseAVoiceFromItsLanguageGroupAfterASample() {
		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class).setup().get();
		AppPreferences prefs = AppPreferences.getInstance(tts);
		prefs.setVoicePersonName("Salli");
		// A speed other than the default, so the later check shows that picking a voice sets the
		// speed back to "50".
		prefs.setVoiceSpeed(80);
		tts.findViewById(R.id.tts_anchor_icon).performClick();
		Intent choose = shadowOf(tts).getNextStartedActivityForResult().intent;
		assertEquals(LanguageChooseActivity.class.getName(), choose.getComponent().getClassName());

		LanguageChooseActivity chooser = Robolectric.buildActivity(LanguageChooseActivity.class, choose).setup().get();
		ExpandableListView list = chooser.findViewById(R.id.language_listview);
		// Finds the German group's index by walking the adapter's groups; the same index is then
		// used on the manager's language list, so both must keep the same order.
		int group = 0;
		while (!"de-DE".equals(list.getExpandableListAdapter().getGroup(group))) {
			group++;
		}
		List<VoicePerson> voices = VoicePersonManage.instance(tts).getLanguageAll().get(group).getAnchors();
		int child = 0;
		while (!"Hans".equals(voices.get(child).mName)) {
			child++;
		}
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		String sample = "http://media.example/audio/voicepersion/sample_de_de_hans.mp3";
		// MediaInfo takes a duration of 2000 ms and a preparation delay of 0, so the sample is
		// ready as soon as the looper runs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample), new ShadowMediaPlayer.MediaInfo(2000, 0));
		row.findViewById(R.id.play_layout).performClick();
		// The wheel shows while the sample prepares and must be hidden once the looper has been
		// idled.
		assertEquals(View.VISIBLE, row.findViewById(R.id.progress_wheel).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, row.findViewById(R.id.progress_wheel).getVisibility());

		// The group must be expanded for getFlatListPosition to map the packed child position to a
		// row of the list.
		list.expandGroup(group);
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		ShadowActivity chosen = shadowOf(chooser);
		assertEquals(1000, chosen.getResultCode());
		shadowOf(tts).receiveResult(choose, 1000, chosen.getResultIntent());
		assertEquals("Hans", prefs.getVoicePersonName());
		assertEquals("50", prefs.getVoiceSpeed());
		assertEquals("Hans", ((TextView) tts.findViewById(R.id.anchor_name)).getText().toString());
	}

	@Test
	public void aSampleTappedAgainWhileLoadingStopsWhenAVoiceIsPicked() {
		LanguageChooseActivity chooser = Robolectric.buildActivity(LanguageChooseActivity.class).setup().get();
		ExpandableListView list = chooser.findViewById(R.id.language_listview);
		// Without an intent, the first child of the first group is used; the sample URL is built
		// from the play button's tag in lower case so that the registered media matches it.
		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		View play = row.findViewById(R.id.play_layout);
		String sample = "http://media.example/audio/voicepersion/sample_" + play.getTag().toString().toLowerCase() + ".mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample), new ShadowMediaPlayer.MediaInfo(2000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		// The create listener records the player the screen makes so its state can be read after a
		// voice is picked; the listener is static, so the finally block clears it for later tests.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		try {
			play.performClick();
			play.performClick(); // the second tap comes before the sample has loaded
			shadowOf(Looper.getMainLooper()).idle(); // loaded, it plays
			list.expandGroup(0);
			list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
			assertFalse(player[0].isPlaying());
		} finally {
			ShadowMediaPlayer.setCreateListener(null);
		}
	}

	@Test
	public void chooseASpeed() {
		ActivityController<TTSActivity> controller = Robolectric.buildActivity(TTSActivity.class).setup();
		TTSActivity tts = controller.get();
		tts.findViewById(R.id.tts_speed).performClick();
		Intent open = shadowOf(tts).getNextStartedActivityForResult().intent;
		assertEquals(SpeedActivity.class.getName(), open.getComponent().getClassName());
		SpeedActivity speed = Robolectric.buildActivity(SpeedActivity.class, open).setup().get();
		assertNotNull(speed.findViewById(R.id.speed));
		// Sets the speed as the slider's callback would, without dragging.
		speed.onSpeedChanged(25f);
		speed.findViewById(R.id.ok).performClick();
		assertEquals(1003, shadowOf(speed).getResultCode());
		assertEquals("25", AppPreferences.getInstance(tts).getVoiceSpeed());
		shadowOf(tts).receiveResult(open, 1003, null);
		// The speed label is read after a pause and resume cycle; the stored "25" is expected to
		// show as "0.80X".
		controller.pause().resume();
		assertEquals("0.80X", ((TextView) tts.findViewById(R.id.speed_tv)).getText().toString());
	}
}
