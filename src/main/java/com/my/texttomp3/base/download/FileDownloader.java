/*
 * Runs one HTTP GET on a background thread, appending to any partial file through a Range header
 * and posting each callback to the main looper. start() does nothing while the previous thread is
 * alive; pause() only sets a volatile flag that the copy loop checks after each buffer, so the
 * thread ends after writing the current chunk. The saved file's length is the resume point on
 * every start.
 */
package com.my.texttomp3.base.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one url into savePath on its own thread; pause() stops it and start() resumes from the
 * bytes already saved. Callbacks arrive on the main thread; progress is in percent (0..100).
 */
public class FileDownloader {

    public interface DownloadCallback {
        void onInfo(String url, int errorCode, String extension);
        void onProgress(String url, float progress);
        void onFinish(String url);
        void onPause(String url);
        void onFail(String url);
    }

    private final String url;
    private final String savePath;
    private final DownloadCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean paused;
    private Thread thread;

    public FileDownloader(String url, String savePath, Context context, DownloadCallback callback) {
        this.url = url;
        this.savePath = savePath;
        this.callback = callback;
    }

    public synchronized void start() {
        if (thread != null && thread.isAlive()) {
            return;
        }
        // Cleared before the new thread starts, so a pause() from the earlier run cannot end this
        // one.
        paused = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
        thread.start();
    }

    public void pause() {
        paused = true;
    }

    private void download() {
        HttpURLConnection conn = null;
        try {
            File file = new File(savePath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // Resume offset: 4000 bytes on disk sends "Range: bytes=4000-".
            long done = file.exists() ? file.length() : 0;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            // Any other status fails before anything is written.
            if (code != 200 && code != 206) {
                post(new Runnable() { public void run() { callback.onFail(url); } });
                return;
            }
            // 200 means the full body came back despite the Range, so the count restarts and the
            // file is overwritten instead of appended.
            if (code == 200) {
                done = 0;
            }
            // With 4000 bytes saved and a 206 of 6000 bytes, total is 10000; an unknown length
            // gives -1 and no progress events.
            long total = conn.getContentLength() < 0 ? -1 : done + conn.getContentLength();
            String path = new URL(url).getPath();
            int dot = path.lastIndexOf('.');
            // "/a/b.mp3" gives "mp3"; "/a.b/c" has its dot before the last slash, so it gives "".
            final String extension = dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
            // The error code is always 0 on this path.
            post(new Runnable() { public void run() { callback.onInfo(url, 0, extension); } });

            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file, done > 0);
            byte[] buffer = new byte[8192];
            int read;
            try {
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // 5000 of 10000 bytes gives 50.0.
                        final float progress = done * 100f / total;
                        post(new Runnable() { public void run() { callback.onProgress(url, progress); } });
                    }
                    // Checked after the write, so the chunk just read is already saved; the return
                    // skips onFinish while the finally blocks still close the streams and the
                    // connection.
                    if (paused) {
                        post(new Runnable() { public void run() { callback.onPause(url); } });
                        return;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            post(new Runnable() { public void run() { callback.onFinish(url); } });
        } catch (Exception e) {
            // Any exception, including a malformed url, reports onFail; bytes already written stay
            // and become the next resume point.
            post(new Runnable() { public void run() { callback.onFail(url); } });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
