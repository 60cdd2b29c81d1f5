/*
 * Reuses the work-list layout as an edit screen. The help and empty views are hidden, the
 * title-bar next button becomes Delete, and every database record is listed through
 * DeleteListAdapter. One click handler serves both the delete and the back button.
 */
package com.my.texttomp3.ui.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;

/**
 * Bulk delete of works: check rows, then the title-bar button deletes them all and returns to the
 * work list (which refreshes on request 1003).
 */
public class DeleteListActivity extends BaseActivity implements View.OnClickListener {
	private DeleteListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_list);
		((TextView) findViewById(R.id.title)).setText(R.string.edit);
		findViewById(R.id.help).setVisibility(View.GONE);
		findViewById(R.id.empty_layout).setVisibility(View.GONE);
		TextView deleteButton = (TextView) findViewById(R.id.next);
		deleteButton.setText(R.string.delete);
		deleteButton.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		adapter = new DeleteListAdapter(TtsDatabaseHelper.getInstance(this).queryRecords());
		((ListView) findViewById(R.id.work_list)).setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		// Delete removes each checked work and sets RESULT_OK. Back leaves the result unset, so
		// the caller gets the default cancel. Both close the screen.
		if (v.getId() == R.id.next) {
			for (TtsData work : adapter.getSelectedWorks()) {
				TtsDatabaseHelper.getInstance(this).deleteRecord(work);
			}
			setResult(RESULT_OK);
		}
		finish();
	}
}
