/*
 * Mutable playback progress with a seek clamp and a busy check.
 */
package app.ui;

public final class PlaybackPosition {
    public long position;
    public long length;
    public boolean flag;
    public boolean paused;
    public boolean seeking;

    public final long clampPosition(long position) {
        // With length 10000, 12000 gives 9500 and -5 gives 0; any length under 500 always gives 0.
        return Math.min(Math.max(0L, this.length - 500L), Math.max(0L, position));
    }

    public final boolean isBusy() {
        return this.flag || this.paused;
    }
}
