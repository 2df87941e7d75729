/*
 * Computes minute-aligned offsets and durations for archive requests, all in milliseconds, and
 * formats archive timestamps as yyyy-MM-dd:HH-mm strings. stamp returns an empty string on any
 * failure.
 */
package app.ui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ArchiveTime {
    private ArchiveTime() {}

    public static long offset(long req, long start) {
        // Caps start at one minute before req and at zero, then rounds down to a whole minute. For
        // example, req 600000 and start 650500 give min(650500, 540000) = 540000.
        long now = Math.max(0, req - 60_000L);
        long snapped = Math.min(start, now);
        snapped = Math.max(0, snapped);
        return (snapped / 60_000L) * 60_000L;
    }

    public static long minutes(long req, long offset) {
        // Rounds the span up to whole minutes with a floor of 1. For example, req 125000 and
        // offset 60000 give (65000 + 59999) / 60000 = 2.
        return Math.max(1, (req - offset + 59_999L) / 60_000L);
    }

    public static String stamp(String provider, String tz, long start, long offsetMillis) {
        try {
            // Output format: yyyy-MM-dd:HH-mm (dash before minutes)
            SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
            DateFormat f;

            // Provider supplied a date-time string: parse it in the requested zone
            boolean isDigits = provider != null && provider.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(:\\d{2})?.*");
            if (isDigits) {
                TimeZone utc = TimeZone.getTimeZone("UTC");
                TimeZone zone = utc;
                if (tz != null && !tz.isEmpty()) {
                    TimeZone parsed = TimeZone.getTimeZone(tz);
                    // An unknown zone resolves to "GMT"; accept that only when it was
                    // literally requested, otherwise keep UTC.
                    zone = "GMT".equals(parsed.getID()) && !"GMT".equals(tz) && !"UTC".equals(tz)
                            ? utc : parsed;
                }
                f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                f.setTimeZone(zone);
                f.setLenient(false);
                
                // Only the first 16 characters (date, hour and minute) are parsed, so seconds and
                // any zone suffix are dropped. T becomes a space to match the parse pattern.
                String normalized = provider.substring(0, 16).replace('T', ' ');
                Date utcTime = f.parse(normalized);
                // Parsing and formatting share one zone, so the result is the provider's time
                // moved by offsetMillis.
                out.setTimeZone(zone);
                return out.format(new Date(utcTime.getTime() + offsetMillis));
            }

            // Otherwise format the start time in the given zone
            if (tz == null || tz.isEmpty()) return "";
            TimeZone parsed = TimeZone.getTimeZone(tz);
            // Without a provider time, an empty or unknown zone gives an empty string rather than
            // the UTC fallback used above.
            if ("GMT".equals(parsed.getID()) && !tz.equals("GMT") && !tz.equals("UTC")) return "";
            
            out.setTimeZone(parsed);
            return out.format(new Date(start + offsetMillis));
        } catch (Exception e) {
            return "";
        }
    }
}
