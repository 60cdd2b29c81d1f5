/*
 * Lists the user's past orders. initViews requests the history through OrderHistoryRequest only
 * when UserInfo reports a login; otherwise it shows the empty view at once without a request. The
 * request answers through onSuccess or onFailure, which post what 1 or 2 to a UI-thread Handler.
 * That Handler switches between the ListView with a HistoryAdapter and the empty layout with the
 * empty_bill hint.
 */
package com.my.texttomp3.ui.usercenter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.bizinterface.OrderHistoryRequest;
import com.my.texttomp3.bl.bizinterface.model.HistoryOrder;
import com.my.texttomp3.bl.database.UserInfo;

public class OrderHistoryActivity extends BaseActivity implements OrderHistoryRequest.OrderHistoryCallback {

	OrderHistoryRequest orderHistoryService;

	ListView listView;
	LinearLayout emptyLayout;

	void initViews() {
		setContentView(R.layout.activity_work_list);

		((TextView) findViewById(R.id.title)).setText(R.string.title_bills);

		// Reuses the work-list layout with its next button hidden and the title set to
		// title_bills.
		findViewById(R.id.next).setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.work_list);
		emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		
		boolean isLoggedIn = UserInfo.getInstance(this).isLoggedIn();

		// The not-logged-in branch sets the same view state as a failure, with no network call.
		if (isLoggedIn) {
			orderHistoryService = new OrderHistoryRequest(this);
			orderHistoryService.getOrderHistory(this);
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);

			((TextView) findViewById(R.id.hint)).setText(getText(R.string.empty_bill));
		}

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Replaced by a new adapter on each successful result rather than updated in place.
	 */
	HistoryAdapter adapter;

	@Override
	public void onSuccess(HistoryOrder historyOrder) {
		// An empty history shows the empty view with the empty_bill hint, as a failure does.
		boolean isEmpty = historyOrder.getHistory().size() == 0;
		if (isEmpty) {
			// Sends a null obj, which is safe because case 2 never reads msg.obj.
			onFailure(null);
			return;
		}
		// obtainMessage binds the message to handler, so sendToTarget delivers it on the thread
		// that created the activity, whatever thread the request calls back on.
		Message msg = handler.obtainMessage();
		msg.obj = historyOrder;
		msg.what = 1;
		msg.sendToTarget();
	}

	@Override
	public void onFailure(String errorMsg) {
		Message msg = handler.obtainMessage();
		msg.obj = errorMsg;
		msg.what = 2;
		msg.sendToTarget();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					listView.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);

					adapter = new HistoryAdapter((HistoryOrder) msg.obj);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					break;
				case 2:
					// Reached both for real failures and for an empty history sent here by
					// onSuccess.
					emptyLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);

					((TextView) findViewById(R.id.hint)).setText(getText(R.string.empty_bill));
					break;
			}
		};
	};

}
