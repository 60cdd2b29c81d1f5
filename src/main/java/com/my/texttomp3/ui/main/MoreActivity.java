/*
 * Presents an action sheet docked to the bottom of the screen for one saved TTS record, which
 * start passes in through the intent. Each action either opens another screen or runs the export,
 * rename or share flow. Most outcomes close the sheet by posting message 1 to the handler. A share
 * upload failure is posted as message 2 and shown as a toast. Sending these through the handler
 * runs finish and Toast on the main thread, whichever thread a listener calls back on.
 */
package com.my.texttomp3.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.upload.RecommendUploader;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.base.ui.DialogHelper;
import com.my.texttomp3.base.ui.PermissionDialogHost;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.export.CloudExportManager;
import com.my.texttomp3.bl.settings.AppPreferences;
import com.my.texttomp3.controller.ConfirmDialog;
import com.my.texttomp3.ui.exportshare.ExportActivity;
import com.my.texttomp3.ui.tts.TTSActivity;
import com.my.texttomp3.ui.usercenter.ChargeActivity;
import com.my.texttomp3.ui.usercenter.LoginActivity;
import com.my.texttomp3.ui.usercenter.PreLoginActivity;
import com.my.utils.PrefsHelper;

public class MoreActivity extends BaseActivity implements View.OnClickListener {

	LinearLayout editLayout;
	private boolean shouldFinish = false;
	private TtsData ttsData;
	/**
	 * Message 1 finishes the activity. Message 2 shows msg.obj as a long toast, so obj must be a
	 * String. Other codes are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
			{
				finish();
			}
				break;
			case 2:
				Toast.makeText(MoreActivity.this, (String)msg.obj,Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
		
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The record is a precondition, because initViews reads its type right away. start is the
		// way this extra gets supplied.
		ttsData = (TtsData) getIntent().getSerializableExtra("key_tts_data");
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_more);
		Display display = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		// Stretches the window to the full display width, wraps its height, and docks it at the
		// bottom, so the sheet runs along the bottom edge of the screen.
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		params.width = display.getWidth();
		getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
		getWindow().setGravity(Gravity.BOTTOM);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.export).setOnClickListener(this);
        editLayout = (LinearLayout) findViewById(R.id.edit);
		editLayout.setOnClickListener(this);
		findViewById(R.id.rename).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
        // Records of type 3 get no edit action. Every other type shows it.
        if(3 == ttsData.type){
            editLayout.setVisibility(View.GONE);
        }else{
            editLayout.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Opens the sheet with request code 1000 and the exportopen enter animation. Any exception is
	 * printed and swallowed, so a failed start leaves the caller as it was.
	 */
	public static void start(Activity activity, TtsData data) {
		try {
			Intent intent = new Intent(activity, MoreActivity.class);
			intent.putExtra("key_tts_data", data);
			activity.startActivityForResult(intent, 1000);
			activity.overridePendingTransition(R.anim.exportopen, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
		{
			handler.sendEmptyMessage(1);
			break;
		}
		case R.id.edit:
		{
			if (ttsData != null) {
				Intent intent = new Intent(this, TTSActivity.class);
				// Same hand-off as the draft list: the trimmed text goes either to the clipboard
				// or to the tts_text and tts_position preferences. The position is set to the text
				// length.
				String text = ttsData.text.trim();
				if (AppPreferences.getInstance(this).isClipboardEnable()) {
					android.content.ClipboardManager cmb = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(text);
				} else {
					PrefsHelper.getInstance(this).putString("tts_text", text);

					PrefsHelper.getInstance(this).putString("tts_position", String.valueOf(text.length()));
				}
				startActivity(intent);
				// finish is queued through the handler, so it runs only after startActivity has
				// returned.
				handler.sendEmptyMessage(1);
			}
			break;
		}
		case R.id.export:
		{
            // Export needs a logged-in user. Otherwise a confirm dialog offers to log in, and the
            // sheet stays open.
            if(!UserInfo.getInstance(this).isLoggedIn()){
                ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.coin_not_enough), getString(R.string.login_remind), getString(R.string.login), getString(R.string.cancel));
                confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        // Login is checked again on confirm. If the user became logged in while
                        // the dialog was open, the charge screen opens. Otherwise the login screen
                        // opens: PreLoginActivity when isFacebookInstalled is true, LoginActivity
                        // if not.
                        if(UserInfo.getInstance(MoreActivity.this).isLoggedIn()){
                            Intent intent = new Intent(MoreActivity.this, ChargeActivity.class);
                            startActivity(intent);
                        }else{
                            if(PreLoginActivity.isFacebookInstalled(MoreActivity.this)) {
                                PreLoginActivity.launch(MoreActivity.this);
                            }else{
                                LoginActivity.launch(MoreActivity.this);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                confirmDialog.show();
            }else {
                ExportActivity.start(this, ttsData);
                handler.sendEmptyMessage(1);
            }
			break;
		}
		case R.id.rename:
		{
            // The sheet closes whether the note dialog is confirmed or cancelled.
            DialogHelper.showNoteDialog(this, ttsData, new DialogHelper.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    handler.sendEmptyMessage(1);
                }
                @Override
                public void onCancel(){
                    handler.sendEmptyMessage(1);
                }
            });
			break;
		}
		case R.id.share:
		{
            // onFinish closes the sheet, and onFailure posts the message text as a toast.
            // onSuccess shows a titled message dialog that closes the sheet only when confirmed;
            // cancelling leaves it open.
            CloudExportManager.getInstance(this).exportRecord(ttsData, this, new RecommendUploader.RecommendUploadListener() {
                @Override
                public void onFinish() {
                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onFailure(String msg){
                    // obtainMessage takes a message already targeted at this handler, so
                    // sendToTarget delivers it there.
                    Message message = handler.obtainMessage(2);
                    message.obj = msg;
                    message.sendToTarget();
                }

                @Override
                public void onSuccess(String msg){
                    DialogHelper.showMessageWithTitleDialog(MoreActivity.this, new PermissionDialogHost.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            handler.sendEmptyMessage(1);
                            shouldFinish = false;
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, getString(R.string.share), msg);
                }
            });
            shouldFinish = false;
            break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (shouldFinish)
			handler.sendEmptyMessage(1);
	}
}
