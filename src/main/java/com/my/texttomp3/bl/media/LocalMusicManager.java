package com.my.texttomp3.bl.media;

import android.content.Context;

import com.my.texttomp3.bl.download.DownloadManager;
import com.my.texttomp3.bl.download.DownloadTask;

/**
 * The imported local musics that still cost coins (those with a price in the download queue).
 */
public class LocalMusicManager {
    private static LocalMusicManager instance;
    private Context context;

    public static synchronized LocalMusicManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalMusicManager();
        }
        instance.context = context;
        return instance;
    }

    /** The music is paid for: it leaves the locked musics for good. */
    public void remove(DownloadTask task) {
        task.price = 0;
        DownloadManager.getInstance(context).saveQueue();
    }
}
