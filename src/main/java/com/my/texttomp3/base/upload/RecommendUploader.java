/*
 * Publishes shares in two ways. A work's share data goes through ShareDataApi, and the returned
 * URL is stored on the record. A recommend text goes to the Android share chooser. The singleton
 * keeps whichever context was passed last to getInstance; the text path uses it, and so does the
 * work path when no activity is given.
 */
package com.my.texttomp3.base.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.my.texttomp3.bl.bizinterface.ShareDataApi;
import com.my.texttomp3.bl.database.TtsData;
import com.my.texttomp3.bl.database.TtsDatabaseHelper;
import com.my.texttomp3.bl.database.UserInfo;

/**
 * Publishes a share: a work whose audio and lyrics are already uploaded gets its share page through
 * ShareDataUpload (1015); a recommend text is handed to the system share sheet. Listener calls
 * arrive on the main thread.
 */
public class RecommendUploader {
    public interface RecommendUploadListener {
        /** The share is ready; msg is the share URL. */
        void onSuccess(String msg);

        void onFailure(String msg);

        /** Done without a message for the user. */
        void onFinish();
    }

    private static RecommendUploader instance;
    private Context context;
    /**
     * ShareDataApi callbacks are reposted through this handler, so the record update and the
     * listener always run on the main thread, whatever thread the callback came from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized RecommendUploader getInstance(Context context) {
        if (instance == null) {
            instance = new RecommendUploader();
        }
        // Every call overwrites the stored context, so the latest caller's context is the one used
        // to start the chooser.
        instance.context = context;
        return instance;
    }

    public void upload(final TtsData data, Context activity, final RecommendUploadListener listener) {
        // Uses the passed activity when there is one, otherwise the context from getInstance.
        final Context ctx = activity != null ? activity : context;
        UserInfo user = UserInfo.getInstance(ctx);
        // Duration is held in milliseconds and sent cut to whole seconds, so 65900 ms becomes 65.
        new ShareDataApi(ctx).uploadShareData(data.ossMp3Url, data.ossLrcUrl, data.title, data.desc, data.textLength,
                data.voiceName, data.bgMusicName, user.name, (int) (data.duration / 1000), new ShareDataApi.ShareCallback() {
                    @Override
                    public void onSuccess(final String url) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The share URL is written into the record and saved before the
                                // listener hears of it, so a listener that reloads the record
                                // already sees the URL.
                                data.shareUrl = url;
                                TtsDatabaseHelper.getInstance(ctx).updateRecord(data);
                                if (listener != null) {
                                    listener.onSuccess(url);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String msg) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFailure(msg);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The chooser text is shareText, one space, then targetUrl. The chooser is started with the
     * context from getInstance.
     */
    public void upload(String shareText, String wbTargetUrl, String imageUrl, String targetUrl, RecommendUploadListener listener) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, shareText + " " + targetUrl);
        Intent chooser = Intent.createChooser(send, null);
        // NEW_TASK lets the chooser start from a context that is not an Activity, such as the
        // application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
        // onFinish runs on the calling thread right after the chooser is launched, without waiting
        // for the user's pick. listener must not be null here.
        listener.onFinish();
    }
}
