/*
 * Fetches the purchasable product list from a background thread: queryProductInfo sends a
 * "queryProductInfo" command with the inherited base block and an empty param object, encrypted
 * with the code also used as the URL's c parameter. When the decrypted reply's status is "0", its
 * "product" array is converted to ChargeInfo objects and passed to onSuccess as a list; other
 * statuses pass descinfo to onFailure. Any exception ends with the localized network error string
 * taken from callerContext. Callbacks run on the worker thread.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.ChargeInfo;
import com.my.utils.CryptoUtils;
import com.my.utils.DateUtils;
import com.my.utils.JsonUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ProductInfoQuery extends BaseRequest {
    /**
     * The context for error strings; the constructor stores the caller's context here and nowhere
     * else.
     */
    Context callerContext;

    /**
     * Only callerContext is assigned, so the catch block reads from this field.
     */
    public ProductInfoQuery(Context context) {
        this.callerContext = context;
    }

    /**
     * onSuccess gets the parsed product entries; onFailure gets server text or the network error
     * string.
     */
    public interface ProductInfoCallback {
        void onSuccess(List<ChargeInfo> list);

        void onFailure(String error);
    }

    /**
     * Starts a new thread per call and returns at once.
     */
    public void queryProductInfo(ProductInfoCallback productInfoCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(String.format("%sapi.php?c=1041&v=%s&t=%s&a=%s", "http://biz.speechapp.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3"));
                    JSONObject json = new JSONObject();
                    json.put("cmd", "queryProductInfo");
                    json.put("base", buildBaseParams());
                    // The param object is sent empty.
                    json.put("param", new JSONObject());
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // 20-second connect limit; a timeout reaches the catch.
                    httpURLConnection.setConnectTimeout(20000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    // "1041" is the URL command code and the key for both directions of this
                    // exchange.
                    String encrypted = CryptoUtils.encrypt(json.toString(), "1041");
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
                        // readLine strips line endings before the pieces are joined.
                        response = response + line;
                    }
                    JSONObject result = new JSONObject(CryptoUtils.decrypt(response, "1041"));
                    if (result.getString("status").equals("0")) {
                        // Arrays.asList wraps the parsed array as a fixed-size list, so callers
                        // cannot add or remove entries; a missing "product" key throws into the
                        // catch.
                        List list = Arrays.asList(JsonUtils.parseArray(result.getJSONArray("product"), ChargeInfo.class));
                        productInfoCallback.onSuccess(list);
                        return;
                    }
                    productInfoCallback.onFailure(result.getString("descinfo"));
                } catch (Exception e) {
                    // Uses callerContext, the context this class stores, to build the failure
                    // message.
                    productInfoCallback.onFailure(callerContext.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
