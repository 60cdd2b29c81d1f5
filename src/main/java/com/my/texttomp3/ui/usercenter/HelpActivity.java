/*
 * Shows a web page in an embedded WebView with a loading overlay and an optional title. Callers
 * use a static start method, which puts the URL and optionally a title into the intent. initViews
 * reads these back, configures the WebView and loads the URL. Page progress toggles the overlay,
 * and the back button walks the WebView history before closing. The WebView is paused and resumed
 * along with the activity.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.controller.ProgressWheel;
import com.my.utils.DensityUtils;
import com.my.utils.text.StringUtils;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    WebView webView;
    TextView titleView;

    private RelativeLayout loadingLayout;
    private ProgressWheel progressWheel;
    String pageTitle;

    /**
     * Any failure to start the activity is printed and swallowed, so the caller gets no error.
     */
    public static void start(Activity activity, String url){
        try{
            Intent intent = new Intent(activity, HelpActivity.class);
            intent.putExtra("key_url", url);
            activity.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void start(Activity activity, String title, String url){
        try{
            Intent intent = new Intent(activity, HelpActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("key_url", url);
            activity.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    void initViews() {
        setContentView(R.layout.activity_help);
        findViewById(R.id.next).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText(R.string.title_help);
        findViewById(R.id.help).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(this);

        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        titleView = (TextView) findViewById(R.id.title);
        Intent it = getIntent();
        // The URL is put in as a String extra and read back through getSerializableExtra, which
        // works because String is Serializable. A missing extra gives null.
        String url = (String) it.getSerializableExtra("key_url");
        pageTitle = it.getStringExtra("title");
        // A non-empty "title" extra replaces the default help title. onPageFinished sets it again
        // after each page load.
        if(StringUtils.isNotEmpty(pageTitle)){
            titleView.setText(pageTitle);
        }
        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressWheel.setBarWidth(DensityUtils.dpToPx(1.5f));
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the overlay hides, and any lower progress shows it again. The visibility
                // check avoids setting it on every progress update.
                if (100 == newProgress) {
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    if (View.VISIBLE != loadingLayout.getVisibility()) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if(StringUtils.isNotEmpty(pageTitle)){
                    titleView.setText(pageTitle);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http")) {
                    view.loadUrl(url);
                }
                return true;
            }

        });

        webView.loadUrl(url);
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back steps through the WebView history while there is a page to return to, and
                // finishes the activity only on the first page.
                if(webView.canGoBack()){
                    webView.goBack();
                }else {
                    this.finish();
                }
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
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading empty HTML on destroy replaces the page the WebView was showing.
        webView.loadData("", "text/html; charset=UTF-8", null);
    }
}
