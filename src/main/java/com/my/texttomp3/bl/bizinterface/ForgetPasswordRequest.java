/*
 * Asks the server to start password recovery for an email address from a background thread:
 * forgetPassword sends a "ForgetPassword" command with authtype fixed to "email" and the address
 * as authname, encrypted with the code that also appears as the URL's c parameter. The decrypted
 * reply's descinfo is passed to onSuccess when status is "0" and to onFailure otherwise, while any
 * exception passes the localized network error string. logStart, logEnd and logError record the
 * exchange under the command name, and callbacks run on the worker thread.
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

public class ForgetPasswordRequest extends BaseRequest {
    /**
     * Holds the context whose resources supply the network error text on failure.
     */
    public ForgetPasswordRequest(Context context) {
        this.context = context;
    }

    /**
     * Either method may be called from the worker thread, never posted back to the caller's thread
     * by this class.
     */
    public interface ForgetPasswordCallback {
        void onSuccess(String message);

        void onFailure(String error);
    }

    /**
     * The address is sent as given; an empty or malformed address is left for the server to reject
     * through descinfo.
     */
    public void forgetPassword(ForgetPasswordCallback forgetPasswordCallback, final String email) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(String.format("%sapi.php?c=1006&v=%s&t=%s&a=%s", "http://biz.speechapp.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3"));
                    JSONObject json = new JSONObject();
                    json.put("cmd", "ForgetPassword");
                    json.put("base", buildBaseParams());
                    JSONObject param = new JSONObject();
                    // Only email recovery is requested here, so authname must be an email address.
                    param.put("authtype", "email");
                    param.put("authname", email);
                    json.put("param", param);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // 20 seconds covers connecting only; once connected, reading follows the
                    // connection's default behaviour.
                    httpURLConnection.setConnectTimeout(20000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    // "1006" matches the URL command code and is used again to decrypt the reply.
                    String encrypted = CryptoUtils.encrypt(json.toString(), "1006");
                    logStart("ForgetPassword");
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
                        // Terminators are dropped by readLine, so the decrypted input is the body
                        // with its line breaks removed.
                        response = response + line;
                    }
                    response = CryptoUtils.decrypt(response, "1006");
                    logEnd("ForgetPassword");
                    json = new JSONObject(response);
                    // A reply without status or descinfo throws and is reported as the network
                    // error, not as the server message.
                    if (json.getString("status").equals("0")) {
                        forgetPasswordCallback.onSuccess(json.getString("descinfo"));
                        return;
                    }
                    forgetPasswordCallback.onFailure(json.getString("descinfo"));
                } catch (Exception e) {
                    // onFailure runs before logError, so a callback that throws skips the log
                    // call.
                    forgetPasswordCallback.onFailure(context.getString(R.string.network_error));
                    logError(e.getMessage(), "ForgetPassword");
                }
            }
        }).start();
    }
}
