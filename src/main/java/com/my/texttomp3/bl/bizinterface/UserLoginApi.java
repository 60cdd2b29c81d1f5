/*
 * Logs an account in against the biz server. login sends the credentials under code 1001, and
 * subclasses reuse request with their own code and command. Each call runs on a new thread: it
 * posts an encrypted JSON body, decrypts the reply and, when status is "0", copies the profile
 * into the shared UserInfo and saves it. Listener calls come on that worker thread, not the main
 * thread.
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

/** Email login (1001 UserLogin): on success the account's userid, sid and profile go into UserInfo. */
public class UserLoginApi extends BaseRequest {
    public interface LoginListener {
        void onSuccess(String msg);
        void onFailure(String msg);
    }

    public UserLoginApi(Context context) {
        super();
        this.context = context;
    }

    public void login(LoginListener listener, String authType, String authName, String authPassword) {
        request(listener, "1001", "UserLogin", authType, authName, authPassword);
    }

    /** Sends the credentials under the given code and cmd; on status "0" the account goes into UserInfo. */
    void request(final LoginListener listener, final String code, final String cmd, final String authType, final String authName, final String authPassword) {
        // Each call gets its own thread, so the network work never blocks the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The query string carries the code, a fixed version of 2.2, the current
                    // timestamp and the app id.
                    String urlString = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s", "http://biz.tts-service.example/tts/", code, "2.2", DateUtils.getTimeStamp(), "texttomp3");
                    URL url = new URL(urlString);
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("cmd", cmd);
                    // The body is {cmd, base, param}: base comes from buildBaseParams of
                    // BaseRequest, and param holds the three credentials.
                    requestJson.put("base", buildBaseParams());
                    JSONObject param = new JSONObject();
                    param.put("authtype", authType);
                    param.put("authname", authName);
                    param.put("authpassword", authPassword);
                    requestJson.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");

                    // The request text and the reply are both passed through CryptoUtils with the
                    // same code, so the server must answer under the code it was sent.
                    String reqData = CryptoUtils.encrypt(requestJson.toString(), code);
                    logStart(cmd);
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    // The encrypted string goes out as UTF-8 bytes.
                    out.write(reqData.getBytes("utf8"));
                    out.flush();
                    out.close();

                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String inputLine;
                    String result = "";
                    // Lines are joined without their line breaks before the reply is decrypted.
                    while ((inputLine = reader.readLine()) != null) {
                        result += inputLine;
                    }
                    String responseText = CryptoUtils.decrypt(result, code);
                    logEnd(cmd);
                    JSONObject responseJson = new JSONObject(responseText);
                    // Any status other than "0" goes to onFailure with the server's descinfo. A
                    // missing key throws JSONException and ends in the catch.
                    if (responseJson.getString("status").equals("0")) {
                        UserInfo info = UserInfo.getInstance(context);
                        info.userId = responseJson.getString("userid");
                        info.sid = responseJson.getString("sid");
                        info.name = responseJson.getString("name");
                        // sex arrives as a string and is parsed to int. A non-numeric value
                        // throws, and the call then reports the network error text.
                        info.sex = Integer.parseInt(responseJson.getString("sex"));
                        info.qq = responseJson.getString("qq");
                        info.weixin = responseJson.getString("weixin");
                        info.telephone = responseJson.getString("telephone");
                        info.email = responseJson.getString("email");
                        info.photo = responseJson.getString("photo");
                        // The credentials are kept alongside the profile, and all fields are
                        // written in one save after every field is set.
                        info.authType = authType;
                        info.authName = authName;
                        info.authPassword = authPassword;
                        info.save();
                        // onSuccess comes after save, so a listener that reads UserInfo sees the
                        // new account.
                        listener.onSuccess(responseJson.getString("descinfo"));
                    } else {
                        listener.onFailure(responseJson.getString("descinfo"));
                    }
                } catch (Exception e) {
                    // Every failure, from connecting to parsing, is reported with the localized
                    // network error text, not with the exception message.
                    logError(e.getMessage(), cmd);
                    listener.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
