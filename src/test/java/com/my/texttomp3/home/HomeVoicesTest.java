/*
 * Opens the home screen's anchor tab, finds the row for the voice "Brian" among the language
 * groups of the expandable list, and plays its sample through ShadowMediaPlayer. Pressing that
 * row's make button must stop the sample, store Brian as the voice in AppPreferences and start
 * TTSActivity. The test then builds TTSActivity from that Intent and checks that it shows the
 * voice's sample text and name.
 */
package com.my.texttomp3.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.TestServer;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.ui.main.HomeActivity;
import com.my.texttomp3.ui.tts.TTSActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Voices tab: voices grouped by language, a sample plays; "make" on a voice opens the TTS screen with its sample text and that voice. */
@RunWith(RobolectricTestRunner.class)
public class HomeVoicesTest {

	@BeforeClass
	public static void server() {
		TestServer.start();
	}

	@Test
	public void makeOpensTextToSpeechWithTheVoiceAndItsSample() {
		HomeActivity home = HomeSamplesTest.openHome();
		home.findViewById(R.id.tab_anchor).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView list = home.findViewById(R.id.language_listview);

		// find Brian (en-GB) among the language groups
		View make = null;
		View row = null;
		// The outer loop stops after the group in which Brian is found; child views are built
		// straight from the adapter with no convert view. If Brian is absent, make and row stay
		// null and the clicks below throw.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount() && make == null; g++) {
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
				View child = list.getExpandableListAdapter().getChildView(g, c, false, null, list);
				if ("Brian".equals(((TextView) child.findViewById(R.id.anchor_name)).getText().toString())) {
					make = child.findViewById(R.id.make);
					row = child;
				}
			}
		}
		// its sample plays in place; "make" stops it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/audio/voicepersion/sample_en_gb_brian.mp3"),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The media info registered just above gives this sample URL a 2000 ms length, so the
		// click can start playback.
		row.findViewById(R.id.play_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView play = row.findViewById(R.id.play_btn);
		assertEquals(R.drawable.anchor_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		make.performClick();
		// make stops the playing sample, so the same button now shows anchor_pause.
		assertEquals(R.drawable.anchor_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(TTSActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Brian", AppPreferences.getInstance(home).getVoicePersonName());

		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The content is the voice's own sample string resource, shown once the main looper has
		// idled.
		assertEquals(home.getString(R.string.sample_en_gb_brian), ((TextView) tts.findViewById(R.id.content)).getText().toString());
		assertEquals("Brian", ((TextView) tts.findViewById(R.id.anchor_name)).getText().toString());
	}
}
