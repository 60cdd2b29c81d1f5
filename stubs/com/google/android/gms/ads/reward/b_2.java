// Stand-in for Google Mobile Ads: RewardItem (scrambled name b_2).
package com.google.android.gms.ads.reward;

public class b_2 {
}
