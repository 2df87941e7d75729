package tv.dorsavik.iptv;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subtitles downloaded by SubtitleSearch: the cues of an SRT or WebVTT file, and the text showing
 * at a playback position. SRT times are "HH:MM:SS,mmm"; WebVTT times use "." and may leave out
 * the hours, and cue settings may follow the end time. Blocks without a timing line (the counter
 * alone, the WEBVTT header, NOTE and STYLE blocks) are skipped.
 */
public final class SubtitleFile {
    private static final Pattern TIMING = Pattern.compile(
            "((?:\\d+:)?\\d{1,2}:\\d{2}[,.]\\d{1,3})\\s*-->\\s*((?:\\d+:)?\\d{1,2}:\\d{2}[,.]\\d{1,3})");
    private final ArrayList<long[]> times = new ArrayList<>();
    private final ArrayList<String> texts = new ArrayList<>();

    public static SubtitleFile parse(String source) {
        SubtitleFile file = new SubtitleFile();
        if (source == null) return file;
        String text = source.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n');
        for (String block : text.split("\n[ \t]*\n")) {
            String[] lines = block.split("\n");
            for (int i = 0; i < lines.length; i++) {
                Matcher timing = TIMING.matcher(lines[i]);
                if (!timing.find()) continue;
                // The lines after the timing are the cue, joined; markup such as <i> is dropped.
                StringBuilder cue = new StringBuilder();
                for (int j = i + 1; j < lines.length; j++) {
                    String line = lines[j].replaceAll("<[^>]*>", "").trim();
                    if (line.isEmpty()) continue;
                    if (cue.length() > 0) cue.append('\n');
                    cue.append(line);
                }
                long start = millis(timing.group(1));
                long end = millis(timing.group(2));
                if (end > start && cue.length() > 0) {
                    file.times.add(new long[]{start, end});
                    file.texts.add(cue.toString());
                }
                break;
            }
        }
        return file;
    }

    /** "01:02:03,456" or "02:03.456": hours optional, the fraction read as milliseconds. */
    private static long millis(String time) {
        String[] clock = time.replace(',', '.').split("\\.");
        String fraction = (clock[1] + "00").substring(0, 3);
        String[] parts = clock[0].split(":");
        long seconds = 0;
        for (String part : parts) seconds = seconds * 60 + Long.parseLong(part);
        return seconds * 1000 + Long.parseLong(fraction);
    }

    public boolean isEmpty() {
        return texts.isEmpty();
    }

    /** The cues showing at the position, one per line; "" when none shows. */
    public String at(long positionMs) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < texts.size(); i++) {
            long[] time = times.get(i);
            if (time[0] <= positionMs && positionMs < time[1]) {
                if (out.length() > 0) out.append('\n');
                out.append(texts.get(i));
            }
        }
        return out.toString();
    }
}
