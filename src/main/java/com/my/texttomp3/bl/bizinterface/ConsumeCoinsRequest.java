/*
 * Spends coins on the server from a background thread: consumeCoins builds a JSON command from the
 * inherited base block plus the amount, description and type, encrypts it with the same code that
 * appears as the c parameter of the URL, POSTs it, then decrypts and parses the reply. A status of
 * "0" passes the server's coins value to ConsumeCoinsCallback.onSuccess, any other status passes
 * its descinfo to onFailure, and any exception passes the localized network error string.
 * Callbacks run on the worker thread.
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

public class ConsumeCoinsRequest extends BaseRequest {
    /**
     * Stores the context that the worker uses to look up the network error string when the request
     * throws.
     */
    public ConsumeCoinsRequest(Context context) {
        this.context = context;
    }

    /**
     * Both methods are called on the request's worker thread, so an implementation that updates UI
     * has to switch threads itself.
     */
    public interface ConsumeCoinsCallback {
        void onSuccess(String str);

        void onFailure(String str);
    }

    /**
     * Returns at once after starting the thread; the three values are sent as strings exactly as
     * given, with no formatting or range check here.
     */
    public void consumeCoins(ConsumeCoinsCallback consumeCoinsCallback, final String consumeCoins, final String descInfo, final String consumeType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The query carries the command code, a fixed API version, the current
                    // timestamp from DateUtils and the app identifier.
                    URL url = new URL(String.format("%sapi.php?c=1043&v=%s&t=%s&a=%s", new Object[]{"http://biz.speechapp.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3"}));
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("cmd", "ConsumeCoins");
                    jSONObject.put("base", buildBaseParams());
                    JSONObject param = new JSONObject();
                    param.put("consumecoins", consumeCoins);
                    param.put("descinfo", descInfo);
                    param.put("consumetype", consumeType);
                    jSONObject.put("param", param);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Bounds only the connect phase, at 20 seconds; a connect timeout throws and
                    // so ends in the network error message.
                    httpURLConnection.setConnectTimeout(20000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    // The request is encrypted and the reply decrypted with "1043", the same code
                    // as in the URL, so all three must change together.
                    String encrypted = CryptoUtils.encrypt(jSONObject.toString(), "1043");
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
                        // readLine drops line terminators, so a reply spread over several lines is
                        // joined without newlines before decryption.
                        response = response + line;
                    }
                    response = CryptoUtils.decrypt(response, "1043");
                    jSONObject = new JSONObject(response);
                    // A missing status or coins key throws JSONException, which lands in the catch
                    // and reports the network error instead of the server text.
                    if (jSONObject.getString("status").equals("0")) {
                        consumeCoinsCallback.onSuccess(jSONObject.getString("coins"));
                        return;
                    }
                    consumeCoinsCallback.onFailure(jSONObject.getString("descinfo"));
                } catch (Exception e) {
                    // One handler covers URL, I/O, encryption and JSON failures alike, so the
                    // caller cannot tell them apart.
                    consumeCoinsCallback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
