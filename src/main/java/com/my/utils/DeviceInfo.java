package com.my.utils;

import android.os.Build;

import com.my.texttomp3.R;

import java.util.Locale;

public class DeviceInfo {

    private static String summary;

    /** Re-reads the device description used in event logs. */
    public static void refresh() {
        summary = "Model: " + Build.MODEL + " OS: " + Build.VERSION.RELEASE + " Locale: " + Locale.getDefault();
    }

    /** A short device description for event logs. */
    public static String getDeviceInfo() {
        if (summary == null) {
            refresh();
        }
        return summary;
    }

    /** Language of the device as used in remote config keys: "en", "zh_hans", "zh_hant", ... */
    public static String getLanguageCode() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        if ("zh".equals(lang)) {
            String c = locale.getCountry();
            return ("TW".equals(c) || "HK".equals(c) || "MO".equals(c)) ? "zh_hant" : "zh_hans";
        }
        return lang;
    }

    /** Flag icon for a voice's language code (null allowed). The app has one flag drawable. */
    public static int getLanguageIcon(String languageCode) {
        return R.drawable.flag_default;
    }
}
