// Stand-in for Braintree's BraintreeFragment: holds the cancel listener; nothing is ever paid (see PayPal).
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;

public class BraintreeFragment {
    BraintreeCancelListener cancelListener;

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        return new BraintreeFragment();
    }

    public void a(BraintreeCancelListener listener) {
        cancelListener = listener;
    }

    /**
     * Unlike Braintree, which calls a registered error listener on failures, this stub drops the
     * listener.
     */
    public void a(BraintreeErrorListener listener) {
    }

    public void a(PaymentMethodNonceCreatedListener listener) {
    }
}
