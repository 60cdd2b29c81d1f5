// Stand-in for the Play Billing client: SkuDetails (scrambled name i).
package com.android.billingclient.api;

public class i {
    final String sku;

    i(String sku) {
        this.sku = sku;
    }
}
