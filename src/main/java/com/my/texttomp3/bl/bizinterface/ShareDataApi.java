/*
 * Uploads the metadata of a produced audio piece to the backend and returns a share link.
 * uploadShareData builds the param block from its arguments, encrypts and POSTs it on a new
 * thread, and on status "0" joins the share URL prefix from RemoteConfig with the ID the server
 * returned. Other statuses and any exception reach onFailure with descinfo or the localized
 * network error text. The callback runs on the worker thread.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.remote.RemoteConfig;
import com.my.utils.CryptoUtils;
import com.my.utils.DateUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ShareDataApi extends BaseRequest {
    public interface ShareCallback {
        public void onSuccess(String url);
        public void onFailure(String msg);
    }
    /**
     * Used both to obtain the RemoteConfig instance and to read the error string.
     */
    Context mContext;

    public ShareDataApi(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * Takes the callback last, unlike the other request classes here. The URLs and text fields are
     * sent as given; the two int values are sent as decimal strings.
     */
    public void uploadShareData(final String audioUrl, final String lrcUrl, final String title, final String description, final int textLength,
                                final String voiceName, final String bgMusic, final String creator, final int totalTime, final ShareCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String urlString = String.format("%sapi.php?c=1015&v=%s&t=%s&a=%s", "http://biz.tts-service.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3");
                    URL url = new URL(urlString);
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("cmd", "ShareDataUpload");
                    requestJson.put("base", buildBaseParams());
                    JSONObject param = new JSONObject();
                    param.put("audiourl", audioUrl);
                    param.put("lrcurl", lrcUrl);
                    param.put("title", title);
                    param.put("creator", creator);
                    // %d turns totalTime into text, e.g. 185 becomes "185", so the server receives
                    // strings for both numeric fields.
                    param.put("totaltime", String.format("%d", totalTime));
                    param.put("description", description);
                    param.put("voicename", voiceName);
                    param.put("bgmusic", bgMusic);
                    param.put("textlength", String.format("%d", textLength));
                    requestJson.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");

                    String reqData = CryptoUtils.encrypt(requestJson.toString(), "1015");
                    logStart("ShareDataUpload");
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
                    String responseText = CryptoUtils.decrypt(result, "1015");
                    logEnd("ShareDataUpload");
                    JSONObject responseJson = new JSONObject(responseText);
                    String status = responseJson.getString("status");
                    if (status.equals("0")) {
                        // The link is the configured prefix plus "?id=" and the server's ID: with
                        // prefix P and ID "42" the caller gets "P?id=42". The key is upper-case
                        // "ID", unlike the lower-case keys elsewhere; a reply without it ends in
                        // the network error path.
                        callback.onSuccess(String.format(RemoteConfig.getInstance(mContext).getPrefixShareUrl() + "?id=%s", responseJson.getString("ID")));
                    } else {
                        callback.onFailure(responseJson.getString("descinfo"));
                    }

                } catch (Exception e) {
                    callback.onFailure(mContext.getString(R.string.network_error));
                    logError(e.getMessage(), "ShareDataUpload");
                }
            }
        })
                .start();
    }
}
