/*
 * Parses SRT and WebVTT text with SubtitleFile.parse and checks at(ms), the text showing at a
 * millisecond position. It covers cue start and end boundaries, stripped markup, overlapping cues,
 * and inputs with no usable cue.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reading downloaded SRT and WebVTT subtitles, and the text showing at a position. */
public class SubtitleFileTest {
    @Test
    public void srtCuesShowBetweenTheirTimesWithoutMarkup() {
        // The input begins with a byte-order mark and uses CRLF line ends, and both must be
        // accepted.
        SubtitleFile srt = SubtitleFile.parse("\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\n<i>Hello</i>\r\nthere\r\n\r\n"
                + "2\r\n01:00:00,000 --> 01:00:01,000\r\nAn hour in\r\n");
        assertEquals("", srt.at(999));
        assertEquals("Hello\nthere", srt.at(1000));
        // A cue's start is inclusive and its end exclusive: 1000 shows the first cue, but 2500,
        // its end, shows nothing.
        assertEquals("", srt.at(2500));
        assertEquals("An hour in", srt.at(3_600_500));
    }

    @Test
    public void vttShortTimesSettingsNotesAndOverlaps() {
        SubtitleFile vtt = SubtitleFile.parse("WEBVTT\n\nNOTE a remark\n\nSTYLE\n::cue { color: red }\n\n"
                + "intro\n00:01.5 --> 00:04.000 align:start line:90%\nFirst\n\n"
                + "00:00:03.000 --> 00:00:05.000\nSecond\n");
        // "00:01.5" has no hours field and a one-digit fraction, and it reads as 1500 ms.
        assertEquals("First", vtt.at(1500));
        // At 3500 both cues (1500–4000 and 3000–5000) are active and are joined by a newline in
        // file order. At 4000 the first cue has ended.
        assertEquals("First\nSecond", vtt.at(3500));
        assertEquals("Second", vtt.at(4000));
    }

    @Test
    public void filesWithoutUsableCuesAreEmpty() {
        assertTrue(SubtitleFile.parse(null).isEmpty());
        assertTrue(SubtitleFile.parse("<html>Not found</html>").isEmpty());
        // A cue that ends before it starts, and one without text, are dropped.
        assertTrue(SubtitleFile.parse("1\n00:00:05,000 --> 00:00:04,000\nBackwards\n\n2\n00:00:06,000 --> 00:00:07,000\n\n").isEmpty());
    }
}
