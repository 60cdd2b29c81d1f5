package com.my.utils.text;

import android.os.Build;

import com.my.texttomp3.AppConfig;

public class StringUtils {

    /** Text handed between the text screens (TextInputActivity → TTSActivity). */
    private static String text;

    /** Clause breaks: a synthesis chunk ends after one of these. */
    private static final String DELIMITERS = ",.!?;:，。！？；：、\n";
    /** Sentence ends: a lyric line ends after one of these. */
    private static final String SENTENCE_ENDS = ".!?;。！？；\n";

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static String getText() {
        return text;
    }

    public static void setText(String s) {
        text = s;
    }

    /** Makes a text fit for a title / file name: no line breaks, no characters a file name can't hold. */
    public static String sanitize(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "").trim();
    }

    /** Title of a recording from its time "yyyy-MM-dd HH:mm:ss": the digits only. */
    public static String formatTime(String time) {
        return time == null ? "" : time.replaceAll("\\D", "");
    }

    /**
     * Length of the chunk to synthesize: up to and including the last clause break or pause flag,
     * never cutting a pause flag such as "[0.5S]" in two. Always > 0 for a non-empty chunk.
     */
    public static int getValidLength(String chunk) {
        int end = chunk.length();
        int open = chunk.lastIndexOf('[');
        if (open > 0 && chunk.indexOf(']', open) < 0) {
            end = open;
        }
        for (int i = end - 1; i >= 0; i--) {
            // ']' (end of a pause flag) is checked first so the '.' inside "[0.5S]" is never a cut
            if (chunk.charAt(i) == ']' || DELIMITERS.indexOf(chunk.charAt(i)) >= 0) {
                return i + 1;
            }
        }
        return end;
    }

    /** Length of the next lyric line: up to and including the first sentence end, else all. */
    public static long nextSegmentLength(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (SENTENCE_ENDS.indexOf(s.charAt(i)) >= 0) {
                return i + 1;
            }
        }
        return s.length();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        return AppConfig.getInstance().version;
    }
}
