// Stand-in for Google Mobile Ads: AdListener (scrambled name a_2); a() = loaded, c() = closed.
package com.google.android.gms.ads;

public abstract class a_2 {
    public void a() {
    }

    public void c() {
    }
}
