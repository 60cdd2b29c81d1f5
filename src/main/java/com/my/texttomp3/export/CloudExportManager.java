/*
 * Uploads a work's audio and lyrics to the object store, then hands the work to RecommendUploader
 * for sharing. exportRecord picks the audio source: a work that already has a stored MP3 URL goes
 * straight to RecommendUploader, an existing exported MP3 is uploaded as is, and otherwise the mix
 * PCM (else the voice PCM) is first converted to a temporary MP3. upload calls itself once more
 * for the lyrics and writes each returned URL onto the TtsData. share then saves the record and
 * calls RecommendUploader on the main looper. A conversion or upload failure goes through fail,
 * also on the main looper, with the network error text.
 */
package com.my.texttomp3.export;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.texttomp3.R;
import com.my.texttomp3.base.upload.RecommendUploader;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.export.UploadListener;
import com.my.texttomp3.bl.mp3.Mp3Converter;
import com.my.texttomp3.bl.storage.AppDirs;

import java.io.File;
import java.util.UUID;

/**
 * Shares a work: its MP3 (the exported one, or one converted from the mix/voice PCM) and its
 * lyrics are uploaded through OssUploader, then RecommendUploader gets the share URL (1015).
 */
public class CloudExportManager {
    /**
     * Created lazily and stores the application context rather than the caller's, so the singleton
     * does not hold an Activity.
     */
    private static CloudExportManager instance;
    private final Context context;

    private CloudExportManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CloudExportManager getInstance(Context context) {
        if (instance == null) {
            instance = new CloudExportManager(context);
        }
        return instance;
    }

    public void exportRecord(final TtsData data, final Activity activity, final RecommendUploader.RecommendUploadListener listener) {
        // A work uploaded before reuses its stored URL, with no conversion and no new upload.
        if (data.ossMp3Url != null && !data.ossMp3Url.isEmpty()) {
            RecommendUploader.getInstance(activity).upload(data, activity, listener);
            return;
        }
        // The exported file counts only when a name was recorded and the file still exists.
        File exported = new File(data.getMp3WorksPath());
        if (data.mp3worksName != null && exported.isFile()) {
            upload(exported.getPath(), data, activity, listener);
            return;
        }
        // The mix PCM is used only when its file exists; otherwise the voice PCM is used without
        // checking it.
        String pcm = data.mixPcmFileName != null && new File(data.mixPcmFileName).isFile() ? data.mixPcmFileName : data.rawPcmFileName;
        // A random name in the temp folder, so two conversions do not write the same file.
        final String mp3 = AppDirs.getTmpDir() + UUID.randomUUID() + ".mp3";
        new Mp3Converter().convert(pcm, mp3, new Mp3Converter.EncodeListener() {
            @Override
            public void onSuccess() {
                upload(mp3, data, activity, listener);
            }

            @Override
            public void onError() {
                fail(listener);
            }
        });
    }

    /** Uploads the work's MP3 (then, the same way, its lyrics if any), stores each URL on the work, then shares. */
    private void upload(final String path, final TtsData data, final Activity activity, final RecommendUploader.RecommendUploadListener listener) {
        // The lyrics case is detected by comparing with the work's lyrics path, so the second,
        // recursive call is sent with extension lrc and text/plain; any other path is sent as an
        // MP3.
        final boolean lrc = path.equals(data.lrcFileName);
        OssUploader.getInstance(context).upload(path, "works", UUID.randomUUID().toString(), lrc ? "lrc" : "mp3", lrc ? "text/plain" : "audio/mpeg", new UploadListener() {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onComplete(boolean success, String objectKey, String url) {
                if (!success) {
                    fail(listener);
                    return;
                }
                if (lrc) {
                    data.ossLrcUrl = url;
                } else {
                    data.ossMp3Url = url;
                }
                // After the MP3, the lyrics follow only if their file exists; after the lyrics,
                // lrc is true, so the chain ends in share.
                if (!lrc && data.lrcFileName != null && new File(data.lrcFileName).isFile()) {
                    upload(data.lrcFileName, data, activity, listener);
                } else {
                    share(data, activity, listener);
                }
            }
        });
    }

    private void share(final TtsData data, final Activity activity, final RecommendUploader.RecommendUploadListener listener) {
        // the database is used from the main thread only
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TtsDatabaseHelper.getInstance(context).updateRecord(data);
                RecommendUploader.getInstance(activity).upload(data, activity, listener);
            }
        });
    }

    /**
     * OssUploader calls back on its own worker thread, so the listener is always reached through
     * the main looper.
     */
    private void fail(final RecommendUploader.RecommendUploadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(context.getString(R.string.network_error));
            }
        });
    }
}
