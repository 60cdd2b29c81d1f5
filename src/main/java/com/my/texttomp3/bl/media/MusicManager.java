/*
 * Uploads a downloaded music file to OSS storage and registers it as user music with the backend.
 * uploadDownloadTask chains the two asynchronous steps. The upload yields a URL, and the add-music
 * request turns that URL into a music id. Only then are the id and URL stored on the task and the
 * download queue saved. A failed upload or an add-music error ends the chain quietly and leaves
 * the task without an id.
 */
package com.my.texttomp3.bl.media;

import android.content.Context;

import com.my.texttomp3.bl.bizinterface.AddMusicRequest;
import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadTask;
import com.my.texttomp3.export.OssUploader;
import com.my.texttomp3.bl.export.UploadListener;

import java.util.UUID;

public class MusicManager {
    Context context;
    private static MusicManager instance;

    public MusicManager(Context context) {
        this.context = context;
    }

    /**
     * Each call replaces the stored context used for later uploads and requests.
     */
    public static synchronized MusicManager getInstance(Context context) {
        if (instance == null)
            instance = new MusicManager(context);
        else
            instance.context = context;

        return instance;
    }

    public void uploadDownloadTask(DownloadTask task) {

        final String name = task.name;
        //upload file
        uploadFile(task.filePath, new UrlCallback() {
            @Override
            public void onUrl(final String url) {
                //add usermusic
                requestAddMusic(url, name, task.duration, task.type, new UrlCallback() {
                    @Override
                    public void onUrl(String musicid) {
                        // Both fields are set only after registration succeeds, so a task with an
                        // ossUrl from this path also has a musicId.
                        task.musicId = musicid;
                        task.ossUrl = url;
                        DownloadManager.getInstance(context).saveQueue();
                    }
                });

            }
        });

    }

    private AddMusicRequest addMusicRequest;
    private void requestAddMusic(String url, String name, String duration, String type, final UrlCallback callback) {

        // Created on first use and reused for every later registration.
        if (addMusicRequest==null)
            addMusicRequest = new AddMusicRequest(context);

        addMusicRequest.addUserMusic(name, url, type, duration, new AddMusicRequest.AddMusicCallback() {
            @Override
            public void onSuccess(String musicId) {
                callback.onUrl(musicId);
            }

            @Override
            public void onError(String errMsg) {

            }
        });
    }

    void uploadFile(String filepath, final UrlCallback callback) {

        // A random UUID names the stored object, so each upload of the same file gets a new object
        // name.
        UUID uuid = UUID.randomUUID();

        OssUploader.getInstance(context).upload(filepath, "usermusic", uuid.toString(), "mp3", "video/mpeg", new UploadListener() {

            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onComplete(boolean success, String objectKey, String url) {
                // An unsuccessful upload never calls back, so nothing further happens for that
                // task.
                if (success) {
                    callback.onUrl(url);
                }
            }
        });

    }

    public interface UrlCallback {
        void onUrl(String url);
    }
}
