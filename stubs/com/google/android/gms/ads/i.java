// Stand-in for Google Mobile Ads: MobileAds (scrambled name i), hands out the rewarded video ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.c;

public class i {
    public static c a(Context context) {
        return new c();
    }
}
