/*
 * Stores unlocked music ids as a string set in private shared preferences. unlockMusic adds one id
 * and writes the set back asynchronously with apply.
 */
package com.my.texttomp3.bl.works;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which store musics were unlocked with coins.
 */
public class MusicDatabaseHelper {
    private static MusicDatabaseHelper instance;
    private final SharedPreferences prefs;

    private MusicDatabaseHelper(Context context) {
        // The application context is used, so the singleton does not hold on to an activity.
        prefs = context.getApplicationContext().getSharedPreferences("unlocked_musics", Context.MODE_PRIVATE);
    }

    public static synchronized MusicDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MusicDatabaseHelper(context);
        }
        return instance;
    }

    public void unlockMusic(Object id) {
        // The stored set is copied before it is changed, because the set that getStringSet returns
        // must not be modified. Ids are saved with String.valueOf, so 7 and "7" are the same
        // entry.
        Set<String> ids = new HashSet<String>(prefs.getStringSet("ids", new HashSet<String>()));
        ids.add(String.valueOf(id));
        prefs.edit().putStringSet("ids", ids).apply();
    }
}
