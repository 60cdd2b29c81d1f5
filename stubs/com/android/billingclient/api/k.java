// Stand-in for the Play Billing client: SkuDetailsResponseListener (scrambled name k).
package com.android.billingclient.api;

import java.util.List;

public interface k {
    void a(int responseCode, List list);
}
