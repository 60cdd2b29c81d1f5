/*
 * Fetches language sample data from a background thread: getLanguageSamples sends a
 * "GetLanguageSamples" command that holds only the inherited base block, encrypted with the code
 * also used as the URL's c parameter. The decrypted reply is parsed twice, once with org.json to
 * read status and, when it is "0", again with Gson into a LanguageSamples model passed to
 * onSuccess. Other statuses pass descinfo to onFailure; exceptions are logged through logError and
 * then reported with the localized network error string.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.LanguageSamples;
import com.my.utils.CryptoUtils;
import com.my.utils.DateUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LanguageSamplesRequest extends BaseRequest {
    public LanguageSamplesRequest(Context context) {
        // Keeps the context used for the network error string in the catch block.
        this.context = context;
    }

    public interface LanguageSamplesCallback {
        /**
         * Receives the whole reply mapped to LanguageSamples, so the model's fields follow the
         * reply's top-level keys.
         */
        void onSuccess(LanguageSamples languageSamples);

        void onFailure(String error);
    }

    public void getLanguageSamples(LanguageSamplesCallback languageSamplesCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(String.format("%sapi.php?c=1027&v=%s&t=%s&a=%s", "http://biz.speechapp.example/tts/", "2.2", DateUtils.getTimeStamp(), "texttomp3"));
                    JSONObject json = new JSONObject();
                    json.put("cmd", "GetLanguageSamples");
                    // No param object is added; the command carries only cmd and base.
                    json.put("base", buildBaseParams());
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Connect limit of 40 seconds; a stalled connect attempt throws into the
                    // catch.
                    httpURLConnection.setConnectTimeout(40000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    // The key "1027" is the URL's command code and is reused for decryption, so
                    // both must match the server.
                    String encrypted = CryptoUtils.encrypt(json.toString(), "1027");
                    logStart("GetLanguageSamples");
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
                        // readLine strips line endings, so the concatenated body has no newlines.
                        response = response + line;
                    }
                    response = CryptoUtils.decrypt(response, "1027");
                    logEnd("GetLanguageSamples");
                    json = new JSONObject(response);
                    if (json.getString("status").equals("0")) {
                        // Gson reads the same decrypted string that org.json just validated, so
                        // the model includes status and any other top-level keys.
                        languageSamplesCallback.onSuccess(new com.google.gson.Gson().fromJson(response, LanguageSamples.class));
                        return;
                    }
                    languageSamplesCallback.onFailure(json.getString("descinfo"));
                } catch (Exception e) {
                    // Unlike most handlers in this package, logging comes first, so the error is
                    // recorded even if onFailure throws.
                    logError(e.getMessage(), "GetLanguageSamples");
                    languageSamplesCallback.onFailure(context.getString(R.string.network_error));
                }
            }
        }).start();
    }
}
