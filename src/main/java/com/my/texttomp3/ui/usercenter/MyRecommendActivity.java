/*
 * Shows the user's own recommendation code, which is UserInfo's userId, and lets them copy a
 * prepared invitation text that contains it. The copy button formats the text, puts it on the
 * system clipboard, confirms with a toast and passes the same text to RecommendUploader along with
 * three URLs from RemoteConfig. A third button opens RecommendWebActivity.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.upload.RecommendUploader;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.database.UserInfo;

public class MyRecommendActivity extends BaseActivity implements View.OnClickListener {
	
	TextView codeView;
	
	void initViews() {
		setContentView(R.layout.activity_my_recommend);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.copy).setOnClickListener(this);
		
		codeView = (TextView) findViewById(R.id.code);
		// The code is read once when the screen is built, so a later change to userId does not
		// show until the screen is created again.
		codeView.setText(UserInfo.getInstance(this).userId);
		
		findViewById(R.id.myrecommendcout).setOnClickListener(this);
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
			case R.id.copy:
				// The %s is filled with the same userId that the code view shows, so the copied
				// text and the displayed code match.
				String copyText = String.format("推荐您使用语音合成助手，下载地址：www.voice-app.example，我的推荐码：%s，下载后打开软件，进入用户中心，输入我的推荐码。", UserInfo.getInstance(this).userId);
				// 将文本内容放到系统剪贴板里。  
                ClipData clip = ClipData.newPlainText("text", copyText);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);
                
                Toast.makeText(this, String.format("已复制:“%s”", copyText), Toast.LENGTH_LONG).show();
                
                // The upload starts only after the clipboard write and the toast, and its result
                // does not affect either.
                uploadRecommend(copyText);
				break;
			case R.id.myrecommendcout:
				startActivity(new Intent(MyRecommendActivity.this, RecommendWebActivity.class));
				break;
		}
		
	}
	
	private void uploadRecommend(String shareText) {
        // The argument order matters: upload receives the text, then the getShareImageUrl value,
        // then getShareUrl, then getShareAudioUrl.
        String imageUrl = RemoteConfig.getInstance(this).getShareUrl();
		String targetUrl = RemoteConfig.getInstance(this).getShareAudioUrl();
		String wbTargetUrl = RemoteConfig.getInstance(this).getShareImageUrl();

		// All three listener methods are empty, so the user never sees whether the upload worked.
		RecommendUploader.getInstance(this).upload(shareText, wbTargetUrl, imageUrl, targetUrl, new RecommendUploader.RecommendUploadListener() {

			@Override
			public void onSuccess(String msg) {
			}

			@Override
			public void onFailure(String msg) {
			}

			@Override
			public void onFinish(){
			}

		});
	}
}
