// Stand-in for Braintree's PayPalAccountNonce.
package com.braintreepayments.api.models;

public abstract class PayPalAccountNonce extends PaymentMethodNonce {
}
