package com.my.texttomp3.bl.lyric;

import com.my.utils.text.StringUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class LyricExporter {
    /**
     * Returns the end offset of the next segment relative to start, not an absolute index. Callers
     * add it to start.
     */
    private static int readSegmentLength(String content, int start) {
        return (int) StringUtils.nextSegmentLength(content.substring(start, content.length()));
    }

    /**
     * millis is in milliseconds. The fraction is cut to centiseconds, and hours appear only when
     * nonzero. For example, 3723450 gives "01:02:03.45" and 65430 gives "01:05.43".
     */
    private static String formatTime(double millis) {
        int totalMillis = (int) millis;
        int centis = (totalMillis % 1000) / 10;
        int seconds = (totalMillis / 1000) % 60;
        int totalMinutes = (totalMillis / 1000) / 60;
        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;
        return hours > 0 ? String.format("%s:%s:%s.%s", String.format(hours < 10 ? "0%d" : "%d", hours), String.format(minutes < 10 ? "0%d" : "%d", minutes), String.format(seconds < 10 ? "0%d" : "%d", seconds), centis < 10 ? String.format("0%d", centis) : String.format("%d", centis)) : String.format("%s:%s.%s", String.format(minutes < 10 ? "0%d" : "%d", minutes), String.format(seconds < 10 ? "0%d" : "%d", seconds), centis < 10 ? String.format("0%d", centis) : String.format("%d", centis));
    }

    /**
     * Writes one "[time]text" line per segment, with the whole text repeated loopTimes times.
     * offsetSeconds is the start offset and intervalSeconds the gap between repeats. durationMs is
     * the total duration in milliseconds. If loopTimes is zero or less, an empty file is written.
     */
    public static void writeTimedLyrics(String lrcPath, int loopTimes, int offsetSeconds, int intervalSeconds, String text, double durationMs) {
        int loopsLeft = loopTimes;
        List<String> lines = new ArrayList<String>();
        // "#@" stands for a [0.5S] pause (250 ms), "%&" for a [1S] pause (500 ms)
        String marked = text.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\\[0.5S\\]", "#@").replaceAll("\\[1S\\]", "%&");
        // Pause time is taken out of durationMs so that it covers only the spoken characters. The
        // pauses are added back segment by segment through pauseMs.
        if (marked.contains("#@")) {
            durationMs -= (marked.length() - marked.replace("#@", "").length()) * 250;
        }
        if (marked.contains("%&")) {
            durationMs -= (marked.length() - marked.replace("%&", "").length()) * 500;
        }
        int startMs = offsetSeconds * 1000;
        int pauseMs = 0;
        // Runs exactly loopTimes times.
        while (loopsLeft - 1 >= 0) {
            loopsLeft--;
            int segmentStart = 0;
            int markersBefore = 0;
            while (true) {
                int segmentEnd = segmentStart + readSegmentLength(marked, segmentStart);
                String segment = marked.substring(segmentStart, segmentEnd);
                int segmentMarkers;
                if (segment.contains("#@")) {
                    int halfPauses = segment.length() - segment.replaceAll("#@", "").length();
                    // pauseMs is never reset, so pause time keeps accumulating across repeats.
                    // Together with startMs, each pass starts after all earlier speech, gaps and
                    // pauses.
                    pauseMs += halfPauses * 250;
                    segmentMarkers = halfPauses;
                } else {
                    segmentMarkers = 0;
                }
                if (segment.contains("%&")) {
                    int fullPauses = segment.length() - segment.replaceAll("%&", "").length();
                    pauseMs += fullPauses * 500;
                    segmentMarkers += fullPauses;
                }
                String segmentText = segment.replaceAll("#@", "").replaceAll("%&", "");
                // Marker characters are not spoken, so those of the earlier segments
                // (markersBefore) are taken out of the character position used to interpolate the
                // time.
                int spokenBefore = segmentStart - markersBefore;
                markersBefore += segmentMarkers;
                // The time is the share of spoken characters before this segment times durationMs,
                // plus the start offset for this repeat and the pauses so far.
                lines.add(String.format("[%s]%s", formatTime(((((double) spokenBefore) / ((double) marked.replace("#@", "").replace("%&", "").length())) * durationMs) + ((double) startMs) + ((double) pauseMs)), segmentText));
                // Stops once this segment reaches the end of the text.
                if (segmentEnd + 1 > marked.length()) {
                    break;
                }
                segmentStart = segmentEnd;
            }
            // The gap is added only between repeats, never after the last one.
            if (loopsLeft > 0) {
                startMs = (int) (startMs + (intervalSeconds * 1000 + durationMs));
            }
        }
        // Any write failure is swallowed, and the caller gets no signal.
        try (FileWriter fileWriter = new FileWriter(lrcPath);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            for (int i = 0; i < lines.size(); i++) {
                fileWriter.write(lines.get(i));
                fileWriter.write("\n");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Single-pass version of writeTimedLyrics. Times start at zero with no offset. The file is
     * written once the last segment is reached.
     */
    public static void writeLyrics(String lrcPath, String text, double durationMs) {
        // "#@" stands for a [0.5S] pause (250 ms), "%&" for a [1S] pause (500 ms)
        String marked = text.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\\[0.5S\\]", "#@").replaceAll("\\[1S\\]", "%&");
        if (marked.contains("#@")) {
            durationMs -= (marked.length() - marked.replaceAll("#@", "").length()) * 250;
        }
        if (marked.contains("%&")) {
            durationMs -= (marked.length() - marked.replaceAll("%&", "").length()) * 500;
        }
        List<String> lines = new ArrayList<String>();
        int pauseMs = 0;
        int segmentStart = 0;
        int markersBefore = 0;
        while (true) {
            int segmentEnd = segmentStart + readSegmentLength(marked, segmentStart);
            String segment = marked.substring(segmentStart, segmentEnd);
            int segmentMarkers;
            if (segment.contains("#@")) {
                int halfPauses = segment.length() - segment.replaceAll("#@", "").length();
                pauseMs += halfPauses * 250;
                segmentMarkers = halfPauses;
            } else {
                segmentMarkers = 0;
            }
            if (segment.contains("%&")) {
                int fullPauses = segment.length() - segment.replaceAll("%&", "").length();
                pauseMs += fullPauses * 500;
                segmentMarkers += fullPauses;
            }
            String segmentText = segment.replaceAll("#@", "").replaceAll("%&", "");
            int spokenBefore = segmentStart - markersBefore;
            markersBefore += segmentMarkers;
            lines.add(String.format("[%s]%s", formatTime(((((double) spokenBefore) / ((double) marked.replace("#@", "").replace("%&", "").length())) * durationMs) + ((double) pauseMs)), segmentText));
            if (segmentEnd + 1 > marked.length()) {
                try (FileWriter fileWriter = new FileWriter(lrcPath);
                     BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                    for (int i = 0; i < lines.size(); i++) {
                        fileWriter.write(lines.get(i));
                        fileWriter.write("\n");
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            } else {
                segmentStart = segmentEnd;
            }
        }
    }
}
