// Stand-in for Google Mobile Ads: RewardedVideoAd (scrambled name c). A video loads; shown, it reports
// itself watched and rewarded, then closes.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.c_2;

public class c {
    private final Handler main = new Handler(Looper.getMainLooper());
    private d listener;
    private boolean loaded;

    public void a(d listener) {
        this.listener = listener;
    }

    /** isLoaded */
    public boolean a() {
        return loaded;
    }

    /** loadAd */
    public void a(String adUnitId, c_2 request) {
        main.post(new Runnable() {
            public void run() {
                loaded = true;
                listener.a();
            }
        });
    }

    /** show */
    public void b() {
        loaded = false;
        main.post(new Runnable() {
            public void run() {
                listener.b();
                listener.c();
                listener.f();
                listener.a(new b_2());
                listener.d();
            }
        });
    }
}
