/*
 * Fetches a set of server-side flags as string key/value pairs. fetchGrayControl runs on a new
 * thread, posts an encrypted request with an empty param block, and on status "0" hands every
 * reply field other than status and descinfo to onSuccess; otherwise onError receives descinfo, or
 * the application's network error text if anything throws. The callback runs on that worker
 * thread.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

import com.my.texttomp3.MyApplication;
import com.my.texttomp3.R;
import com.my.utils.CryptoUtils;
import com.my.utils.DateUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class GrayControlApi extends BaseRequest {
    public interface GrayControlCallback {
        public void onSuccess(HashMap<String, String> grayMap);
        public void onError(String descinfo);
    }
    private String signKey = "SIGN_KEY_PLACEHOLDER";
    Context mContext;

    public GrayControlApi(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Returns at once; the request carries no parameters, so the reply depends only on the base
     * block from buildBaseParams().
     */
    public void fetchGrayControl(final GrayControlCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String urlString = String.format("%sapi.php?c=1017&v=%s&t=%s&a=%s", "http://biz.tts-service.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3");
                    URL url = new URL(urlString);
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("cmd", "GrayControl");
                    requestJson.put("base", buildBaseParams());
                    JSONObject param = new JSONObject();
                    requestJson.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // 20 s to connect, half the limit used by the payment requests.
                    conn.setConnectTimeout(20000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");

                    String reqData = CryptoUtils.encrypt(requestJson.toString(), "1017");
                    logStart("GrayControl");
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    out.write(reqData.getBytes("utf8"));
                    out.flush();
                    out.close();

                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String inputLine;
                    String result = "";
                    while ((inputLine = reader.readLine()) != null) {
                        result += inputLine;
                    }
                    String responseText = CryptoUtils.decrypt(result, "1017");
                    logEnd("GrayControl");
                    JSONObject responseJson = new JSONObject(responseText);
                    String status = responseJson.getString("status");
                    // The flags are the top-level keys of the reply itself, not a nested object: a
                    // reply {"status":"0","descinfo":"ok","featureA":"1"} yields the map
                    // {featureA=1}. The map is empty if the reply holds only status and descinfo.
                    if (status.equals("0")) {
                        HashMap<String, String> grayMap = new HashMap<>();
                        Iterator<String> keys = responseJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = responseJson.getString(key);
                            // The empty branch skips the two envelope keys so they never appear as
                            // flags.
                            if (key.equals("status") || key.equals("descinfo")) {

                            } else {
                                grayMap.put(key, value);
                            }
                        }
                        callback.onSuccess(grayMap);
                    } else {
                        callback.onError(responseJson.getString("descinfo"));
                    }

                } catch (Exception e) {
                    // Takes the error text from the application instance, so this path does not
                    // depend on mContext.
                    callback.onError(MyApplication.getInstance().getString(R.string.network_error));
                    logError(e.getMessage(), "GrayControl");
                }
            }
        })
                .start();
    }
}
