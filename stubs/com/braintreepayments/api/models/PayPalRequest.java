// Stand-in for Braintree's PayPalRequest (amount; a() = currency code, b() = intent).
package com.braintreepayments.api.models;

public class PayPalRequest {
    public PayPalRequest(String amount) {
    }

    public PayPalRequest a(String currencyCode) {
        return this;
    }

    public PayPalRequest b(String intent) {
        return this;
    }
}
