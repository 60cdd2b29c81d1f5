/*
 * Applies a recommendation code with the ActivateRecommendCode command under code 1008, sending
 * the recommending user's id as param.recommenduserid. The thread builds, encrypts and POSTs the
 * envelope, reads and decrypts the reply, and calls RecommendCodeCallback on the worker thread.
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

/**
 * 激活推荐码业务.
 * 
 */
public class RecommendCodeRequest extends BaseRequest {
	
	public RecommendCodeRequest(Context context) {
		this.context = context;
	}
	
	public void activateRecommendCode(final RecommendCodeCallback callback, final String recommendUserId) {
		new Thread() {
			public void run() {
				try {
					String url = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
							"http://service.example/",
							"1008",
							"2.2",
							DateUtils.getTimeStamp(),
							"texttomp3");
					URL realUrl = new URL(url);

					JSONObject requestLoad = new JSONObject();
					requestLoad.put("cmd", "ActivateRecommendCode");
					requestLoad.put("base", buildBaseParams());

					JSONObject param = new JSONObject();
					param.put("recommenduserid", recommendUserId);
					requestLoad.put("param", param);

					HttpURLConnection http = (HttpURLConnection) realUrl.openConnection();
					http.setConnectTimeout(20000);
					http.setRequestMethod("POST");
					http.setDoOutput(true);
					http.setDoInput(true);
					http.setRequestProperty("Charset", "UTF-8"); 

					// The same 1008 is used as the c parameter in the URL and as the crypto key
					// here and in the decrypt below.
					String encrypted = CryptoUtils.encrypt(requestLoad.toString(), "1008");
					logStart("ActivateRecommendCode");
					DataOutputStream dos = new DataOutputStream(http.getOutputStream());
					dos.write(encrypted.getBytes("utf8"));
					dos.flush();
					dos.close();

					InputStream input = http.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					String body = "";
					String tmp = "";
					// Lines are concatenated without separators before decryption.
					while ((tmp = reader.readLine()) != null) {
						body += tmp;
					}

					String value = CryptoUtils.decrypt(body, "1008");
					logEnd("ActivateRecommendCode");
					JSONObject response = new JSONObject(value);
					// Both branches pass descinfo and only the callback differs; a success reply
					// without descinfo throws and is reported as network_error.
					if (response.getString("status").equals("0")) {
						callback.onSuccess(response.getString("descinfo"));
					} else {
						callback.onError(response.getString("descinfo"));
					}
				} catch (Exception ex) {
					// Any exception, including one from onSuccess, becomes the generic
					// network_error text; the message goes only to logError.
					callback.onError(context.getString(R.string.network_error));
					logError(ex.getMessage(), "ActivateRecommendCode");
				}
			}
		}.start();
	}

	public static interface RecommendCodeCallback {
		void onSuccess(String desc);
		void onError(String error);
	}
}
