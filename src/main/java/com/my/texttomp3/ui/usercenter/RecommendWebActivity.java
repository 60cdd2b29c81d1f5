/*
 * Shows a web page with the user's recommendation records. initViews refreshes pay orders, then
 * loads RemoteConfig's recommend-code URL with userid and sid added as query parameters. It hides
 * the loading overlay when progress reaches 100 and copies each finished page's title into the
 * header. The back button steps back through the WebView history and closes the screen only when
 * there is no earlier page.
 */
package com.my.texttomp3.ui.usercenter;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.pay.PayInfoManager;

public class RecommendWebActivity extends BaseActivity implements View.OnClickListener {

	WebView webView;

	TextView titleView;

	void initViews() {
		setContentView(R.layout.activity_recommend_webview);

		findViewById(R.id.back).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title);

		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

		webView = (WebView) findViewById(R.id.webView1);

		PayInfoManager.getInstance(this).queryPayOrders(getString(R.string.recommend_get_coin), null);
		
		// The values are inserted as they are, with no URL encoding: a base URL B, userId 42 and
		// sid abc give B?userid=42&sid=abc.
		String url = String.format("%s?userid=%s&sid=%s", RemoteConfig.getInstance(this).getRecommendCodeUrl(), 
				UserInfo.getInstance(this).userId, UserInfo.getInstance(this).sid);
		webView.loadUrl(url);
		
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {  
				if (100 == newProgress) {
					loadingLayout.setVisibility(View.GONE);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				titleView.setText(view.getTitle());
			}

			// Loads every link inside this WebView and does not hand it to another app, which also
			// builds the history the back button walks.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	/**
	 * Set in initViews before the chrome client is attached, so onProgressChanged can hide it.
	 */
	private RelativeLayout loadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
		}

	}

}
