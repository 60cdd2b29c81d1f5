package com.my.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Small helpers of the pay / user screens: number format, network state, image and file reads. */
public class BitmapLoader {

    /** Formats a price string with a DecimalFormat pattern ("#.##", "0.0"); unparsable text is returned as is. */
    public static String format(String pattern, String number) {
        try {
            return new DecimalFormat(pattern).format(Double.parseDouble(number));
        } catch (Exception e) {
            return number;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Downloads an image; null when the download fails. Call off the UI thread. */
    public static Bitmap load(String url) {
        try (InputStream is = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }

    /** Text of an asset file, null if it cannot be read. */
    public static String readAsset(Context context, String name) {
        try (InputStream is = context.getAssets().open(name)) {
            return readAll(is);
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads a file written with CryptoUtils.encrypt(text, key) and returns the text (null on failure). */
    public static String readDecrypted(String path, String key) {
        try (InputStream is = new FileInputStream(new File(path))) {
            return CryptoUtils.decrypt(readAll(is), key);
        } catch (Exception e) {
            return null;
        }
    }

    /** Epoch seconds of a date string as text; "0" (long past) when it cannot be parsed. */
    public static String toTimestamp(String date, String pattern) {
        try {
            return String.valueOf(new SimpleDateFormat(pattern, Locale.US).parse(date).getTime() / 1000);
        } catch (Exception e) {
            return "0";
        }
    }

    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
