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

    public UserLoginApi(Context c) {
        super();
        this.context = c;
    }

    public void login(final LoginListener listener, final String authType, final String authName, final String authPassword) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = new JSONObject();
                    param.put("authtype", authType);
                    param.put("authname", authName);
                    param.put("authpassword", authPassword);
                    JSONObject reply = send(context, "1001", "UserLogin", buildBaseParams(), param);
                    if (reply.getString("status").equals("0")) {
                        storeAccount(context, reply, authType, authName, authPassword);
                        listener.onSuccess(reply.getString("descinfo"));
                    } else {
                        listener.onFailure(reply.getString("descinfo"));
                    }
                } catch (Exception e) {
                    logError(e.getMessage(), "UserLogin");
                    listener.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }

    /** Posts {cmd, base, param} enciphered with the code as key and returns the deciphered reply. */
    static JSONObject send(Context context, String code, String cmd, JSONObject base, JSONObject param) throws Exception {
        String urlString = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s", "http://biz.tts-service.example/tts/", code, "2.2", DateUtils.getTimeStamp(), "texttomp3");
        JSONObject j = new JSONObject();
        j.put("cmd", cmd);
        j.put("base", base);
        j.put("param", param);

        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setConnectTimeout(20000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Charset", "UTF-8");
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        out.write(CryptoUtils.encrypt(j.toString(), code).getBytes("utf8"));
        out.flush();
        out.close();

        InputStream is = conn.getInputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        String line;
        String result = "";
        while ((line = in.readLine()) != null) {
            result += line;
        }
        in.close();
        return new JSONObject(CryptoUtils.decrypt(result, code));
    }

    static void storeAccount(Context context, JSONObject reply, String authType, String authName, String authPassword) throws Exception {
        UserInfo info = UserInfo.getInstance(context);
        info.userId = reply.getString("userid");
        info.sid = reply.getString("sid");
        info.name = reply.getString("name");
        info.sex = Integer.parseInt(reply.getString("sex"));
        info.qq = reply.getString("qq");
        info.weixin = reply.getString("weixin");
        info.telephone = reply.getString("telephone");
        info.email = reply.getString("email");
        info.photo = reply.getString("photo");
        info.authType = authType;
        info.authName = authName;
        info.authPassword = authPassword;
        info.save();
    }
}
