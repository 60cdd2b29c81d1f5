/*
 * Gives subclasses the context and callback set at construction plus an abstract loadAd, and
 * AdCallback's four methods carry ad events back to the caller.
 */
package com.my.texttomp3.ui.ad;

import android.content.Context;

public abstract class BaseAdController {

    public interface AdCallback {
        void onRewardGranted();
        void onRewardFailed(String logAppId, int errorCode);
        void onAdClosed();
        void onAdCompleted();
    }

    protected Context context;
    protected AdCallback callback;

    public BaseAdController(Context context, AdCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public abstract void loadAd();
}
