/*
 * Follows drafts from saving to reuse. Back on the text-to-speech screen saves its text as a draft
 * after a confirmation, and a helper then inserts a second, newer draft straight into the
 * database. The draft list deletes one of them and reopens the other. Existing drafts are removed
 * first so the counts are exact.
 */
package com.my.texttomp3.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.ui.main.DraftListActivity;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.utils.DateUtils;
import com.my.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drafts: back in TTSActivity saves one (none for an empty text); a tap reopens the draft's text in TTSActivity (the draft is used up), delete removes one. */
@RunWith(RobolectricTestRunner.class)
public class WorksDraftTest {

	private static TtsData draft(String text) {
		// as TTSActivity's back button saves a draft
		TtsData d = new TtsData();
		d.text = text;
		d.type = 2;
		d.bgMusicName = "Free";
		d.voiceName = "Joanna";
		// The current time with nanoTime appended gives each draft made in one test a distinct
		// time stamp.
		d.time = DateUtils.getCurrentTime() + System.nanoTime();
		TtsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertRecord(d);
		return d;
	}

	@Test
	public void draftsReopenAndDelete() throws Exception {
		WorksSupport.dirs();
		TtsDatabaseHelper db = TtsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		for (TtsData d : db.queryDrafts()) {
			db.deleteRecord(d);
		}
		// Back on an empty text just closes TTSActivity: no question, no draft
		AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setAutoSaveDraftEnable(true);
		TTSActivity empty = Robolectric.buildActivity(TTSActivity.class).setup().get();
		((EditText) empty.findViewById(R.id.content)).setText("");
		// Cleared so the null check below sees only dialogs shown by this back press.
		ShadowDialog.reset();
		empty.findViewById(R.id.back).performClick();
		assertTrue(empty.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, db.queryDrafts().size());

		// TTSActivity's back button asks and saves the text as a draft
		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class).setup().get();
		((EditText) tts.findViewById(R.id.content)).setText("Keep this for later.");
		tts.findViewById(R.id.back).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tts.isFinishing());
		// Made after the saved one, so it is the newer of the two drafts.
		draft("The newest draft text.");

		DraftListActivity list = Robolectric.buildActivity(DraftListActivity.class).setup().get();
		ListView view = list.findViewById(R.id.work_list);
		// Two rows: the draft saved by the back button and the one inserted here.
		assertEquals(2, view.getAdapter().getCount());
		// delete the older one (rows are newest first)
		view.getAdapter().getView(1, null, view).findViewById(R.id.delete).performClick();
		assertEquals(1, db.queryDrafts().size());

		// Tapping the remaining draft passes its text to the text-to-speech screen through the
		// "tts_text" preference and removes the draft, without turning it into a record.
		view.performItemClick(null, 0, 0);
		assertEquals(TTSActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("The newest draft text.", PrefsHelper.getInstance(list).getString("tts_text"));
		assertEquals(0, db.queryDrafts().size());
		assertFalse(db.queryRecords().stream().anyMatch(r -> "The newest draft text.".equals(r.text)));
	}
}
