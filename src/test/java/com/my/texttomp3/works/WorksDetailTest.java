package com.my.texttomp3.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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

import java.lang.reflect.Field;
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
		assertEquals("First.mp3", head.getText().toString());
		detail.findViewById(R.id.play_pre).performClick();
		assertEquals("Second.mp3", head.getText().toString());
		// order -> random -> single: next stays on the work
		detail.findViewById(R.id.play_order).performClick();
		detail.findViewById(R.id.play_order).performClick();
		assertEquals(0, AppPreferences.getInstance(detail).getPlayType());
		detail.findViewById(R.id.play_next).performClick();
		assertEquals("Second.mp3", head.getText().toString());
	}

	@Test
	public void playbackMovesTheLyricLine() throws Exception {
		TtsData saved = WorksSupport.saved("Detail", 3000);
		ArrayList<TtsData> works = new ArrayList<>();
		for (TtsData d : TtsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).queryRecords()) {
			if (saved.time.equals(d.time)) {
				works.add(d);
			}
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkDetailActivity.class)
				.putExtra("data", works).putExtra("pos", 0);
		WorkDetailActivity detail = Robolectric.buildActivity(WorkDetailActivity.class, intent).setup().get();
		LrcView lrc = detail.findViewById(R.id.lrc_view);
		Field line = LrcView.class.getDeclaredField("currentLine");
		line.setAccessible(true);
		assertEquals(0, line.getInt(lrc));
		WorksSupport.waitFor(() -> line.getInt(lrc) >= 2);
		assertTrue(line.getInt(lrc) >= 2);
	}
}
