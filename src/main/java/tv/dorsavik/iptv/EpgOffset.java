package tv.dorsavik.iptv;

/** Helpers for EPG time offsets. */
public final class EpgOffset {
    /**
     * Shift an epoch-seconds timestamp by whole minutes, limited to twelve hours
     * either way. Non-positive, out-of-range or overflowing input is returned
     * unchanged.
     */
    public static long apply(long epochSeconds, int minutes) {
        // Limit is ±720 minutes. For example, 1,700,000,000 shifted by 90 gives 1,700,005,400.
        if (epochSeconds <= 0 || minutes < -12 * 60 || minutes > 12 * 60) return epochSeconds;
        try {
            long adjusted = Math.addExact(epochSeconds, Math.multiplyExact((long) minutes, 60L));
            // A non-positive result keeps the original timestamp.
            return adjusted > 0 ? adjusted : epochSeconds;
        } catch (ArithmeticException ignored) {
            return epochSeconds;
        }
    }
}
