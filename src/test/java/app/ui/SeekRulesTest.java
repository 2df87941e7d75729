package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import tv.dorsavik.iptv.PlayerActivity;

/** The seek rules of the player: where a scrub may land, and how times read on the seek bar. */
public class SeekRulesTest {
    @Test
    public void scrubStaysBetweenStartAndHalfASecondBeforeTheEnd() {
        PlaybackPosition seek = new PlaybackPosition();
        seek.length = 10_000;
        assertEquals(9_500, seek.clampPosition(12_000));
        assertEquals(0, seek.clampPosition(-5));
        assertEquals(4_000, seek.clampPosition(4_000));
        // An unknown length (live, or not loaded yet) leaves nowhere to go but the start.
        seek.length = 0;
        assertEquals(0, seek.clampPosition(3_000));
    }

    @Test
    public void timesReadMinutesUnderAnHourAndHoursAbove() {
        assertEquals("0:09", PlayerActivity.formatTime(9_999));
        assertEquals("59:59", PlayerActivity.formatTime(3_599_000));
        assertEquals("1:00:00", PlayerActivity.formatTime(3_600_000));
        assertEquals("2:05:07", PlayerActivity.formatTime(7_507_000));
    }
}
