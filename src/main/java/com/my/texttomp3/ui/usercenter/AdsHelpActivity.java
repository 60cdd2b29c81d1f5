/*
 * Shows the reward-video help text, filled in at runtime with the reward coins and reward time
 * from RemoteConfig; the back button closes it.
 */
package com.my.texttomp3.ui.usercenter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.my.texttomp3.R;
import com.my.texttomp3.base.ui.BaseActivity;
import com.my.texttomp3.bl.remote.RemoteConfig;

/**
 * Help of the task centre: how the reward video earns coins, with the reward and the daily cap.
 */
public class AdsHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ads_help string takes the two values in this order: coins, then time.
        setContentView(R.layout.activity_ads_help);
        ((TextView) findViewById(R.id.title)).setText(R.string.ads_help_title);
        ((TextView) findViewById(R.id.ads_help_text)).setText(String.format(getString(R.string.ads_help),
                RemoteConfig.getInstance(this).getGoogleAdRewardCoins(), RemoteConfig.getInstance(this).getGoogleAdRewardTime()));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
