package com.my.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class AppUtils {

    /** Root under which the app keeps its "texttomp3" directory (external storage). */
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Free bytes on the file system holding path. */
    public static long getAvailableSize(String path) {
        try {
            StatFs stat = new StatFs(path);
            return stat.getAvailableBytes();
        } catch (Exception e) {
            return new File(path).getUsableSpace();
        }
    }
}
