// Stand-in for the Play Billing client (BillingClient, scrambled name b_2): answers unpaid (user cancelled).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private final Handler main = new Handler(Looper.getMainLooper());
    private h listener;

    public static class Builder {
        private final b_2 client = new b_2();

        public Builder a(h listener) {
            client.listener = listener;
            return this;
        }

        public b_2 a() {
            return client;
        }
    }

    public static Builder a(Context context) {
        return new Builder();
    }

    /** startConnection: the connection is set up (code 0). */
    public void a(final d stateListener) {
        main.post(new Runnable() {
            public void run() {
                stateListener.a(0);
            }
        });
    }

    /** querySkuDetailsAsync: each asked sku is known. */
    public void a(final j params, final k responseListener) {
        main.post(new Runnable() {
            public void run() {
                List<i> list = new ArrayList<>();
                for (String sku : params.skus) {
                    list.add(new i(sku));
                }
                responseListener.a(0, list);
            }
        });
    }

    /** launchBillingFlow: the user cancels (code 1). */
    public int a(Activity activity, e params) {
        main.post(new Runnable() {
            public void run() {
                // Unlike Play Billing, which shows the purchase screen and reports the user's
                // choice, this stub always reports response code 1 (user cancelled) with no
                // purchases.
                listener.a(1, null);
            }
        });
        return 0;
    }

    /** consumeAsync. */
    public void a(final String token, final f consumeListener) {
        main.post(new Runnable() {
            public void run() {
                consumeListener.a(0, token);
            }
        });
    }
}
