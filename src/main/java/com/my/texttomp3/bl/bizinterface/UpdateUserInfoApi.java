/*
 * Pushes the locally stored user profile to the backend. updateUserInfo takes no profile
 * arguments: on a new thread it reads name, sex, qq, telephone, weixin, email and photo from
 * UserInfo, sends them in an encrypted POST under command 1005 and reports the server's descinfo
 * through onSuccess for status "0" or onFailure otherwise. Callers must change the UserInfo fields
 * first, since nothing else feeds the request, and nothing is written back to UserInfo. Exceptions
 * become onFailure with the localized network error text; the callback runs on the worker thread.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.database.UserInfo;
import com.my.utils.CryptoUtils;
import com.my.utils.DateUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateUserInfoApi extends BaseRequest {
    public interface UpdateCallback {
        void onSuccess(String descinfo);
        void onFailure(String descinfo);
    }

    public UpdateUserInfoApi(Context context) {
        super();
        this.context = context;
    }

    /**
     * Returns immediately; the profile is read when the thread runs, not when this method is
     * called, so edits made in between are included.
     */
    public void updateUserInfo (final UpdateCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlString = String.format("%sapi.php?c=1005&v=%s&t=%s&a=%s", "http://biz.tts-service.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3");
                    URL url = new URL(urlString);
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("cmd", "UpdateUserInfo");
                    requestJson.put("base", buildBaseParams());
                    JSONObject param = new JSONObject();

                    param.put("name", UserInfo.getInstance(context).name);
                    // sex goes in with its stored type rather than as a string, unlike the login
                    // request, which sends it as text.
                    param.put("sex", UserInfo.getInstance(context).sex);
                    param.put("qq", UserInfo.getInstance(context).qq);
                    param.put("telephone",UserInfo.getInstance(context).telephone );
                    param.put("weixin",UserInfo.getInstance(context).weixin );
                    param.put("email", UserInfo.getInstance(context).email);
                    param.put("photo", UserInfo.getInstance(context).photo);

                    requestJson.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");

                    // The same command code encrypts the request and decrypts the reply; they must
                    // stay in step.
                    String reqData = CryptoUtils.encrypt(requestJson.toString(), "1005");
                    logStart("UpdateUserInfo");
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
                    String responseText = CryptoUtils.decrypt(result, "1005");
                    logEnd("UpdateUserInfo");
                    JSONObject responseJson = new JSONObject(responseText);
                    String status = responseJson.getString("status");
                    // descinfo is the only reply data used; no profile fields are read back.
                    if (status.equals("0")) {
                        callback.onSuccess(responseJson.getString("descinfo"));
                    } else {
                        callback.onFailure(responseJson.getString("descinfo"));
                    }
                } catch (Exception e) {
                    callback.onFailure(context.getString(R.string.network_error));
                    logError(e.getMessage(), "UpdateUserInfo");
                }
            }
        })
        .start();
    }
}
