/*
 * Fetches a client token over HTTP with AsyncHttpClient and creates orders through PaypalApi,
 * using createPaypalOrder or createPaypalSubOrder. Every result is passed on to the stored
 * PaypalCallback. getInstance replaces the context and callback on each call, so a request still
 * in flight reports to whichever caller last called getInstance. All order amounts are sent with
 * the currency "usd".
 */
package com.my.texttomp3.bl.pay;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.my.texttomp3.AppConfig;
import com.my.texttomp3.bl.bizinterface.PaypalApi;
import com.my.utils.log.DebugLog;

import cz.msebera.android.httpclient.Header;

/**
 * Singleton. Each getInstance call sets the context and listener of the screen that pays.
 */
public class PaypalManager {
    private static final String TAG = "c";
    private static PaypalManager instance;
    private String clientToken;
    private Context context;
    private PaypalCallback callback;

    public interface PaypalCallback {
        void onClientTokenReceived(String token);

        void onPayError(String error);

        void onPaySuccess(String response);
    }

    /**
     * Builds an object separate from the shared instance, with context and callback left null;
     * getInstance never uses this constructor.
     */
    public PaypalManager() {
    }

    private PaypalManager(Context context, PaypalCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static PaypalManager getInstance(Context context, PaypalCallback callback) {
        PaypalManager paypalManager;
        synchronized (PaypalManager.class) {
            if (instance == null) {
                instance = new PaypalManager(context, callback);
            }
            instance.context = context;
            instance.callback = callback;
            paypalManager = instance;
        }
        return paypalManager;
    }

    public void fetchClientToken() {
        // A null endpoint falls back to a fixed host. Otherwise the path is joined directly to the
        // endpoint, which must therefore end with a slash.
        String endpoint = AppConfig.getInstance().endpoint;
        new AsyncHttpClient().get(endpoint != null ? endpoint + "tts/paypal/bt/bt-get-client-token.php" : "https://api.example/tts/paypal/bt/bt-get-client-token.php", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                // The token is kept and passed to the listener. On failure it is logged and
                // reported as a payment error, so the screen closes its dialog.
                clientToken = responseBody;
                callback.onClientTokenReceived(clientToken);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                DebugLog.error(TAG, "Get token failure: " + responseBody);
                callback.onPayError(String.valueOf(error));
            }

        });
    }

    public void createPayment(String productName, double amount) {
        // The amount is passed as given. The nonce given to onSuccess is dropped, so only the
        // response text reaches the listener.
        new PaypalApi(context).createPaypalOrder(new PaypalApi.PaypalCallback() {
            @Override
            public void onSuccess(String response, String nonce) {
                callback.onPaySuccess(response);
            }

            @Override
            public void onError(String error) {
                callback.onPayError(error);
            }
        }, amount, productName, "usd");
    }

    public void createPaymentWithNote(String productName, double amount, String note) {
        // Works like createPayment but goes through createPaypalSubOrder, with note passed as an
        // extra last argument.
        new PaypalApi(context).createPaypalSubOrder(new PaypalApi.PaypalCallback() {
            @Override
            public void onSuccess(String response, String nonce) {
                callback.onPaySuccess(response);
            }

            @Override
            public void onError(String error) {
                callback.onPayError(error);
            }
        }, amount, productName, "usd", note);
    }
}
