/*
 * Saves a synthesized work from TTsSettingsActivity with music off. The first test presses next,
 * waits for the note dialog and checks that the proposed title drops the pause markers. It then
 * confirms and checks for exactly one row with that time, a non-empty lyrics file and a duration
 * over 1400 ms. It also checks that My works is started and the settings screen finishes. The
 * second test previews first, then saves, and expects the dialog at once.
 */
package com.my.texttomp3.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.texttomp3.ui.tts.TTsSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Save in TTsSettingsActivity: the note dialog, one database row with its timed lyrics, then My works. */
@RunWith(RobolectricTestRunner.class)
public class WorksSaveTest {

	@Test
	public void saveAddsTheWorkToMyWorksOnce() throws Exception {
		AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setBackgroundMusic(false);
		TtsData data = WorksSupport.synthesized(1500);
		// Each marker is dropped without adding a space: "Hi.[0.5S] Lunch" keeps only its own
		// space, which gives "Hi. Lunch".
		data.text = "Hi.[0.5S] Lunch[1S] at noon.";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TTsSettingsActivity.class).putExtra("key_tts_data", data);
		TTsSettingsActivity a = Robolectric.buildActivity(TTsSettingsActivity.class, intent).setup().get();

		a.findViewById(R.id.next).performClick();
		// The dialog may appear only after work on the looper, so the test waits for one that has
		// an OK button.
		WorksSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.okBtn) != null);
		Dialog note = ShadowDialog.getLatestDialog();
		// The proposed title keeps none of the pause markers the app inserts.
		assertEquals("Hi. Lunch at noon.", ((TextView) note.findViewById(R.id.titleId)).getText().toString());
		note.findViewById(R.id.okBtn).performClick();

		int rows = 0;
		for (TtsData d : TtsDatabaseHelper.getInstance(a).queryRecords()) {
			// Rows are matched on this work's time, so rows from other saves are ignored.
			if (data.time.equals(d.time)) {
				rows++;
				assertEquals(data.rawPcmFileName, d.rawPcmFileName);
				assertTrue(new File(d.lrcFileName).length() > 0);
				// The tone is 1500 ms long, and the 1400 ms bound leaves some slack.
				assertTrue(d.duration > 1400);
			}
		}
		// A second insert for the same work would make this count 2.
		assertEquals(1, rows);
		assertEquals(WorkListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void saveAfterAPreviewOpensTheNoteDialog() throws Exception {
		AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setBackgroundMusic(false);
		TtsData data = WorksSupport.synthesized(1000);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TTsSettingsActivity.class).putExtra("key_tts_data", data);
		TTsSettingsActivity a = Robolectric.buildActivity(TTsSettingsActivity.class, intent).setup().get();
		a.findViewById(R.id.bot_layout).performClick();
		WorksSupport.waitFor(() -> a.findViewById(R.id.play_pb_layout).getVisibility() == View.VISIBLE);

		// No wait follows this click. The dialog must already be there because the mix was just
		// previewed.
		a.findViewById(R.id.next).performClick(); // the mix just previewed is current
		Dialog note = ShadowDialog.getLatestDialog();
		assertTrue(note.findViewById(R.id.okBtn) != null);
		note.findViewById(R.id.okBtn).performClick();
		assertTrue(a.isFinishing());
	}
}
