// Stand-in for the Play Billing client: Purchase (scrambled name g); only made when a test set b_2.testPaid.
package com.android.billingclient.api;

public class g {
    private final String sku;

    g(String sku) {
        this.sku = sku;
    }

    /** original JSON (receipt) */
    public String a() {
        return "{\"productId\":\"" + sku + "\"}";
    }

    public String b() {
        return sku;
    }

    /** purchase token */
    public String c() {
        return "token-" + sku;
    }

    /** signature */
    public String e() {
        return "signature";
    }
}
