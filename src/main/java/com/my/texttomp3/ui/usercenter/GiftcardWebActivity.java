/*
 * Opens the gift card web page in a WebView. The current user's id and sid are appended as query
 * parameters to the URL from the remote configuration, and back finishes the activity.
 */
package com.my.texttomp3.ui.usercenter;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.remote.RemoteConfig;

public class GiftcardWebActivity extends BaseActivity implements View.OnClickListener {

    void initViews() {
        setContentView(R.layout.activity_giftcard_webview);
        findViewById(R.id.back).setOnClickListener(this);
        WebView webView = (WebView) findViewById(R.id.giftcard_webview);
        // Produces base?userid=ID&sid=SID. String.format inserts the values exactly as they are
        // stored.
        String url  = String.format("%s?userid=%s&sid=%s", RemoteConfig.getInstance(this).getGiftCardUrl(),
                UserInfo.getInstance(this).userId,
                UserInfo.getInstance(this).sid);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
