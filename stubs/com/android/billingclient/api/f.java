// Stand-in for the Play Billing client: ConsumeResponseListener (scrambled name f).
package com.android.billingclient.api;

public interface f {
    void a(int responseCode, String purchaseToken);
}
