// Stand-in for Braintree's PaymentMethodNonce; e() = the nonce string.
package com.braintreepayments.api.models;

public abstract class PaymentMethodNonce {
    public abstract String e();
}
