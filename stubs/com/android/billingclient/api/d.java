// Stand-in for the Play Billing client: BillingClientStateListener (scrambled name d).
package com.android.billingclient.api;

public interface d {
    void a();

    void a(int responseCode);
}
