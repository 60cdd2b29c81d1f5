/*
 * Shows a login chooser at the bottom of the screen, stretched to the display width and sized in
 * height to its content. The Facebook and Twitter buttons send texttomp3_third_part_login through
 * UserFragment, start the matching ThirdPartyLogin with a callback that posts what 0 or 1 to
 * resultHandler, and then finish this screen at once. The other button opens LoginActivity.
 * RecommendActivity calls isFacebookInstalled to choose between this chooser and LoginActivity.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.login.ThirdPartyLogin;
import com.my.texttomp3.ui.main.fragment.UserFragment;

import java.util.List;

public class PreLoginActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_prelogin);

        // Display.getWidth gives the full display width in pixels, so the window spans the screen
        // edge to edge, and Gravity.BOTTOM pins it to the bottom.
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = display.getWidth(); //设置宽度
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.BOTTOM);

        findViewById(R.id.exitBtn).setOnClickListener(this);
        findViewById(R.id.sign_facebook_btn).setOnClickListener(this);
        findViewById(R.id.sign_other_btn).setOnClickListener(this);
        findViewById(R.id.sign_twitter_btn).setOnClickListener(this);
    }

    /**
     * Opens the chooser with the exportopen enter animation; any exception is printed and
     * swallowed.
     */
    public static void launch(Activity from) {
        try {
            from.startActivity(new Intent(from, PreLoginActivity.class));
            from.overridePendingTransition(R.anim.exportopen, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exitBtn: {
                finish();
                // Applied right after finish, so exportclose plays as the exit that matches the
                // exportopen animation used by launch.
                overridePendingTransition(0, R.anim.exportclose);
                break;
            }

            case R.id.sign_facebook_btn: {
                // The broadcast is sent before the login call starts, so listeners are told a
                // third-party login is starting before any result can come back.
                UserFragment.sendBroadcastAction("texttomp3_third_part_login");
                ThirdPartyLogin.getInstance(this).loginWithFacebook(new ThirdPartyLogin.LoginCallback() {

                    @Override
                    public void onSuccess() {
                        Message msg = new Message();
                        msg.what = 0;
                        resultHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(String failureMsg) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = failureMsg;
                        resultHandler.sendMessage(msg);
                    }

                });
                // Finishes without waiting for the callback, whose messages still go to this
                // instance's resultHandler.
                finish();
                break;
            }

            case R.id.sign_twitter_btn: {
                UserFragment.sendBroadcastAction("texttomp3_third_part_login");
                ThirdPartyLogin.getInstance(this).loginWithTwitter(new ThirdPartyLogin.LoginCallback() {

                    @Override
                    public void onSuccess() {
                        Message msg = new Message();
                        msg.what = 0;
                        resultHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(String failureMsg) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = failureMsg;
                        resultHandler.sendMessage(msg);
                    }

                });
                // Same order as the Facebook branch: broadcast, start the login, then finish at
                // once.
                finish();
                break;
            }

            case R.id.sign_other_btn: {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            }
        }
    }

    /**
     * Walks every installed package looking for com.facebook.katana and stops at the first match;
     * returns false when the list is null or holds no match.
     */
    public static boolean isFacebookInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> pkgInfos = pm.getInstalledPackages(0);
        boolean fbInstalled = false;
        if (pkgInfos != null) {
            for (int i = 0; i < pkgInfos.size(); i++) {
                PackageInfo pkgInfo = pkgInfos.get(i);
                if (pkgInfo.packageName.equals("com.facebook.katana")) {
                    fbInstalled = true;
                    break;
                }
            }
        }

        return fbInstalled;
    }

    /**
     * A success only finishes; a failure shows the login_fail text followed by the callback's
     * message. finish runs for every message, including unknown what values.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    String failureMsg = (String) msg.obj;
                    Toast.makeText(PreLoginActivity.this, getText(R.string.login_fail) + failureMsg, Toast.LENGTH_SHORT).show();
                    break;
            }

            finish();
        }
    };
}
