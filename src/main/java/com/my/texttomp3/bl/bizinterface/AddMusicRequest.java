/*
 * Registers a user music entry with the server as the AddUserMusic command. On its own thread it
 * wraps base params and the track's name, url, md5 and size in a JSON envelope, encrypts it with
 * code 1020 and POSTs it. It then reads and decrypts the reply and reports to AddMusicCallback,
 * which runs on that worker thread, not the caller's.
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
 * 添加用户音乐业务.
 * 
 */
public class AddMusicRequest extends BaseRequest {
	
	public AddMusicRequest(Context context) {
		this.context = context;
	}

	public void addUserMusic(String name, String url, String md5, String size, final AddMusicCallback addMusicCallback) {
		final String finalName = name;
		final String finalUrl = url;
		final String finalMd5 = md5;
		final String finalSize = size;
		new Thread() {
			public void run() {
				try {
					// The same code 1020 appears in the c query parameter and as the encrypt and
					// decrypt key; t is a fresh timestamp for each call.
					String url = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
							"http://service.example/",
							"1020",
							"2.2",
							DateUtils.getTimeStamp(),
							"texttomp3");
					URL realUrl = new URL(url);

					JSONObject requestLoad = new JSONObject();
					requestLoad.put("cmd", "AddUserMusic");
					requestLoad.put("base", buildBaseParams());

					JSONObject param = new JSONObject();
					param.put("name", finalName);
					param.put("url", finalUrl);
					param.put("md5", finalMd5);
					param.put("size", finalSize);
					requestLoad.put("param", param);

					HttpURLConnection http = (HttpURLConnection) realUrl.openConnection();
					http.setConnectTimeout(20000);
					http.setRequestMethod("POST");
					http.setDoOutput(true);
					http.setDoInput(true);
					http.setRequestProperty("Charset", "UTF-8"); 

					String encrypted = CryptoUtils.encrypt(requestLoad.toString(), "1020");
					logStart("AddUserMusic");
					DataOutputStream dos = new DataOutputStream(http.getOutputStream());
					dos.write(encrypted.getBytes("utf8"));
					dos.flush();
					dos.close();

					InputStream input = http.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					String body = "";
					String tmp = "";
					// readLine strips line breaks, so a multi-line reply is joined without
					// separators before decryption.
					while ((tmp = reader.readLine()) != null) {
						body += tmp;
					}
					reader.close();
					http.disconnect();

					String value = CryptoUtils.decrypt(body, "1020");
					logEnd("AddUserMusic");
					JSONObject response = new JSONObject(value);
					// Status "0" yields the server-assigned ID; any other status passes descinfo
					// to onError.
					if (response.getString("status").equals("0")) {
						addMusicCallback.onSuccess(response.getString("ID"));
					} else {
						addMusicCallback.onError(response.getString("descinfo"));
					}
				} catch (Exception ex) {
					// Every exception ends here with the generic network_error text, from a failed
					// connection to a missing JSON key, and including one thrown by onSuccess
					// itself; the real message goes only to the event log.
					addMusicCallback.onError(context.getString(R.string.network_error));
					logError(ex.getMessage(), "AddUserMusic");
				}
			}
		}.start();
	}
	
	public static interface AddMusicCallback {
		void onSuccess(String id);
		void onError(String error);
	}
}
