// Stand-in for the Play Billing client: BillingFlowParams (scrambled name e).
package com.android.billingclient.api;

public class e {
    i sku;

    public static class Builder {
        private final e params = new e();

        public Builder a(i sku) {
            params.sku = sku;
            return this;
        }

        public e a() {
            return params;
        }
    }

    public static Builder i() {
        return new Builder();
    }
}
