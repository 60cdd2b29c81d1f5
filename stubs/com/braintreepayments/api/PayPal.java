// Stand-in for Braintree's PayPal: the PayPal flow is always cancelled by the user (cancel listener, main thread).
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.models.PayPalRequest;

public class PayPal {
    public static final int REQUEST_CODE = 13591;

    /** requestOneTimePayment */
    public static void b(final BraintreeFragment fragment, PayPalRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (fragment.cancelListener != null) {
                    fragment.cancelListener.onCancel(REQUEST_CODE);
                }
            }
        });
    }
}
