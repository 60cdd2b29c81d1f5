// Stand-in for Google Mobile Ads: InterstitialAd (scrambled name h). An ad loads, shows nothing and closes.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h {
    private final Handler main = new Handler(Looper.getMainLooper());
    private a_2 listener;
    private boolean loaded;

    public h(Context context) {
    }

    /** setAdUnitId */
    public void a(String adUnitId) {
    }

    /** setImmersiveMode */
    public void b(boolean immersive) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** loadAd: reports loaded on the main thread. */
    public void a(c_2 request) {
        main.post(new Runnable() {
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.a();
                }
            }
        });
    }

    /** isLoaded */
    public boolean a() {
        return loaded;
    }

    /** show: shows nothing and closes. */
    public void b() {
        loaded = false;
        main.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.c();
                }
            }
        });
    }
}
