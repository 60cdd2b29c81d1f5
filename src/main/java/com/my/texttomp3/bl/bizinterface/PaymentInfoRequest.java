/*
 * Reads the account's payment state from a background thread: getPaymentInfo sends a
 * "GetPaymentInfo" command with the inherited base block and an empty param object, encrypted with
 * the code also used as the URL's c parameter. When the decrypted reply's status is "0", five
 * string fields go to onSuccess in a fixed order; other statuses pass descinfo to onFailure. Any
 * exception, including a missing reply field, ends with the localized network error string.
 * Nothing is logged, and callbacks run on the worker thread.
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

public class PaymentInfoRequest extends BaseRequest {
    /**
     * Holds the context used to resolve the network error text on failure.
     */
    public PaymentInfoRequest(Context context) {
        this.context = context;
    }

    public interface PaymentInfoCallback {
        /**
         * Arguments arrive as raw strings in reply order: deladsnew, coins, coinsupdateindex,
         * vipendtime, vipStatus; parsing them is left to the implementer.
         */
        void onSuccess(String delAdsNew, String coins, String coinsUpdateIndex, String vipEndTime, String vipStatus);

        void onFailure(String str);
    }

    /**
     * Returns immediately; the result arrives later through the callback on the worker thread.
     */
    public void getPaymentInfo(PaymentInfoCallback paymentInfoCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(String.format("%sapi.php?c=1042&v=%s&t=%s&a=%s", new Object[]{"http://biz.speechapp.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3"}));
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("cmd", "GetPaymentInfo");
                    jSONObject.put("base", buildBaseParams());
                    // An empty param object is still included in the command.
                    jSONObject.put("param", new JSONObject());
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // 20-second limit on establishing the connection.
                    httpURLConnection.setConnectTimeout(20000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    // The key "1042" equals the URL command code and is reused when decrypting the
                    // reply.
                    String encrypted = CryptoUtils.encrypt(jSONObject.toString(), "1042");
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
                        // Joined without line breaks, since readLine removes them.
                        response = response + line;
                    }
                    // Decryption and parsing happen in one step, so a decrypt failure and a JSON
                    // failure both reach the same catch.
                    JSONObject result = new JSONObject(CryptoUtils.decrypt(response, "1042"));
                    if (result.getString("status").equals("0")) {
                        // Key lookup is case-sensitive, so all five keys must appear exactly as
                        // written or getString throws and the network error is reported.
                        paymentInfoCallback.onSuccess(result.getString("deladsnew"), result.getString("coins"), result.getString("coinsupdateindex"), result.getString("vipendtime"), result.getString("vipStatus"));
                        return;
                    }
                    paymentInfoCallback.onFailure(result.getString("descinfo"));
                } catch (Exception e) {
                    paymentInfoCallback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
