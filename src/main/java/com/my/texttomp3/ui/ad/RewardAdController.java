/*
 * Wraps the shared rewarded video ad instance: loadAd requests an ad, and the listener methods
 * forward load failure, load completion, video start and reward events to the AdCallback given at
 * construction. Once loading finishes, the ad is shown straight away if it still reports loaded.
 */
package com.my.texttomp3.ui.ad;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardAdController extends BaseAdController implements RewardedVideoAdListener {

    private RewardedVideoAd rewardAd;

    public RewardAdController(Context context, AdCallback callback) {
        super(context, callback);
        // Registers this controller with rewardAd, so the listener methods below receive its events.
        rewardAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardAd.setRewardedVideoAdListener(this);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Passes null as logAppId, with the SDK's error code unchanged.
        callback.onRewardFailed(null, errorCode);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // The callback is notified first; show() then runs only if isLoaded() still reports true.
        callback.onAdClosed();
        if (rewardAd.isLoaded()) {
            rewardAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() { }

    @Override
    public void onRewardedVideoStarted() {
        // The video starting is reported to the callback as onAdCompleted.
        callback.onAdCompleted();
    }

    @Override
    public void onRewardedVideoAdClosed() { }

    @Override
    public void onRewardedVideoAdLeftApplication() { }

    @Override
    public void onRewardedVideoCompleted() { }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        callback.onRewardGranted();
    }

    @Override
    public void loadAd() {
        // A new load is requested only while rewardAd.isLoaded() is false.
        if (!rewardAd.isLoaded()) {
            rewardAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                    new AdRequest.Builder().build());
        }
    }
}
