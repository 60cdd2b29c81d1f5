package com.my.texttomp3.bl.media;

/**
 * One audio file found on the device by MusicScanner (also the item of the local music list and of
 * the import dialog).
 */
public class LocalMusic {
    public String name;
    public String artist;
    public String path;
    public int duration;
    public long size;
}
