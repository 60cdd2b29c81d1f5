/*
 * Shows the user's saved TtsData records from the database in a list, with an empty-state layout
 * when there are none. The records are reloaded in onResume and again when DeleteListActivity
 * returns under request code 1003; the edit button (R.id.next) opens that screen. Row actions from
 * AudioListAdapter open the detail, more or export screens, or delete the record and reload.
 * Export needs a logged-in user; otherwise a dialog offers a way to log in.
 */
package com.my.texttomp3.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.controller.ConfirmDialog;
import com.my.texttomp3.ui.exportshare.ExportActivity;
import com.my.texttomp3.ui.play.WorkDetailActivity;
import com.my.texttomp3.ui.usercenter.ChargeActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;

import java.util.ArrayList;

public class WorkListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemLongClickListener, AudioListAdapter.ItemActionListener {

	private ArrayList<TtsData> works;
	private ListView workListView;
	private AudioListAdapter adapter;
	private TextView editButton;
	
	/**
	 * Re-queries every record and pushes them to the adapter, creating the adapter the first time
	 * records appear. The empty layout and the edit button then follow whether the result is
	 * empty.
	 */
	private void refreshList() {
		works = TtsDatabaseHelper.getInstance(this).queryRecords();
		if (works != null && works.size() > 0) {
			if (adapter == null) {
				adapter = new AudioListAdapter(works, this, this);
				workListView.setAdapter(adapter);
			}
			adapter.setItems(works);
			editButton.setText(R.string.edit);
		}
		if(works.size() == 0){
			findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
			workListView.setVisibility(View.GONE);
			findViewById(R.id.next).setVisibility(View.GONE);
		}else{
			// Only while the list is not currently shown, as after the empty state, are the list
			// and edit button made visible and the empty layout hidden.
			if (!workListView.isShown()) {
				findViewById(R.id.empty_layout).setVisibility(View.GONE);
				findViewById(R.id.next).setVisibility(View.VISIBLE);
				workListView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Passes the whole list and the tapped index, so the detail screen gets the same list the
		// adapter shows.
		WorkDetailActivity.start(works, position, this);
	}

	@Override
	public void onDelete(TtsData data) {

		// The list is reloaded from the database after the delete rather than edited in place.
		TtsDatabaseHelper.getInstance(this).deleteRecord(data);
		refreshList();
		
	}

	@Override
	public void onMore(TtsData data) {

	
		MoreActivity.start(this, data);
		
	}

	@Override
	public void onExport(TtsData data) {
		if (!UserInfo.getInstance(this).isLoggedIn()) {
			ConfirmDialog centerDialog = new ConfirmDialog(this, this.getString(R.string.coin_not_enough), this.getString(R.string.login_remind), this.getString(R.string.login), this.getString(R.string.cancel));
			centerDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

				@Override
				public void onConfirm() {
					// Login is checked again when the dialog is confirmed. A user who is now
					// logged in goes to ChargeActivity. Otherwise PreLoginActivity opens when
					// isFacebookInstalled is true, and LoginActivity when it is not.
					if (UserInfo.getInstance(WorkListActivity.this).isLoggedIn()) {
						Intent intent = new Intent(WorkListActivity.this,
								ChargeActivity.class);
						startActivity(intent);
					} else {
						if (PreLoginActivity.isFacebookInstalled(WorkListActivity.this)) {
							PreLoginActivity.launch(WorkListActivity.this);
						} else {
							LoginActivity.launch(WorkListActivity.this);
						}
					}
				}

				@Override
				public void onCancel() {
				}
			});
			centerDialog.show();
		} else {
			ExportActivity.start(this, data);
		}
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1003 matches the request code used when opening DeleteListActivity. The list is reloaded
		// whatever the result code.
		if (1003 == requestCode) {
			refreshList();
		}
	}

	@Override
	public void onClick(View v) {

		int viewId = v.getId();
		switch (viewId) {
		case R.id.back:
			finish();
			break;

		case R.id.next:
			Intent intent = new Intent(this, DeleteListActivity.class);
			startActivityForResult(intent, 1003);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_list);

		editButton = (TextView) findViewById(R.id.next);
		editButton.setText(R.string.edit);
		editButton.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);

		((TextView) findViewById(R.id.title)).setText(R.string.title_my_audio);
		findViewById(R.id.help).setVisibility(View.GONE);
		// R.id.next is the same view as editButton, so this sets the same listener a second time.
		findViewById(R.id.next).setOnClickListener(this);
		works = TtsDatabaseHelper.getInstance(this).queryRecords();

		workListView = (ListView) findViewById(R.id.work_list);
		workListView.setOnItemLongClickListener(this);
		
		// The adapter is created here when records exist at creation time, else by refreshList
		// once they do.
		if (works.size() == 0) {
			
			findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
			workListView.setVisibility(View.GONE);
			findViewById(R.id.next).setVisibility(View.GONE);
		} else {
			findViewById(R.id.empty_layout).setVisibility(View.GONE);
			findViewById(R.id.next).setVisibility(View.VISIBLE);
			workListView.setVisibility(View.VISIBLE);
			adapter = new AudioListAdapter(works, this, this);
			workListView.setAdapter(adapter);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Returning true marks every long press as handled and takes no further action.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also runs right after onCreate, so on first start the database is queried twice.
		refreshList();
	}

}
