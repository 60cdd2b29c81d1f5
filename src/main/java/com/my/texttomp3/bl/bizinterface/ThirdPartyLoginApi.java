/*
 * Logs a user in through an external account and stores the resulting profile locally.
 * thirdPartyLogin sends the auth type, credentials and profile fields in an encrypted POST on a
 * new thread; on status "0" it copies the returned user id, session id and profile fields into
 * UserInfo, saves it, then calls onSuccess with descinfo. Other statuses give onFailure with
 * descinfo, and any exception gives onFailure with the literal text "Exception". The callback runs
 * on the worker thread.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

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

public class ThirdPartyLoginApi extends BaseRequest{
    /**
     * Both methods receive a message: the server's descinfo, or "Exception" when the request or
     * parsing failed.
     */
    public interface LoginCallback {
        public void onSuccess(String msg);
        public void onFailure(String msg);
    }
    public ThirdPartyLoginApi(Context context) {
        super();
        this.context = context;
    }

    /**
     * Every string argument is forwarded unchanged; photo is also kept locally after a successful
     * login.
     */
    public void thirdPartyLogin(final LoginCallback callback, final String authType, final String authName, final String authPassword, final String  name, final String  sex,
                                final String  qq, final String  telephone, final String  weixin, final String  email, final String  photo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlString = String.format("%sapi.php?c=1009&v=%s&t=%s&a=%s", "http://biz.tts-service.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3");
                    URL url = new URL(urlString);
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("cmd", "ThirdPartyLogin");
                    requestJson.put("base", buildBaseParams());
                    JSONObject param = new JSONObject();
                    param.put("authtype", authType);
                    param.put("authname", authName);
                    param.put("authpassword", authPassword);
                    param.put("name", name);
                    param.put("sex", sex);
                    param.put("qq", qq);
                    param.put("telephone", telephone);
                    param.put("weixin", weixin);
                    param.put("email", email);
                    param.put("photo", photo);

                    requestJson.put("param", param);

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "UTF-8");

                    String reqData = CryptoUtils.encrypt(requestJson.toString(), "1009");
                    logStart("ThirdPartyLogin");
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
                    String responseText = CryptoUtils.decrypt(result, "1009");
                    logEnd("ThirdPartyLogin");
                    JSONObject responseJson = new JSONObject(responseText);
                    String status = responseJson.getString("status");
                    if (status.equals("0")) {

                        // The stored profile comes from the reply, not the arguments, so the
                        // server's values win; sex is the only field converted, to an int.
                        UserInfo.getInstance(context).userId = responseJson.getString("userid");
                        UserInfo.getInstance(context).sid = responseJson.getString("sid");
                        UserInfo.getInstance(context).name = responseJson.getString("name");
                        // Integer.parseInt throws on a non-numeric sex such as "" or "male"; the
                        // three assignments above have then already run, save() is skipped and the
                        // caller gets onFailure("Exception").
                        UserInfo.getInstance(context).sex = Integer.parseInt(responseJson.getString("sex"));
                        UserInfo.getInstance(context).qq = responseJson.getString("qq");
                        UserInfo.getInstance(context).weixin = responseJson.getString("weixin");
                        UserInfo.getInstance(context).telephone = responseJson.getString("telephone");
                        UserInfo.getInstance(context).email = responseJson.getString("email");
                        // photo is the caller's argument, not a reply field.
                        UserInfo.getInstance(context).photo = photo;
                        // save() runs before onSuccess, so the stored profile is already updated
                        // when the callback fires.
                        UserInfo.getInstance(context).save();

                        callback.onSuccess(responseJson.getString("descinfo"));
                    } else {
                        callback.onFailure(responseJson.getString("descinfo"));
                    }

                } catch (Exception e) {
                    // No resource string is used here, so this failure message is not localized.
                    callback.onFailure("Exception");
                    logError(e.getMessage(), "ThirdPartyLogin");
                }
            }
        })
                .start();
    }
}
