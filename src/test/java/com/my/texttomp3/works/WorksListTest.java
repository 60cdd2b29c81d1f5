/*
 * Drives My works through Robolectric. An emptied database shows the empty layout, and three works
 * saved later appear after a pause and resume. A row click starts the detail screen, and the next
 * button starts the delete screen for a result. The delete screen is built from that same intent,
 * two rows are checked and confirmed, and the result is fed back so the list shows the one
 * remaining work. Two smaller tests check a reused delete row and a stored duration of 125000 ms.
 */
package com.my.texttomp3.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.ui.main.DeleteListActivity;
import com.my.texttomp3.ui.main.WorkListActivity;
import com.my.texttomp3.ui.play.WorkDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

/** My works: the list (also when works appear after it opened), open, and the bulk delete screen. */
@RunWith(RobolectricTestRunner.class)
public class WorksListTest {

	@Test
	public void listOpensAndBulkDeletes() throws Exception {
		// The voice data and works folders must exist before any record or PCM file is written.
		WorksSupport.dirs();
		TtsDatabaseHelper db = TtsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// Removes every stored record, so the empty layout is shown and the later count of 3
		// covers only the works saved below.
		for (TtsData d : db.queryRecords()) {
			db.deleteRecord(d);
		}
		ActivityController<WorkListActivity> c = Robolectric.buildActivity(WorkListActivity.class).setup();
		WorkListActivity list = c.get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty_layout).getVisibility());

		TtsData a = WorksSupport.saved("Alpha", 500);
		WorksSupport.saved("Beta", 500);
		TtsData g = WorksSupport.saved("Gamma", 500);
		// The works were saved after setup, so the assertion below relies on the pause and resume
		// cycle making the list read the records again.
		c.pause().resume();
		ListView view = list.findViewById(R.id.work_list);
		assertEquals(3, view.getAdapter().getCount());
		// Only the class of the started activity is checked here, not which work the intent
		// carries.
		list.onItemClick(0);
		assertEquals(WorkDetailActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		list.findViewById(R.id.next).performClick();
		// The for-result request is kept so that its intent can be handed back to receiveResult
		// later, matching the request the list made.
		ShadowActivity.IntentForResult forResult = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(DeleteListActivity.class.getName(), forResult.intent.getComponent().getClassName());
		DeleteListActivity del = Robolectric.buildActivity(DeleteListActivity.class, forResult.intent).setup().get();
		ListView rows = del.findViewById(R.id.work_list);
		// rows are newest first: Gamma, Beta, Alpha
		((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkbox)).setChecked(true);
		((CheckBox) rows.getAdapter().getView(2, null, rows).findViewById(R.id.checkbox)).setChecked(true);
		// Rows 0 and 2 are Gamma and Alpha. Confirming must remove their PCM files by the time the
		// screen finishes with RESULT_OK.
		del.findViewById(R.id.next).performClick();
		assertTrue(del.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(del).getResultCode());
		assertFalse(new File(a.rawPcmFileName).exists());
		assertFalse(new File(g.rawPcmFileName).exists());

		// Delivering RESULT_OK back to the list is what refreshes it. The database already holds
		// only Beta, and the adapter must now count 1.
		shadowOf(list).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent());
		List<TtsData> left = db.queryRecords();
		assertEquals(1, left.size());
		assertEquals("Beta", left.get(0).title);
		assertEquals(1, view.getAdapter().getCount());
	}

	@Test
	public void aRecycledDeleteRowShowsItsOwnCheck() throws Exception {
		java.util.ArrayList<TtsData> works = new java.util.ArrayList<>();
		works.add(WorksSupport.saved("One", 100));
		works.add(WorksSupport.saved("Two", 100));
		com.my.texttomp3.ui.main.DeleteListAdapter adapter = new com.my.texttomp3.ui.main.DeleteListAdapter(works);
		View row = adapter.getView(0, null, null);
		((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);
		// Row 0's view is passed as convertView for position 1. The checkbox must then show
		// position 1's own unchecked state, while the selection still holds only One.
		View recycled = adapter.getView(1, row, null);
		assertFalse(((CheckBox) recycled.findViewById(R.id.checkbox)).isChecked());
		assertEquals(1, adapter.getSelectedWorks().size());
		assertEquals("One", adapter.getSelectedWorks().get(0).title);
	}

	@Test
	public void aStoredDurationFormatsInMinutesAndSeconds() throws Exception {
		TtsData data = WorksSupport.synthesized(500);
		// 125000 ms is 2 minutes (120000 ms) plus 5000 ms, so it should print as "2min 5s".
		data.duration = 125000;
		TtsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertRecord(data);
		// The row is read back from the database, so the format is checked on the stored duration
		// and not on the object in memory.
		TtsData stored = TtsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).queryRecords().get(0);
		assertEquals("2min 5s", stored.formatDuration());
	}
}
