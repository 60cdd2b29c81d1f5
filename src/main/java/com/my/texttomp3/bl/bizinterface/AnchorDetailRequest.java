/*
 * Fetches anchor information from the server with the GetAnchorDetail command under code 1025.
 * getAnchorDetail sends one anchor id and parses the reply as AnchorDetail; getAnchorDetails sends
 * no param object and parses it as AnchorDetails. Each call spawns a thread that builds base
 * params, encrypts, POSTs, reads and decrypts the body, maps it with Gson and checks the status.
 * The error text is read from the same body with JSONObject, and callbacks run on the worker
 * thread.
 */
package com.my.texttomp3.bl.bizinterface;

import android.content.Context;

import com.my.texttomp3.R;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetail;
import com.my.texttomp3.bl.bizinterface.model.AnchorDetails;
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
 * 获取主播信息.
 * 
 */
public class AnchorDetailRequest extends BaseRequest {

	/**
	 * Used only to look up the network_error string in the failure paths.
	 */
	Context callerContext;

	public AnchorDetailRequest(Context context) {
		callerContext = context;
	}
	
	public void getAnchorDetail(final AnchorDetailCallback callback,  final String anchorId) {
		new Thread() {
			public void run() {
				try {
					String url = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
							"http://service.example/",
							"1025",
							"2.2",
							DateUtils.getTimeStamp(),
							"texttomp3");
					URL realUrl = new URL(url);

					JSONObject requestLoad = new JSONObject();
					requestLoad.put("cmd", "GetAnchorDetail");
					requestLoad.put("base", buildBaseParams());
					JSONObject param = new JSONObject();
					// The id goes out as param.anchorid; getAnchorDetails omits param entirely.
					param.put("anchorid", anchorId);
					requestLoad.put("param", param);

					HttpURLConnection http = (HttpURLConnection) realUrl.openConnection();
					http.setConnectTimeout(20000);
					http.setRequestMethod("POST");
					http.setDoOutput(true);
					http.setDoInput(true);
					http.setRequestProperty("Charset", "UTF-8"); 

					String encrypted = CryptoUtils.encrypt(requestLoad.toString(), "1025");
					logStart("GetAnchorDetail");
					DataOutputStream dos = new DataOutputStream(http.getOutputStream());
					dos.write(encrypted.getBytes("utf8"));
					dos.flush();
					dos.close();

					InputStream input = http.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					String body = "";
					String tmp = "";
					// Lines are joined without separators, since readLine drops the line breaks.
					while ((tmp = reader.readLine()) != null) {
						body += tmp;
					}
					reader.close();
					http.disconnect();

					String value = CryptoUtils.decrypt(body, "1025");
					logEnd("GetAnchorDetail");

					// Gson maps the decrypted JSON onto AnchorDetail; status "0" means success and
					// the whole object is handed to the callback.
					AnchorDetail anchorDetail = new com.google.gson.Gson().fromJson(value, AnchorDetail.class);
					if (anchorDetail.getStatus().equals("0")) {
						callback.onSuccess(anchorDetail);
					} else {
						// The error text comes from descinfo in the raw JSON; if that key is
						// missing, getString throws and the catch reports network_error instead.
						JSONObject response = new JSONObject(value);
						callback.onError(response.getString("descinfo"));
					}
				} catch (Exception ex) {
					// Any exception, including one thrown inside onSuccess, is reported as the
					// generic network_error text; its message goes only to logError.
					callback.onError(callerContext.getString(R.string.network_error));
					logError(ex.getMessage(), "GetAnchorDetail");
				}
			}
		}.start();
	}

	public void getAnchorDetails(final AnchorDetailsCallback callback) {
		new Thread() {
			public void run() {
				try {
					String url = String.format("%sapi.php?c=%s&v=%s&t=%s&a=%s",
							"http://service.example/",
							"1025",
							"2.2",
							DateUtils.getTimeStamp(),
							"texttomp3");
					URL realUrl = new URL(url);

					JSONObject requestLoad = new JSONObject();
					// Same command as the single lookup but with no param object, and the reply is
					// read as AnchorDetails.
					requestLoad.put("cmd", "GetAnchorDetail");
					requestLoad.put("base", buildBaseParams());

					HttpURLConnection http = (HttpURLConnection) realUrl.openConnection();
					http.setConnectTimeout(20000);
					http.setRequestMethod("POST");
					http.setDoOutput(true);
					http.setDoInput(true);
					http.setRequestProperty("Charset", "UTF-8"); 

					String encrypted = CryptoUtils.encrypt(requestLoad.toString(), "1025");
					logStart("GetAnchorDetail");
					DataOutputStream dos = new DataOutputStream(http.getOutputStream());
					dos.write(encrypted.getBytes("utf8"));
					dos.flush();
					dos.close();

					InputStream input = http.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					String body = "";
					String tmp = "";
					while ((tmp = reader.readLine()) != null) {
						body += tmp;
					}
					reader.close();
					http.disconnect();

					String value = CryptoUtils.decrypt(body, "1025");
					logEnd("GetAnchorDetail");

					AnchorDetails anchorDetails = new com.google.gson.Gson().fromJson(value, AnchorDetails.class);
					// Same status rule as getAnchorDetail: "0" passes the parsed object, anything
					// else passes descinfo to onError.
					if (anchorDetails.getStatus().equals("0")) {
						callback.onSuccess(anchorDetails);
					} else {
						JSONObject response = new JSONObject(value);
						callback.onError(response.getString("descinfo"));
					}
				} catch (Exception ex) {
					callback.onError(callerContext.getString(R.string.network_error));
					logError(ex.getMessage(), "GetAnchorDetail");
				}
			}
		}.start();
	}

	/**
	 * Called from the request's worker thread, not the caller's.
	 */
	public static interface AnchorDetailCallback {
		void onSuccess(AnchorDetail detail);
		void onError(String error);
	}

	public static interface AnchorDetailsCallback {
		void onSuccess(AnchorDetails details);
		void onError(String error);
	}
}
