/*
 * Streams an HTTP response into a file in 8 KB chunks and reports whole percent after each chunk
 * when the length is known. Any error deletes the partial file and ends with onDownloadFailed.
 * Success is reported only after the streams are closed and the connection is released. The shared
 * instance holds no per-download state.
 */
package com.my.texttomp3.bl.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into dir/name on the calling thread and reports progress (percent), success
 * or failure to the listener.
 */
public class FileDownloader {

    public interface DownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }

    private static final FileDownloader instance = new FileDownloader();

    public static FileDownloader getInstance() {
        return instance;
    }

    public void download(URL url, String dir, String name, DownloadListener listener) {
        File file = new File(dir, name);
        HttpURLConnection connection = null;
        try {
            // Creates any missing parent directories. If that fails, the error shows up later when
            // the file is opened.
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any final status other than 200 counts as a failure and removes the file.
                throw new IOException("HTTP " + code + " for " + url.getPath());
            }
            // This is -1 when the server sends no length, and then no progress is reported.
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (total > 0) {
                        // Multiplying before dividing keeps the precision in long: 4096 of 8192
                        // bytes gives 50.
                        listener.onDownloading((int) (done * 100 / total));
                    }
                }
            }
        } catch (Exception e) {
            file.delete();
            listener.onDownloadFailed(e);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // This call sits outside the try, so an exception thrown by the listener here is not
        // turned into a download failure.
        listener.onDownloadSuccess(file);
    }
}
