/*
 * Static formatters for time and byte counts: times go through formatSeconds with a fixed US
 * locale, and sizes through the platform's short file size text.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text of play times ("m:ss", "h:mm:ss") and download sizes.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    static String formatMillis(int ms) {
        // Integer division drops the remainder: 59999 ms gives "0:59".
        return formatSeconds(ms / 1000);
    }

    static String formatSeconds(int s) {
        if (s < 0)
            return "0:00";
        // 3725 s gives h=1, m=2, sec=5, so "1:02:05"; 125 s gives "2:05"; negative input gives
        // "0:00".
        int h = s / 3600, m = s / 60 % 60, sec = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%d:%02d", m, sec);
    }

    static String formatByteProgress(Context context, long done, long total, String format) {
        // format must take two string arguments, done then total, each already turned into short
        // size text.
        return String.format(format, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    static String formatByteCount(Context context, long done, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done));
    }

    static int toProgressValue(long bytes) {
        // Kilobytes, truncated, so large byte counts still fit a progress value: 1536 bytes give
        // 1.
        return (int) (bytes / 1024);
    }
}
