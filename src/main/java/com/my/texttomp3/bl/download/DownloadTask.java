package com.my.texttomp3.bl.download;

import java.io.Serializable;

/**
 * One music download (online) or imported local music, kept in the DownloadQueue.
 */
public class DownloadTask implements Serializable {

    public static enum DownloadState {
        Waiting, Downloading, Paused, Finished, Failed
    }

    /** Where the music comes from: the bundled raw track, the online store or a local import. */
    public static enum Source {
        Raw, Store, Local
    }

    public String id;
    public String type;
    public String url;
    public String key;
    public String name;
    /** Local file of the music; a download is saved here. */
    public String filePath;
    /** File format, e.g. "mp3". */
    public String format;
    public String size;
    public String duration;
    public String decodeParam;
    public String musicId;
    public String ossUrl;
    public DownloadState state = DownloadState.Waiting;
    public Source source = Source.Store;
    public int status;
    public int errorCode;
    public int price;
    public int retries;
    public int rawResId;
    public float progress;
}
