// Stand-in for the Play Billing client: PurchasesUpdatedListener (scrambled name h).
package com.android.billingclient.api;

import java.util.List;

public interface h {
    void a(int responseCode, List<g> purchases);
}
