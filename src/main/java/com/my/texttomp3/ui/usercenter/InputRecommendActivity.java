/*
 * Lets the user type a recommendation code and submits it through RecommendCodeRequest. A confirm
 * click runs submitCode, which rejects an empty field with a toast and otherwise shows a progress
 * dialog and passes the code to activateRecommendCode. The success or error callback becomes a
 * Message for a Handler, which dismisses the dialog, shows the returned text, refreshes pay orders
 * on success and closes the screen in both cases.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.bizinterface.RecommendCodeRequest;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.utils.text.StringUtils;

public class InputRecommendActivity extends BaseActivity implements View.OnClickListener {
	
	EditText inputCode;
	/**
	 * Replaced by a new request on every non-empty submit, so it refers only to the latest one.
	 */
	RecommendCodeRequest recommendService;
	
	void initViews() {
		setContentView(R.layout.activity_input_code);

		findViewById(R.id.back).setOnClickListener(this);
		
		inputCode = (EditText)findViewById(R.id.input_code);
		
		findViewById(R.id.confirm).setOnClickListener(this);
		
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
	
	private void submitCode() {
		String code = inputCode.getText().toString();
		if (StringUtils.isEmpty(code)) {
			Toast.makeText(InputRecommendActivity.this, "请输入您的推荐码", Toast.LENGTH_LONG).show();
		} else {
			// 验证推荐码
			final ProgressDialog  progressDialog = ProgressDialog.show(InputRecommendActivity.this, null, "验证中，请稍候...");
			// Created inside the click handler on the UI thread, so results are handled there
			// whatever thread the callbacks use; what 0 means success and 1 means error.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 0:
							progressDialog.dismiss();
							// Only a successful activation refreshes the pay orders, passing the
							// recommend_get_coin text as the first argument.
							PayInfoManager.getInstance(InputRecommendActivity.this).queryPayOrders(getString(R.string.recommend_get_coin), null);
							Toast.makeText(InputRecommendActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
							break;
						case 1:
							progressDialog.dismiss();
							Toast.makeText(InputRecommendActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
							break;
					}
					
					// Runs after every message, including any unexpected what value, so the screen
					// also closes when the code is rejected.
					finish();
				}
			};
			recommendService = new RecommendCodeRequest(this);
			recommendService.activateRecommendCode(new RecommendCodeRequest.RecommendCodeCallback() {

				@Override
				public void onSuccess(String result) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = result;
					handler.sendMessage(msg);
				}

				@Override
				public void onError(String errorMsg) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = errorMsg;
					handler.sendMessage(msg);
				}
				
			}, code);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.confirm:
				submitCode();
				break;
		}
	}

}
