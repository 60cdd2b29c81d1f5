package com.my.texttomp3.ui.ad;

import android.content.Context;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.i;
import com.google.android.gms.ads.reward.b_2;
import com.google.android.gms.ads.reward.c;
import com.google.android.gms.ads.reward.d;

public class RewardAdController extends BaseAdController implements d {

    private c rewardAd;

    public RewardAdController(Context context, AdCallback callback) {
        super(context, callback);
        // Registers this controller with rewardAd, so the overrides of d below receive its events.
        rewardAd = i.a(context);
        rewardAd.a(this);
    }

    @Override
    public void a(int errorCode) {
        // No log app id exists on this path, so null is passed and only the error code is
        // forwarded.
        callback.onRewardFailed(null, errorCode);
    }

    @Override
    public void a() {
        callback.onAdClosed();
        if (rewardAd.a()) {
            rewardAd.b();
        }
    }

    @Override
    public void b() { }

    @Override
    public void c() {
        callback.onAdCompleted();
    }

    @Override
    public void d() { }

    @Override
    public void e() { }

    @Override
    public void f() { }

    @Override
    public void a(b_2 rewardItem) {
        // The reward item is ignored; any grant reaches the callback without an amount.
        callback.onRewardGranted();
    }

    @Override
    public void loadAd() {
        // A new load is requested only while rewardAd.a() is false.
        if (!rewardAd.a()) {
            rewardAd.a("YOUR_REWARDED_AD_UNIT_ID",
                    new c_2.a_2().a());
        }
    }
}
