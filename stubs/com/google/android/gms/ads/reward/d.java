// Stand-in for Google Mobile Ads: RewardedVideoAdListener (scrambled name d).
// a() loaded, b() opened, c() started, d() closed, e() left app, f() completed, a(int) failed, a(b_2) rewarded.
package com.google.android.gms.ads.reward;

public interface d {
    void a(int errorCode);

    void a();

    void b();

    void c();

    void d();

    void e();

    void f();

    void a(b_2 rewardItem);
}
