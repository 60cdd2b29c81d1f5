/*
 * Reports Google Play one-time purchases and subscriptions to the backend service. Each public
 * method starts its own thread, builds a JSON body with a "cmd" name, the shared "base" block from
 * buildBaseParams() and a "param" block of purchase data, encrypts it with the command code that
 * also appears as c= in the URL, POSTs it, then decrypts and parses the reply. A "status" of "0"
 * calls onSuccess with the server's descinfo; any other status calls onFailure with it, and any
 * exception becomes onFailure with the localized network error text. Callbacks run on that worker
 * thread, so UI work must be posted by the caller.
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

public class GooglePayApi extends BaseRequest {
    /**
     * Both methods receive a readable message: either the server's descinfo or the network error
     * string when the request could not complete.
     */
    public interface OrderCallback {
        public void onSuccess(String descinfo);
        public void onFailure(String descinfo);
    }

    public GooglePayApi(Context c) {
        super();
        // Sets the context field inherited from BaseRequest; the worker thread reads it for string
        // resources, so it has to be set before a request starts.
        this.context = c;
    }

    /**
     * Returns immediately and the result only arrives through callback. fee is sent as text;
     * coins, receipt, signature and token pass through unchanged, and a localized description is
     * added from resources.
     */
    public void requestGooglePayOrder(final OrderCallback callback, final double fee, final String coins, final String receipt, final String signature, final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The t= value is a fresh timestamp on each call, so the URL differs per
                    // request; c=1029 matches the code passed to encrypt and decrypt below.
                    String urlString = String.format("%sapi.php?c=1029&v=%s&t=%s&a=%s",
                            "http://biz.tts-service.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3");
                    URL url = new URL(urlString);
                    JSONObject j = new JSONObject();
                    j.put("cmd", "GooglePayOrder");
                    j.put("base", buildBaseParams());
                    JSONObject s = new JSONObject();
                    // Locale.US keeps a dot as the decimal separator whatever the device language,
                    // and %f always gives six decimals, so 4.99 becomes "4.990000".
                    s.put("fee", String.format(java.util.Locale.US, "%f", fee));
                    s.put("coins", coins);
                    s.put("receipt", receipt);
                    s.put("signature", signature);
                    s.put("token", token);
                    s.put("descinfo", context.getString(R.string.recharge_by_google));
                    j.put("param", s);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Limits only the time to establish the connection, 40 s here; no read timeout
                    // is set.
                    conn.setConnectTimeout(40000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");

                    // The body is encrypted before sending and the reply decrypted afterwards,
                    // both with the same command code; changing one side without the other makes
                    // every reply fail to parse.
                    String reqData = CryptoUtils.encrypt(j.toString(), "1029");
                    logStart("GooglePayOrder");
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    out.write(reqData.getBytes("utf8"));
                    out.flush();
                    out.close();

                    // getInputStream throws for HTTP error statuses, which lands in the catch
                    // block and reports the network error.
                    InputStream is = conn.getInputStream();
                    BufferedReader inputStream = new BufferedReader(new InputStreamReader(is));
                    String inputLine;
                    String result = "";
                    // readLine drops line breaks, so a reply spread over several lines is joined
                    // into one string before decryption.
                    while ((inputLine = inputStream.readLine()) != null) {
                        result += inputLine;
                    }
                    String responseText = CryptoUtils.decrypt(result, "1029");
                    logEnd("GooglePayOrder");
                    JSONObject responseJson = new JSONObject(responseText);
                    String status = responseJson.getString("status");
                    // Only the exact string "0" counts as success; a reply missing status or
                    // descinfo makes getString throw and is reported as a network error.
                    if (status.equals("0")) {
                        callback.onSuccess(responseJson.getString("descinfo"));
                    } else {
                        callback.onFailure(responseJson.getString("descinfo"));
                    }

                } catch (Exception e) {
                    callback.onFailure(context.getString(R.string.network_error));
                    logError(e.getMessage(), "GooglePayOrder");
                }
            }
        }).start();
    }

    /**
     * Same flow as requestGooglePayOrder under command 1044, but sends packageName, productId and
     * month instead of coins, and adds no description text.
     */
    public void requestGoogleSubscribeOrder(final OrderCallback callback, final double fee, final String packageName, final String productId, final String receipt, final String signature, final String token, final String month) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String urlString = String.format("%sapi.php?c=1044&v=%s&t=%s&a=%s",
                            "http://biz.tts-service.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3");
                    URL url = new URL(urlString);
                    JSONObject j = new JSONObject();
                    j.put("cmd", "GoogleSubscribeOrder");
                    j.put("base", buildBaseParams());
                    JSONObject s = new JSONObject();
                    s.put("fee", String.format(java.util.Locale.US, "%f", fee));
                    s.put("packageName", packageName);
                    s.put("productId", productId);
                    s.put("receipt", receipt);
                    s.put("signature", signature);
                    s.put("token", token);
                    s.put("month", month);
                    j.put("param", s);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(40000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");

                    String reqData = CryptoUtils.encrypt(j.toString(), "1044");
                    logStart("GooglePayOrder");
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
                    String responseText = CryptoUtils.decrypt(result, "1044");
                    logEnd("GooglePayOrder");
                    JSONObject responseJson = new JSONObject(responseText);
                    String status = responseJson.getString("status");
                    if (status.equals("0")) {
                        callback.onSuccess(responseJson.getString("descinfo"));
                    } else {
                        callback.onFailure(responseJson.getString("descinfo"));
                    }

                } catch (Exception e) {
                    callback.onFailure(context.getString(R.string.network_error));
                    logError(e.getMessage(), "GooglePayOrder");
                }
            }
        }).start();
    }
}
