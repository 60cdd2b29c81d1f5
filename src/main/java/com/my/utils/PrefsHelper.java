package com.my.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** String preferences (last input text, caret, cached lyrics). */
public class PrefsHelper {

    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("prefs_helper", Context.MODE_PRIVATE);
    }

    /** A light wrapper over the app's prefs file, so no instance is kept between calls. */
    public static PrefsHelper getInstance(Context context) {
        return new PrefsHelper(context);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** null when the key was never set. */
    public String getString(String key) {
        return prefs.getString(key, null);
    }
}
