/*
 * Matches guide entries by normalised title and time of day, and moves a slot's time onto another
 * day, all using the default Calendar time zone.
 */
package app.ui;

import java.util.Calendar;
import java.util.Locale;

public final class GuideRecurrence {
    private static String name(String title) {
        // Trims, collapses whitespace runs to one space and lowercases, so "  Late  News" matches
        // "late news"; null becomes empty.
        return title == null ? "" : title.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    public static boolean sameSlot(String one, long start, String two, long other) {
        // Unset times (zero or negative) and empty titles never match.
        if (start <= 0 || other <= 0 || name(one).isEmpty() || !name(one).equals(name(two))) return false;
        // Same title starting at the same hour and minute of the day.
        Calendar a = Calendar.getInstance();
        Calendar b = Calendar.getInstance();
        a.setTimeInMillis(start);
        b.setTimeInMillis(other);
        return a.get(Calendar.HOUR_OF_DAY) == b.get(Calendar.HOUR_OF_DAY)
                && a.get(Calendar.MINUTE) == b.get(Calendar.MINUTE);
    }

    public static boolean sameDay(long first, long second) {
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.setTimeInMillis(first);
        b.setTimeInMillis(second);
        // Era, year and day-of-year together identify one local calendar date.
        return a.get(Calendar.ERA) == b.get(Calendar.ERA)
                && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static long todayAt(long slot, long day) {
        Calendar s = Calendar.getInstance(), d = Calendar.getInstance();
        s.setTimeInMillis(slot);
        d.setTimeInMillis(day);
        // Keeps d's date and takes s's hour and minute, zeroing seconds and milliseconds, so a
        // 20:15:30 slot becomes 20:15:00 on d's date.
        d.set(Calendar.HOUR_OF_DAY, s.get(Calendar.HOUR_OF_DAY));
        d.set(Calendar.MINUTE, s.get(Calendar.MINUTE));
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d.getTimeInMillis();
    }
}
