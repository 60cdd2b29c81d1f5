/*
 * Exercises MP3 export of a saved work. The work list's export entry checks the user held in
 * UserInfo: with an empty id and session it shows a dialog and starts nothing. With both set it
 * starts ExportActivity, which the test waits on until it finishes, then decodes the MP3 and
 * checks the stored record. Two more tests cover a work whose raw audio is gone and two
 * conversions started on one converter.
 */
package com.my.texttomp3.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.mp3.Mp3Converter;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.storage.AppDirs;
import com.my.texttomp3.ui.exportshare.ExportActivity;
import com.my.texttomp3.ui.main.WorkListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Export MP3 from My works: refused (login asked) when logged out; logged in, works/<title>.mp3 decodes to the work's length. */
@RunWith(RobolectricTestRunner.class)
public class WorksExportTest {

	@Test
	public void exportNeedsLoginAndWritesAnMp3OfTheWorksLength() throws Exception {
		TtsData data = WorksSupport.saved("Export me", 3000);
		WorkListActivity list = Robolectric.buildActivity(WorkListActivity.class).setup().get();
		UserInfo user = UserInfo.getInstance(list);
		// An empty id and session stand for a logged-out user.
		user.userId = "";
		user.sid = "";
		list.onExport(data);
		assertNotNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(list).getNextStartedActivity());

		user.userId = "1001";
		user.sid = "sid";
		list.onExport(data);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
		ExportActivity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
		WorksSupport.waitFor(export::isFinishing);

		// The MP3 and lyric files are named after the work's title in the works directory.
		File mp3 = new File(AppDirs.getWorksDir() + "Export me.mp3");
		assertTrue(new File(AppDirs.getWorksDir() + "Export me.lrc").length() > 0);
		double seconds = WorksSupport.decodedSeconds(mp3);
		// The work was saved with 3000 ms of audio, so the decoded length must be 3 s within 0.15
		// s.
		assertEquals(3.0, seconds, 0.15);
		TtsData stored = TtsDatabaseHelper.getInstance(list).queryRecords().stream().filter(d -> data.time.equals(d.time)).findFirst().get();
		assertEquals("Export me.mp3", stored.mp3worksName);
		// Canonical paths are compared so that different spellings of the same file still match.
		assertEquals(mp3.getCanonicalPath(), new File(stored.getMp3WorksPath()).getCanonicalPath());
	}

	@Test
	public void exportOfAWorkWithoutAudioFails() throws Exception {
		TtsData data = WorksSupport.saved("No audio", 500);
		// With the raw PCM deleted, the export has nothing to encode.
		new File(data.rawPcmFileName).delete();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class).putExtra("key_tts_data", data);
		ExportActivity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
		WorksSupport.waitFor(export::isFinishing);
		assertEquals(export.getString(R.string.export_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(AppDirs.getWorksDir() + "No audio.mp3").exists());
	}

	@Test
	public void aSecondConvertStopsTheFirstWithoutSuccess() throws Exception {
		TtsData data = WorksSupport.synthesized(20000);
		final String[] heard = new String[2];
		// Both outputs go to the temporary directory, under names built from the work's file time.
		File[] mp3 = {new File(AppDirs.getTmpDir() + data.filetime + "a.mp3"), new File(AppDirs.getTmpDir() + data.filetime + "b.mp3")};
		Mp3Converter converter = new Mp3Converter();
		for (int i = 0; i < 2; i++) {
			final int k = i;
			// The second convert call starts while the first may still be running on the same
			// converter.
			converter.convert(data.rawPcmFileName, mp3[i].getPath(), new Mp3Converter.EncodeListener() {
				public void onSuccess() {
					heard[k] = "success";
				}

				public void onError() {
					heard[k] = "error";
				}
			});
		}
		// Only the second callback is awaited; the first may have reported an error or nothing at
		// all, so the check below only rules out success.
		WorksSupport.waitFor(() -> heard[1] != null);
		assertEquals("success", heard[1]);
		assertFalse("success".equals(heard[0]));
		// The surviving file holds the whole 20 s of audio, within 0.15 s.
		assertEquals(20.0, WorksSupport.decodedSeconds(mp3[1]), 0.15);
	}
}
