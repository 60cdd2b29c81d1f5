// Stand-in for the Play Billing client: SkuDetailsParams (scrambled name j) and its builder a_2.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class j {
    List<String> skus = new ArrayList<>();

    public static class a_2 {
        private final j params = new j();

        public a_2 a(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public a_2 a(String type) {
            return this;
        }

        public j a() {
            return params;
        }
    }

    public static a_2 c() {
        return new a_2();
    }
}
