// Stand-in for xUtils' HttpUtils: downloads a URL into a file over HttpURLConnection on a worker thread; callbacks run on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	public HttpHandler download(String url, String target, RequestCallBack<File> callback) {
		return download(url, target, null, true, false, callback);
	}

	/**
	 * Unlike xUtils, which can resume a partial download and rename the file from the response,
	 * this stub ignores params, autoResume and autoRename and always fetches the whole file.
	 */
	public HttpHandler download(final String url, final String target, Object params, boolean autoResume, boolean autoRename,
								final RequestCallBack<File> callback) {
		final HttpHandler handler = new HttpHandler();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(target);
				File part = new File(target + ".part");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					if (conn.getResponseCode() / 100 != 2) {
						throw new HttpException("HTTP " + conn.getResponseCode());
					}
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) > 0) {
							if (handler.isCancelled()) {
								throw new HttpException("cancelled");
							}
							out.write(buf, 0, n);
						}
					}
					file.delete();
					part.renameTo(file);
					final ResponseInfo<File> info = new ResponseInfo<File>();
					if (callback != null) {
						main.post(() -> callback.onSuccess(info));
					}
				} catch (final Exception e) {
					part.delete();
					if (callback != null) {
						main.post(() -> callback.onFailure(e instanceof HttpException ? (HttpException) e : new HttpException(e.toString()), e.toString()));
					}
				}
			}
		}).start();
		return handler;
	}
}
