/*
 * Sends one local file to the object store on a new thread per call and reports through
 * UploadListener on that thread. The object key is folder/key.ext added to the fixed host. The
 * file is streamed in 32 KB chunks with a fixed length, and progress is the share of bytes sent.
 * The first line of a 200 answer is taken as the URL. Any exception, a non-200 status included,
 * ends in onComplete(false) with a null URL.
 */
package com.my.texttomp3.export;

import android.content.Context;

import com.my.texttomp3.bl.export.UploadListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a file to the object store: PUT of the raw bytes to
 * {@code <host>/files/<folder>/<key>.<ext>}; the answer body is the file's public URL.
 */
public class OssUploader {
    private static final String HOST = "http://oss.tts-service.example/files/";
    private static OssUploader instance;

    public static synchronized OssUploader getInstance(Context context) {
        if (instance == null) {
            instance = new OssUploader();
        }
        return instance;
    }

    public void upload(final String path, final String folder, final String key, final String ext,
                       final String contentType, final UploadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Built before the try so the failure callback reports the same key.
                String objectKey = String.format("%s/%s.%s", folder, key, ext);
                try {
                    File file = new File(path);
                    HttpURLConnection conn = (HttpURLConnection) new URL(HOST + objectKey).openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setRequestMethod("PUT");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    // The length is sent up front, so the body is streamed rather than buffered
                    // whole.
                    conn.setFixedLengthStreamingMode(file.length());
                    try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                        byte[] buf = new byte[32 * 1024];
                        long sent = 0;
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            sent += n;
                            // Fraction of bytes sent, e.g. 65536 of 131072 bytes gives 0.5.
                            listener.onProgress(file.length() == 0 ? 1f : (float) sent / file.length());
                        }
                    }
                    if (conn.getResponseCode() != 200) {
                        throw new Exception("HTTP " + conn.getResponseCode());
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    // Only the first body line is used, trimmed of surrounding whitespace.
                    String url = reader.readLine().trim();
                    reader.close();
                    listener.onComplete(true, objectKey, url);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete(false, objectKey, null);
                }
            }
        }).start();
    }
}
