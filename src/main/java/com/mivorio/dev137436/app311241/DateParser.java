/*
 * Parses feed dates by normalising the text, then trying each known pattern strictly in UTC until
 * one consumes the whole text; it also formats the current time and relative spans for display.
 */
package com.mivorio.dev137436.app311241;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of feeds and of the app's own records: RFC 822 (pubDate), ISO 8601 (Atom) and the app's
 * own UTC format, which sorts as text.
 */
final class DateParser {
    /**
     * Fixed-width fields run from year down to second, all in UTC, so text order equals time
     * order.
     */
    private static final String OWN_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /** Tried in turn; a pattern must use up the whole text. Weekdays are cut off first. */
    private static final String[] FORMATS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** Now in UTC, in the app's own format. */
    static String formatNow() {
        // A new SimpleDateFormat is made per call, since instances are not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(OWN_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The date the text gives, or null when it has none of the known forms. */
    static Date parse(String text) {
        if (text == null)
            return null;
        // A leading three-letter weekday and its comma are removed, and a trailing " UT" zone is
        // rewritten to " GMT" for the zone parser.
        String s = text.trim().replaceFirst("^[A-Za-z]{3},\\s*", "").replaceFirst(" UT$", " GMT");
        for (String pattern : FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // UTC applies to the patterns that carry no zone, such as a plain date.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict mode rejects out-of-range fields, such as a month of 13, instead of rolling
            // them over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The full-length check stops a shorter pattern from matching only a prefix: a
            // timestamp with trailing text fails every pattern rather than being read as just its
            // date.
            if (date != null && position.getIndex() == s.length())
                return date;
        }
        return null;
    }

    /** "5 minutes ago" and the like. */
    static String timeAgo(Date then, Date now) {
        // Minute resolution: spans are expressed in minutes or larger units.
        return DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
