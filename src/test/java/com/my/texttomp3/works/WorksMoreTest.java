/*
 * Opens MoreActivity on a saved work. The rename test first writes a small file where an exported
 * MP3 would be and records its name in the row. It then renames through the note dialog and checks
 * that the title, the MP3 name and the file on disk all take the new name. The second test checks
 * that edit starts TTSActivity with the work's text, and that export starts ExportActivity once
 * UserInfo holds a user id and session id. It clears the user afterwards.
 */
package com.my.texttomp3.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.exportshare.ExportActivity;
import com.my.texttomp3.ui.main.MoreActivity;
import com.my.texttomp3.ui.tts.TTSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** More sheet: rename (the exported MP3 file and the database row agree after reopening), edit, export. */
@RunWith(RobolectricTestRunner.class)
public class WorksMoreTest {

	@Test
	public void renameKeepsFileAndDatabaseInStep() throws Exception {
		TtsData data = WorksSupport.saved("Old name", 500);
		// as ExportActivity leaves an exported work
		try (FileOutputStream out = new FileOutputStream(AppDirs.getWorksDir() + "Old name.mp3")) {
			// The three bytes are arbitrary, since only the file's presence and name are checked.
			out.write(new byte[]{1, 2, 3});
		}
		data.mp3worksName = "Old name.mp3";
		// The row must already name the MP3, so the rename has a file to move.
		TtsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).updateRecord(data);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class).putExtra("key_tts_data", data);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
		more.findViewById(R.id.rename).performClick();
		// The latest dialog is the note that the rename click just opened.
		Dialog note = ShadowDialog.getLatestDialog();
		// the stored title is proposed as it is: the record does not clash with itself
		assertEquals("Old name", ((EditText) note.findViewById(R.id.titleId)).getText().toString());
		((EditText) note.findViewById(R.id.titleId)).setText("New name");
		note.findViewById(R.id.okBtn).performClick();
		// waitFor runs the main looper until the activity finishes, which marks the rename as
		// done.
		WorksSupport.waitFor(more::isFinishing);

		// Rows are matched on time, which the rename leaves unchanged.
		TtsData stored = TtsDatabaseHelper.getInstance(more).queryRecords().stream().filter(d -> data.time.equals(d.time)).findFirst().get();
		assertEquals("New name", stored.title);
		assertEquals("New name.mp3", stored.mp3worksName);
		assertTrue(new File(stored.getMp3WorksPath()).isFile());
		// The old file must be gone, so a copy under the new name alone would fail here.
		assertFalse(new File(AppDirs.getWorksDir() + "Old name.mp3").exists());
	}

	@Test
	public void editReopensTheTextAndExportOpensTheExportWhenLoggedIn() throws Exception {
		TtsData data = WorksSupport.saved("Edit me", 500);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class).putExtra("key_tts_data", data);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
		more.findViewById(R.id.edit).performClick();
		// TTSActivity is built from the intent that edit started, so the text check covers what
		// that intent carries.
		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class, shadowOf(more).getNextStartedActivity()).setup().get();
		assertEquals(WorksSupport.TEXT, ((EditText) tts.findViewById(R.id.content)).getText().toString());

		UserInfo user = UserInfo.getInstance(more);
		// The logged-in state is set on the shared UserInfo before a fresh MoreActivity is built
		// for the export click.
		user.userId = "1001";
		user.sid = "sid";
		more = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
		more.findViewById(R.id.export).performClick();
		assertEquals(ExportActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		// Clears the shared user so that later tests do not start logged in.
		user.clear();
	}
}
