// Stand-in for Google Mobile Ads: InterstitialAd. An ad loads, shows nothing and closes.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setImmersiveMode(boolean immersive) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Reports loaded on the main thread. */
    public void loadAd(AdRequest request) {
        main.post(new Runnable() {
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows nothing and closes. */
    public void show() {
        // Unlike Google Mobile Ads, which displays a full-screen ad, this stub shows nothing and
        // only posts onAdClosed.
        loaded = false;
        main.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }
}
