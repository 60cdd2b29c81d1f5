package com.my.texttomp3.bl.pay;

import a.a.a.a.e_2;

import android.content.Context;

import com.a.a.a.n;
import com.my.texttomp3.bl.bizinterface.PaypalApi;
import com.my.utils.log.DebugLog;

/**
 * Singleton. The context and listener are fixed by the first getInstance call, and arguments to
 * later calls are ignored.
 */
public class PaypalManager {
    private static final String TAG = "c";
    private static PaypalManager instance;
    private String clientToken;
    private Context context;
    private PaypalListener callback;

    public interface PaypalListener {
        void onTokenReceived(String token);

        void onPaymentNonce(String nonce);

        void onPaymentFailed(String error);
    }

    /**
     * Instances from this constructor have neither context nor listener.
     */
    public PaypalManager() {
    }

    private PaypalManager(Context context, PaypalListener callback) {
        this.context = context;
        this.callback = callback;
    }

    public static PaypalManager getInstance(Context context, PaypalListener callback) {
        PaypalManager paypalManager;
        synchronized (PaypalManager.class) {
            if (instance == null) {
                instance = new PaypalManager(context, callback);
            }
            paypalManager = instance;
        }
        return paypalManager;
    }

    public void fetchClientToken() {
        new com.a.a.a.a_2().a("https://api.example/tts/paypal/bt/bt-get-client-token.php", new n() {
            @Override
            public void a(int statusCode, e_2[] headers, String responseBody) {
                // The token is kept and passed to the listener. On failure it is only logged, and
                // the listener is not notified.
                clientToken = responseBody;
                callback.onTokenReceived(clientToken);
            }

            @Override
            public void a(int statusCode, e_2[] headers, String responseBody, Throwable error) {
                DebugLog.error(TAG, "Get token failure: " + responseBody);
            }

        });
    }

    public void createPayment(String productName, double amount) {
        new PaypalApi(context).createPaypalOrder(new PaypalApi.PaypalCallback() {
            @Override
            public void onSuccess(String response, String nonce) {
                // The listener receives the response string, and the second value is not
                // forwarded.
                callback.onPaymentNonce(response);
            }

            @Override
            public void onError(String error) {
                callback.onPaymentFailed(error);
            }
        }, amount, productName, "usd");
    }

    public void createPaymentWithNote(String productName, double amount, String note) {
        new PaypalApi(context).createPaypalSubOrder(new PaypalApi.PaypalCallback() {
            @Override
            public void onSuccess(String response, String nonce) {
                callback.onPaymentNonce(response);
            }

            @Override
            public void onError(String error) {
                callback.onPaymentFailed(error);
            }
        }, amount, productName, "usd", note);
    }
}
