package com.my.texttomp3.bl.lyric;

import com.my.utils.text.StringUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class LyricExporter {
    /**
     * Returns the end offset of the next segment relative to i, not an absolute index. Callers add
     * it to i.
     */
    private static int readSegmentLength(String content, int i) {
        return (int) (long) StringUtils.nextSegmentLength(content.substring(i, content.length()));
    }

    /**
     * d is in milliseconds. The fraction is cut to centiseconds, and hours appear only when
     * nonzero. For example, 3723450 gives "01:02:03.45" and 65430 gives "01:05.43".
     */
    private static String formatTime(double d) {
        int i = (int) d;
        int i2 = (i % 1000) / 10;
        int i3 = (i / 1000) % 60;
        int i4 = (i / 1000) / 60;
        int i5 = i4 % 60;
        int i6 = i4 / 60;
        return i6 > 0 ? String.format("%s:%s:%s.%s", String.format(i6 < 10 ? "0%d" : "%d", Integer.valueOf(i6)), String.format(i5 < 10 ? "0%d" : "%d", Integer.valueOf(i5)), String.format(i3 < 10 ? "0%d" : "%d", Integer.valueOf(i3)), i2 < 10 ? String.format("0%d", Integer.valueOf(i2)) : String.format("%d", Integer.valueOf(i2))) : String.format("%s:%s.%s", String.format(i5 < 10 ? "0%d" : "%d", Integer.valueOf(i5)), String.format(i3 < 10 ? "0%d" : "%d", Integer.valueOf(i3)), i2 < 10 ? String.format("0%d", Integer.valueOf(i2)) : String.format("%d", Integer.valueOf(i2)));
    }

    /**
     * Writes one "[time]text" line per segment, with the whole text repeated i times. i2 is the
     * start offset and i3 the gap between repeats, both in seconds. d is the total duration in
     * milliseconds. If i is zero or less, an empty file is written.
     */
    public static void writeTimedLyrics(String str, int i, int i2, int i3, String str2, double d) {
        int i7 = i;
        ArrayList arrayList = new ArrayList();
        // "#@" stands for a [0.5S] pause (250 ms), "%&" for a [1S] pause (500 ms)
        String replaceAll = str2.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\\[0.5S\\]", "#@").replaceAll("\\[1S\\]", "%&");
        // Pause time is taken out of d so that d covers only the spoken characters. The pauses are
        // added back segment by segment through i4.
        if (replaceAll.contains("#@")) {
            d -= (double) ((replaceAll.length() - replaceAll.replace("#@", "").length()) * 250);
        }
        if (replaceAll.contains("%&")) {
            d -= (double) ((replaceAll.length() - replaceAll.replace("%&", "").length()) * 500);
        }
        int i8 = i2 * 1000;
        int i4 = 0;
        // Runs exactly i times.
        while (i7 - 1 >= 0) {
            i7--;
            int i10 = 0;
            int i9 = 0;
            while (true) {
                int readSegmentLength = i10 + readSegmentLength(replaceAll, i10);
                String str3 = replaceAll.substring(i10, readSegmentLength);
                int i6;
                if (str3.contains("#@")) {
                    int length = str3.length() - str3.replaceAll("#@", "").length();
                    // i4 is never reset, so pause time keeps accumulating across repeats. Together
                    // with i8, each pass starts after all earlier speech, gaps and pauses.
                    i4 += length * 250;
                    i6 = length + 0;
                } else {
                    i6 = 0;
                }
                if (str3.contains("%&")) {
                    int length2 = str3.length() - str3.replaceAll("%&", "").length();
                    i4 += length2 * 500;
                    i6 += length2;
                }
                String replaceAll2 = str3.replaceAll("#@", "").replaceAll("%&", "");
                // Marker characters are not spoken, so those of the earlier segments (i9) are taken
                // out of the character position used to interpolate the time.
                int i12 = i10 - i9;
                i9 += i6;
                // The time is the share of spoken characters before this segment times d, plus the
                // start offset for this repeat and the pauses so far.
                arrayList.add(String.format("[%s]%s", formatTime(((((double) i12) / ((double) replaceAll.replace("#@", "").replace("%&", "").length())) * d) + ((double) i8) + ((double) i4)), replaceAll2));
                // Stops once this segment reaches the end of the text.
                if (readSegmentLength + 1 > replaceAll.length()) {
                    break;
                }
                i10 = readSegmentLength;
            }
            // The gap is added only between repeats, never after the last one.
            if (i7 > 0) {
                double d3 = (double) i8;
                double d4 = (double) (i3 * 1000);
                i8 = (int) (d3 + (d4 + d));
            }
        }
        for (int i12 = 0; i12 < arrayList.size(); i12++) {
            if (((String) arrayList.get(i12)).startsWith("\\[0.5S\\]")) {
            }
        }
        // Any write failure is swallowed, and the caller gets no signal.
        try (FileWriter fileWriter = new FileWriter(str);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            for (int i13 = 0; i13 < arrayList.size(); i13++) {
                fileWriter.write((String) arrayList.get(i13));
                fileWriter.write("\n");
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Single-pass version of writeTimedLyrics. Times start at zero with no offset. The file is
     * written once the last segment is reached.
     */
    public static void writeLyrics(String str, String str2, double d) {
        // "#@" stands for a [0.5S] pause (250 ms), "%&" for a [1S] pause (500 ms)
        String replaceAll = str2.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\\[0.5S\\]", "#@").replaceAll("\\[1S\\]", "%&");
        if (replaceAll.contains("#@")) {
            d -= (double) ((replaceAll.length() - replaceAll.replaceAll("#@", "").length()) * 250);
        }
        if (replaceAll.contains("%&")) {
            d -= (double) ((replaceAll.length() - replaceAll.replaceAll("%&", "").length()) * 500);
        }
        ArrayList arrayList = new ArrayList();
        int i = 0;
        int i2 = 0;
        int i6 = 0;
        while (true) {
            int readSegmentLength = i2 + readSegmentLength(replaceAll, i2);
            String substring = replaceAll.substring(i2, readSegmentLength);
            int i4;
            if (substring.contains("#@")) {
                int length = substring.length() - substring.replaceAll("#@", "").length();
                i += length * 250;
                i4 = length + 0;
            } else {
                i4 = 0;
            }
            if (substring.contains("%&")) {
                int length2 = substring.length() - substring.replaceAll("%&", "").length();
                i += length2 * 500;
                i4 += length2;
            }
            String replaceAll2 = substring.replaceAll("#@", "").replaceAll("%&", "");
            int i5 = i2 - i6;
            i6 += i4;
            arrayList.add(String.format("[%s]%s", formatTime(((((double) i5) / ((double) replaceAll.replace("#@", "").replace("%&", "").length())) * d) + ((double) i)), replaceAll2));
            if (readSegmentLength + 1 > replaceAll.length()) {
                try (FileWriter fileWriter = new FileWriter(str);
                     BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                    for (int i3 = 0; i3 < arrayList.size(); i3++) {
                        fileWriter.write((String) arrayList.get(i3));
                        fileWriter.write("\n");
                    }
                    return;
                } catch (Exception unused) {
                    return;
                }
            } else {
                i2 = readSegmentLength;
            }
        }
    }
}
