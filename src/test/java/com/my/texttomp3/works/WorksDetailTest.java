package com.my.texttomp3.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.ui.play.WorkDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import me.wcy.lrcview.LrcView;

/** Work detail plays a saved local work as the database holds it, and the lyric line follows the time. */
@RunWith(RobolectricTestRunner.class)
public class WorksDetailTest {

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
