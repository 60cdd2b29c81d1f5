package com.my.texttomp3;

/**
 * Values sent in the "base" part of every backend request, filled by MyApplication.onCreate.
 * endpoint comes from the system property "texttomp3.endpoint" (null when unset) and points the
 * https endpoints at a replacement server.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    public String deviceId;
    public String osId;
    public String language;
    public String screenSize;
    public String version;
    public String userAgent;
    public String channel;
    public String endpoint;

    public static AppConfig getInstance() {
        return instance;
    }
}
