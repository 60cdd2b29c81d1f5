/*
 * Static helpers over the platform's external storage state and file-system statistics.
 */
package com.my.utils;

import android.os.Environment;
import android.os.StatFs;

public class AppUtils {

    /**
     * True only when storage is mounted for reading and writing; read-only media counts as
     * unavailable.
     */
    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Free bytes on the file system holding path. */
    public static long getAvailableSize(String path) {
        return new StatFs(path).getAvailableBytes();
    }
}
