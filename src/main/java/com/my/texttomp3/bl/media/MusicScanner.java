/*
 * Lists local music from the shared audio store that can be picked in the app. It skips rows of
 * 400,000 bytes or less, rows without a name or path, rows from the app's own texttomp3 folder and
 * names without .mp3. A name in artist-title form is split, and a known suffix or .mp3 is
 * stripped. The sample track is left out, and a null cursor gives an empty list.
 */
package com.my.texttomp3.bl.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MusicScanner {
    public static List<LocalMusic> scan(Context context) {
        List<LocalMusic> musicList = new ArrayList<>();
        //利用系统的ContentResolver扫描后缀为.mp3的music文件
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.AudioColumns.IS_MUSIC);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                LocalMusic lm = new LocalMusic();
                lm.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                lm.artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                lm.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                lm.duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                lm.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

                // Size is in bytes; a file of exactly 400000 bytes is still skipped.
                if (lm.size > 400 * 1000) {
                    if (lm.name != null && lm.path != null) {
                        // "artist-title" display names are split at the first dash into artist and title
                        if (lm.name.contains("-")) {
                            // Limit 2 splits only at the first dash: "A-B-C.mp3" gives artist A
                            // and name B-C.mp3.
                            String parts[] = lm.name.split("-", 2);
                            if (parts.length > 1) {
                                lm.artist = parts[0];
                                lm.name = parts[1];
                            } else continue;
                        }
                            String path = lm.path;
                            String name = lm.name;
                            if (!path.contains("texttomp3") && name.contains(".mp3")) {

                                // Checks run longest first and cut a fixed count from the end; "
                                // [mqms2].mp3" is 12 characters, so "Song [mqms2].mp3" becomes
                                // "Song".
                                if (name.contains(" [mqms2].mp3"))
                                    name = (name.substring(0, name.length() - 12));
                                else if (name.contains(" [mqms].mp3"))
                                    name = (name.substring(0, name.length() - 11));
                                else if (name.contains("[mqms2].mp3"))
                                    name = (name.substring(0, name.length() - 11));
                                else if (name.contains("[mqms].mp3"))
                                    name = (name.substring(0, name.length() - 10));
                                else if( name.contains(".mp3") ) {
                                    name = (name.substring(0, name.length() - 4));
                                }

                                // Trimming removes spaces left by the dash split, e.g. "Artist -
                                // Title.mp3" ends as "Title".
                                name = name.trim();
                                lm.name = name;
                                // samplebgm is compared only after suffix removal and trimming.
                                if (lm.name != null && !"".equals(lm.name) && "samplebgm".equals(name)!= true) {
                                    musicList.add(lm);
                                }
                            }
                    }
                }

            }
            cursor.close();
        }
        return musicList;
    }
}
