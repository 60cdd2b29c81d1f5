package com.my.texttomp3.bl.bizinterface.model;

/** Reply of QueryUserMusicList (1019). */
public class UserMusicItems {
    public String status;
}
