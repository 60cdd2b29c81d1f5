package com.my.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /** Request timestamp: digits only, so it is URL-safe. */
    public static String getTimeStamp() {
        return format("yyyyMMddHHmmss");
    }

    /** Time of a work, also its key in the database. */
    public static String getCurrentTime() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    /** Prefix of a work's file names. */
    public static String getFileTime() {
        return format("yyyyMMddHHmmssSSS");
    }

    public static String getCurrentDate() {
        return format("yyyy-MM-dd");
    }

    private static String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
