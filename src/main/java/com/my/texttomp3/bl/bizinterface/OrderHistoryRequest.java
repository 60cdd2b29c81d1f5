/*
 * Fetches the user's order history from a background thread: getOrderHistory sends a
 * "GetOrderHistory" command carrying only the inherited base block, encrypted with the code also
 * used as the URL's c parameter. The decrypted reply is mapped with Gson into a HistoryOrder; when
 * its status is "0" the whole object goes to onSuccess, otherwise its descinfo goes to onFailure.
 * Any exception is written to DebugLog and logError before onFailure receives the localized
 * network error string. Callbacks run on the worker thread.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.HistoryOrder;
import com.my.utils.CryptoUtils;
import com.my.utils.DateUtils;
import com.my.utils.log.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class OrderHistoryRequest extends BaseRequest {
    /**
     * Stores the context used for the network error string when the worker catches an exception.
     */
    public OrderHistoryRequest(Context context) {
        this.context = context;
    }

    /**
     * onSuccess receives the full parsed reply, status and descinfo included, not just the order
     * list.
     */
    public interface OrderHistoryCallback {
        void onSuccess(HistoryOrder historyOrder);

        void onFailure(String error);
    }

    /**
     * Each call starts its own thread, so overlapping calls may complete and call back in any
     * order.
     */
    public void getOrderHistory(OrderHistoryCallback orderHistoryCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(String.format("%sapi.php?c=1026&v=%s&t=%s&a=%s", "http://biz.speechapp.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3"));
                    JSONObject json = new JSONObject();
                    json.put("cmd", "GetOrderHistory");
                    // No param object is sent; the base block identifies whose history is
                    // requested.
                    json.put("base", buildBaseParams());
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // 40-second limit on connecting; reading has no limit set here.
                    httpURLConnection.setConnectTimeout(40000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    // "1026" is both the URL command code and the encryption key for this command.
                    String encrypted = CryptoUtils.encrypt(json.toString(), "1026");
                    logStart("GetOrderHistory");
                    DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                    dataOutputStream.write(encrypted.getBytes("utf8"));
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String response = "";
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        // Line terminators are dropped while joining, so decryption sees a single
                        // line.
                        response = response + line;
                    }
                    response = CryptoUtils.decrypt(response, "1026");
                    logEnd("GetOrderHistory");
                    // Gson maps the decrypted string directly; a null status from a reply without
                    // that key throws NullPointerException into the catch.
                    HistoryOrder historyOrder = new com.google.gson.Gson().fromJson(response, HistoryOrder.class);
                    if (historyOrder.getStatus().equals("0")) {
                        orderHistoryCallback.onSuccess(historyOrder);
                        return;
                    }
                    // The server's descinfo is passed as is and may be null if the reply lacks it.
                    orderHistoryCallback.onFailure(historyOrder.getDescinfo());
                } catch (Exception e) {
                    DebugLog.error(TAG, "err: " + e.getMessage());
                    logError(e.getMessage(), "GetOrderHistory");
                    // Logging happens before the callback, so failures are recorded even if
                    // onFailure throws.
                    orderHistoryCallback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
