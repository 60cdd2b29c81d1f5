// Stand-in for the Play Billing client: Purchase (scrambled name g); the stand-in makes none, only test code does.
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
