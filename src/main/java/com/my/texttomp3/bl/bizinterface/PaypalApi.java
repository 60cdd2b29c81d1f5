/*
 * Registers PayPal payments and PayPal subscriptions with the backend. Both methods spawn a thread
 * that builds a JSON request (command name, base block from buildBaseParams(), and a param block
 * with fee, payment nonce, currency and a localized description), encrypts it with the command
 * code, POSTs it and decrypts the reply. Status "0" passes descinfo and the server's tradeno to
 * onSuccess; any other status passes descinfo to onError, and any exception yields the localized
 * network error. Callbacks run on the worker thread.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.utils.CryptoUtils;
import com.my.utils.DateUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PaypalApi extends BaseRequest {
    /**
     * On success the caller gets both the server message and the trade number the backend
     * assigned; onError only gets a message.
     */
    public interface PaypalCallback {
        void onSuccess(String descinfo, String tradeNo);
        void onError(String msg);
    }

    public PaypalApi(Context c) {
        super();
        // Sets the inherited context field, which the worker thread uses for both the description
        // and the error string.
        this.context = c;
    }

    /**
     * Returns immediately. nonce and currency are forwarded as given; fee is turned into a
     * six-decimal US-format string, so 10 becomes "10.000000".
     */
    public void createPaypalOrder(final PaypalCallback callback, final double fee, final String nonce, final String currency) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String urlString = String.format("%sapi.php?c=1023&v=%s&t=%s&a=%s", "http://biz.tts-service.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3");
                    URL url = new URL(urlString);
                    JSONObject j = new JSONObject();
                    j.put("cmd", "PaypalOrder");
                    j.put("base", buildBaseParams());
                    JSONObject s = new JSONObject();
                    s.put("fee", String.format(java.util.Locale.US, "%f", fee));
                    s.put("nonce", nonce);
                    s.put("currency", currency);
                    // The description is resolved on the worker thread from the current context,
                    // so its language follows the device setting when the thread runs.
                    s.put("descinfo", context.getString(R.string.recharge_by_paypal));
                    j.put("param", s);


                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Connect timeout only, 40 s; reading the reply has no explicit limit.
                    conn.setConnectTimeout(40000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");

                    // Command code 1023 is both the URL's c= value and the encryption argument;
                    // decrypt below must use the same one.
                    String reqData = CryptoUtils.encrypt(j.toString(), "1023");
                    logStart("PaypalOrder");
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    out.write(reqData.getBytes("utf8"));
                    out.flush();
                    out.close();

                    InputStream is = conn.getInputStream();
                    BufferedReader inputStream = new BufferedReader(new InputStreamReader(is));
                    String inputLine;
                    String result = "";
                    while ((inputLine = inputStream.readLine()) != null) {
                        result += inputLine;
                    }
                    String responseText = CryptoUtils.decrypt(result, "1023");
                    logEnd("PaypalOrder");
                    JSONObject responseJson = new JSONObject(responseText);
                    String status = responseJson.getString("status");
                    // A success reply without a tradeno key makes getString throw, and the caller
                    // then sees the network error instead of success.
                    if (status.equals("0")) {
                        callback.onSuccess(responseJson.getString("descinfo"), responseJson.getString("tradeno"));
                    } else {
                        callback.onError(responseJson.getString("descinfo"));
                    }

                } catch (Exception e) {
                    callback.onError(context.getString(R.string.network_error));
                    logError(e.getMessage(), "PaypalOrder");
                }
            }
        })
                .start();
    }

    /**
     * Same flow as createPaypalOrder under command 1045, adding month to the param block; the
     * reply is read the same way, tradeno included.
     */
    public void createPaypalSubOrder(final PaypalCallback callback, final double fee, final String nonce, final String currency, final String month) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String urlString = String.format("%sapi.php?c=1045&v=%s&t=%s&a=%s", "http://biz.tts-service.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3");
                    URL url = new URL(urlString);
                    JSONObject j = new JSONObject();
                    j.put("cmd", "PaypalSubOrder");
                    j.put("base", buildBaseParams());
                    JSONObject s = new JSONObject();
                    s.put("fee", String.format(java.util.Locale.US, "%f", fee));
                    s.put("nonce", nonce);
                    s.put("currency", currency);
                    s.put("month", month);
                    s.put("descinfo", context.getString(R.string.recharge_by_paypal));
                    j.put("param", s);


                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(40000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");

                    String reqData = CryptoUtils.encrypt(j.toString(), "1045");
                    logStart("PaypalSubOrder");
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    out.write(reqData.getBytes("utf8"));
                    out.flush();
                    out.close();

                    InputStream is = conn.getInputStream();
                    BufferedReader inputStream = new BufferedReader(new InputStreamReader(is));
                    String inputLine;
                    String result = "";
                    while ((inputLine = inputStream.readLine()) != null) {
                        result += inputLine;
                    }
                    String responseText = CryptoUtils.decrypt(result, "1045");
                    logEnd("PaypalSubOrder");
                    JSONObject responseJson = new JSONObject(responseText);
                    String status = responseJson.getString("status");
                    if (status.equals("0")) {
                        callback.onSuccess(responseJson.getString("descinfo"), responseJson.getString("tradeno"));
                    } else {
                        callback.onError(responseJson.getString("descinfo"));
                    }

                } catch (Exception e) {
                    callback.onError(context.getString(R.string.network_error));
                    logError(e.getMessage(), "PaypalOrder");
                }
            }
        }).start();
    }
}
