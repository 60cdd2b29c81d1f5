/*
 * A task centre where the user watches reward videos to earn coins, capped at a daily count from
 * RemoteConfig. onCreate loads the count and its date through PrefsUtils and zeroes the count when
 * the stored date differs from today. Tapping the video row loads a RewardAdController with this
 * activity as its callback. A granted reward sends an earn-coins request, and on success the
 * activity broadcasts a user info update and bumps and persists the count. The registered receiver
 * turns that broadcast into a delayed handler message that refreshes the coin text from
 * CoinManager.
 */
package com.my.texttomp3.ui.usercenter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.base.ui.DialogHelper;
import com.my.texttomp3.base.ui.PermissionDialogHost;
import com.my.texttomp3.bl.bizinterface.EarnCoinsRequest;
import com.my.texttomp3.bl.charge.CoinManager;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.texttomp3.bl.pay.PayInfoManager;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.texttomp3.controller.ProgressWheel;
import com.my.texttomp3.ui.ad.BaseAdController;
import com.my.texttomp3.ui.ad.RewardAdController;
import com.my.texttomp3.ui.main.fragment.UserFragment;
import com.my.utils.DensityUtils;
import com.my.utils.PrefsUtils;
import com.my.utils.DateUtils;

public class TaskCenterActivity extends BaseActivity implements View.OnClickListener,
        BaseAdController.AdCallback {

    private RelativeLayout loadingLayout;
    private TextView coinsText;

    private UserInfoUpdateReceiver updateReceiver;

    private ProgressWheel progressWheel;

    /**
     * Static, so the value is shared by all instances, but onCreate reloads it from preferences
     * each time the screen opens.
     */
    private static int rewardTimes;
    /**
     * Overwritten in onCreate with the stored date before it is compared.
     */
    private static String rewardDate = "123";

    @Override
    public void onRewardGranted() {

        loadingLayout.setVisibility(View.GONE);

        // The cap is a string in RemoteConfig and Integer.parseInt throws on a non-numeric value.
        // Example: with cap "5" and rewardTimes 5, this returns without a request.
        if (rewardTimes >= Integer.parseInt(RemoteConfig.getInstance(TaskCenterActivity.this).getGoogleAdRewardTime())) {
            return;
        }

        EarnCoinsRequest request = new EarnCoinsRequest(TaskCenterActivity.this);
        request.earnCoins(new EarnCoinsRequest.EarnCoinsCallback() {

            @Override
            public void onSuccess(String content) {

                // Refreshes orders and notifies receivers. The counter is incremented only in this
                // success path, so a failed request does not use up a daily view.
                PayInfoManager.getInstance(TaskCenterActivity.this).queryPayOrders("", null);
                UserFragment.sendBroadcastAction("texttomp3_user_info_update");

                rewardTimes++;
                // Persisting keeps the count across restarts on the same day; onCreate clears it
                // once the date changes.
                PrefsUtils.put(TaskCenterActivity.this, "reward_times", rewardTimes);
            }

            @Override
            public void onFailure(final String error) {
                // Called on the request's thread; the message is shown on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TaskCenterActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, RemoteConfig.getInstance(this).getGoogleAdRewardCoins(), "Earn coins by reward video");
    }

    @Override
    public void onRewardFailed(String logAppId, int error) {

        // Error code 3 gets the cap message formatted with the configured limit; any other code is
        // appended to a generic message.
        if (3 == error) {
            Toast.makeText(TaskCenterActivity.this, String.format(getString(R.string.ad_error1), RemoteConfig.getInstance(this).getGoogleAdRewardTime()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(TaskCenterActivity.this, getString(R.string.ad_error2) + error, Toast.LENGTH_LONG).show();
        }

        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAdClosed() {
        // Shown after the ad closes, so the user sees progress until the reward or completion
        // callback hides it again.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdCompleted() {
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.next:
                startActivity(new Intent(this, AdsHelpActivity.class)) ;
                break;
            case R.id.back:
                finish();
                break;

            case R.id.video_reward:

                // At the cap only the toast shows; no ad is loaded.
                if (rewardTimes >= Integer.parseInt(RemoteConfig.getInstance(TaskCenterActivity.this).getGoogleAdRewardTime())) {
                    Toast.makeText(TaskCenterActivity.this, String.format(getString(R.string.ad_error1), RemoteConfig.getInstance(TaskCenterActivity.this).getGoogleAdRewardTime()), Toast.LENGTH_LONG).show();
                    break;
                }

                // A new controller is created on each tap. The overlay is shown before loading so
                // the wait stays visible until a callback hides it.
                BaseAdController controller = new RewardAdController(this, this);

                loadingLayout.setVisibility(View.VISIBLE);

                controller.loadAd();

                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_ads);

        TextView titleV;
        titleV = findViewById(R.id.title);
        titleV.setText(R.string.title_task_center);
        findViewById(R.id.help).setVisibility(View.GONE);

        TextView nextV = (TextView) findViewById(R.id.next);
        nextV.setVisibility(View.VISIBLE);
        // The text is cleared, so the help drawable set below is the button's only visible
        // content; tapping it opens AdsHelpActivity.
        nextV.setText("");
        coinsText = (TextView) findViewById(R.id.coins_num);
        coinsText.setText(CoinManager.getInstance(this).getLocalCoinCount() + "");

        TextView rewardCoinsText = (TextView) findViewById(R.id.video_reward_coins);
        rewardCoinsText.setText("+" + RemoteConfig.getInstance(this).getGoogleAdRewardCoins());

        Drawable helpIcon = getResources().getDrawable(R.drawable.edit_help);
        // The bounds must be set by hand because setCompoundDrawables draws with the drawable's
        // existing bounds; this gives a 16dp square.
        helpIcon.setBounds(0, 0, DensityUtils.dpToPx(16), DensityUtils.dpToPx(16));
        nextV.setCompoundDrawables(null, null, helpIcon, null);


        nextV.setOnClickListener(this);

        findViewById(R.id.video_reward).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        loadingLayout = findViewById(R.id.loading_layout);

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressWheel.setBarWidth(DensityUtils.dpToPx(1.5f));


        // Example: a stored count of 3 with yesterday's date becomes 0, and today's date is saved,
        // so a new day starts with a full allowance.
        rewardTimes = (int) PrefsUtils.get(this, "reward_times", 0);
        String date = DateUtils.getCurrentDate();
        rewardDate = (String) PrefsUtils.get(this, "reward_date", "");
        // reset the reward counter when a new day begins
        if (!date.equals(rewardDate)) {
            rewardTimes = 0;
            rewardDate = date;
            PrefsUtils.put(TaskCenterActivity.this, "reward_times", 0);
            PrefsUtils.put(TaskCenterActivity.this, "reward_date", rewardDate);
        }

        updateReceiver = new UserInfoUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("texttomp3_user_info_update");
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(updateReceiver, filter);

        if(!UserInfo.getInstance(this).isLoggedIn()){
            // Confirming opens PreLoginActivity when Facebook is installed and LoginActivity
            // otherwise; cancelling leaves the user on this screen.
            DialogHelper.showMessageDialog(this, new PermissionDialogHost.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    if(PreLoginActivity.isFacebookInstalled(TaskCenterActivity.this)) {
                        PreLoginActivity.launch(TaskCenterActivity.this);
                    } else {
                        LoginActivity.launch(TaskCenterActivity.this);
                    }
                }

                @Override
                public void onCancel() {

                }
            }, getString(R.string.login_hint));
        }

    }

    /**
     * Built as the activity is created on the main thread, so the coin text is updated on that
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler coinsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    coinsText.setText(CoinManager.getInstance(TaskCenterActivity.this).getLocalCoinCount() + "");
                    break;

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(updateReceiver);
        updateReceiver = null;
    }

    private class UserInfoUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("texttomp3_user_info_update".equals(action)) {
                // Delayed by one second. The new count is read from CoinManager when the message
                // runs, not taken from the broadcast.
                coinsHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

}
