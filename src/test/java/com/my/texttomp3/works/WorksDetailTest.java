/*
 * Opens the work detail player with a list of works and a start position in its intent, and checks
 * what it shows as it moves between and through them. Play type is kept in preferences: 2 plays in
 * order, and the order button cycles it through random to 0, single. Position and lyric line are
 * read from the played-time label and a private LrcView field. The main looper's clock is advanced
 * by hand for streamed works and polled for a local one.
 */
package com.my.texttomp3.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.ui.play.WorkDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import me.wcy.lrcview.LrcView;

/** Work detail plays a saved local work as the database holds it, and the lyric line follows the time;
 * next/previous move through the list as the play mode says. */
@RunWith(RobolectricTestRunner.class)
public class WorksDetailTest {

	@Test
	public void nextAndPreviousFollowThePlayMode() throws Exception {
		ArrayList<TtsData> works = new ArrayList<>();
		for (String name : new String[]{"First", "Second"}) {
			TtsData d = WorksSupport.saved(null, 500);
			d.mp3worksName = name + ".mp3"; // as an exported work, whose file name the header shows
			// The new file name is written back so the record matches the copy handed to the
			// screen.
			TtsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).updateRecord(d);
			works.add(d);
		}
		AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setPlayType(2); // in order
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkDetailActivity.class)
				.putExtra("data", works).putExtra("pos", 0);
		WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class, intent).setup().get();
		TextView head = detail.findViewById(R.id.head_tv);
		assertEquals("First.mp3", head.getText().toString());
		detail.findViewById(R.id.play_next).performClick();
		assertEquals("Second.mp3", head.getText().toString());
		detail.findViewById(R.id.play_next).performClick();
		// Next from the last work wraps to the first, and previous from the first wraps to the
		// last.
		assertEquals("First.mp3", head.getText().toString());
		detail.findViewById(R.id.play_pre).performClick();
		assertEquals("Second.mp3", head.getText().toString());
		// order -> random -> single: next stays on the work
		detail.findViewById(R.id.play_order).performClick();
		// Two clicks move the mode from in order (2) through random to single (0).
		detail.findViewById(R.id.play_order).performClick();
		assertEquals(0, AppPreferences.getInstance(detail).getPlayType());
		// In single mode next keeps the current work, so the header still shows the second.
		detail.findViewById(R.id.play_next).performClick();
		assertEquals("Second.mp3", head.getText().toString());
	}

	@Test
	public void playbackMovesTheLyricLine() throws Exception {
		TtsData saved = WorksSupport.saved("Detail", 3000);
		ArrayList<TtsData> works = new ArrayList<>();
		// Only the database's own copy of the saved work is passed, matched on its time stamp.
		for (TtsData d : TtsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).queryRecords()) {
			if (saved.time.equals(d.time)) {
				works.add(d);
			}
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkDetailActivity.class)
				.putExtra("data", works).putExtra("pos", 0);
		WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class, intent).setup().get();
		LrcView lrc = detail.findViewById(R.id.lrc_view);
		// The current lyric line is a private field, read by reflection.
		Field line = LrcView.class.getDeclaredField("currentLine");
		line.setAccessible(true);
		assertEquals(0, line.getInt(lrc));
		// Playback starts on the first line and, within the wait, must reach the third or later.
		WorksSupport.waitFor(() -> line.getInt(lrc) >= 2);
		assertTrue(line.getInt(lrc) >= 2);
	}

	@Test
	public void streamedWorksAfterALocalOnePlayShowAndSeekTheirOwnPlayer() throws Exception {
		ArrayList<TtsData> works = new ArrayList<>();
		works.add(WorksSupport.saved("Local", 60000));
		for (String name : new String[]{"A", "B"}) {
			TtsData d = new TtsData(); // a work known only by its MP3 online; the cache download fails here
			d.mp3worksName = name + ".mp3";
			d.text = WorksSupport.TEXT;
			// The loopback address on port 9 is used so that no download can succeed.
			d.ossMp3Url = "http://127.0.0.1:9/" + name + ".mp3";
			// Each streamed work plays for 10000 ms after a 300 ms preparation in the shadow
			// player.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(d.ossMp3Url), new ShadowMediaPlayer.MediaInfo(10000, 300));
			works.add(d);
		}
		AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setPlayType(2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkDetailActivity.class)
				.putExtra("data", works).putExtra("pos", 0);
		WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class, intent).setup().get();
		TextView head = detail.findViewById(R.id.head_tv);
		TextView played = detail.findViewById(R.id.played_dur);
		// next, and next again while A is still preparing: B plays
		detail.findViewById(R.id.play_next).performClick();
		// The second click comes before A's 300 ms preparation has ended.
		detail.findViewById(R.id.play_next).performClick();
		assertEquals("B.mp3", head.getText().toString());
		// 2600 ms is 300 ms of preparation and about 2300 ms of play, shown as two whole seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		assertEquals("00:00:02", played.getText().toString());
		// dragging the bar seeks it
		SeekBar bar = detail.findViewById(R.id.dur_bar);
		bar.setProgress(6000);
		// The bar's listener is called as when a drag ends, after which the player is expected at
		// 6000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("00:00:06", played.getText().toString());
		// and so does tapping a lyric line
		Field tap = LrcView.class.getDeclaredField("playClickListener");
		tap.setAccessible(true);
		((LrcView.OnPlayClickListener) tap.get(detail.findViewById(R.id.lrc_view))).onPlayClick(8000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("00:00:08", played.getText().toString());
	}
}
