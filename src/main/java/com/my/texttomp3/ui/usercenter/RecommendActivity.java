/*
 * Entry screen for recommendations, with one button for sharing the user's own code and one for
 * entering someone else's. Each opens its screen only when UserInfo reports a login. Otherwise a
 * ConfirmDialog asks the user to log in first, and confirming opens PreLoginActivity if the
 * Facebook app is installed, else LoginActivity.
 */
package com.my.texttomp3.ui.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.controller.ConfirmDialog;

public class RecommendActivity extends BaseActivity implements View.OnClickListener {
	
	void initViews() {
		setContentView(R.layout.activity_recommend);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.recommend_other).setOnClickListener(this);
		findViewById(R.id.input_recommend).setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.recommend_other:
				if (UserInfo.getInstance(this).isLoggedIn()) {
					startActivity(new Intent(this, MyRecommendActivity.class));
				} else {
					// The dialog has an empty title, and cancel does nothing, so the user stays on
					// this screen.
					ConfirmDialog dialog = new ConfirmDialog(this, "", "请登陆后推荐别人使用", "登陆", "取消");
					dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

						@Override
						public void onConfirm() {
							// Both branches make the same choice: the third-party chooser when the
							// Facebook app is present, otherwise the email login screen.
							if (PreLoginActivity.isFacebookInstalled(RecommendActivity.this)) {
								PreLoginActivity.launch(RecommendActivity.this);
							} else {
								LoginActivity.launch(RecommendActivity.this);
							}
						}


						@Override
						public void onCancel() {

						}

					});
					dialog.show();
				}
				break;
			case R.id.input_recommend:
				if (UserInfo.getInstance(this).isLoggedIn()) {
					startActivity(new Intent(this, InputRecommendActivity.class));
				} else {
					// Same flow as the share branch, with a prompt that asks the user to log in
					// before entering a code.
					ConfirmDialog dialog = new ConfirmDialog(this, "", "请登陆后输入推荐码", "登陆", "取消");
					dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

						@Override
						public void onConfirm() {
							if (PreLoginActivity.isFacebookInstalled(RecommendActivity.this)) {
								PreLoginActivity.launch(RecommendActivity.this);
							} else {
								LoginActivity.launch(RecommendActivity.this);
							}
						}


						@Override
						public void onCancel() {

						}

					});
					dialog.show();
				}
				break;
		}
		
	}

}
