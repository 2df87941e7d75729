/*
 * Cleans IPTV-style source names down to a bare title by peeling tag prefixes from the front and
 * quality, language or year markers from the end. The same title then yields a comparison key, a
 * one-word search term and a release year. Every public method routes through title, so editing
 * PREFIX, SUFFIX or TAGS shifts all results. Year limits use the current calendar year plus one,
 * so results can change with the clock.
 */
package tv.dorsavik.iptv;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SourceMatching {
    /**
     * Captures one leading token as bracketed text (group 1), parenthesised text (group 2) or a
     * bare run of up to 12 letters, digits or plus signs (group 3), which must be followed by
     * separators or whitespace. For example, "[EN] - Movie" matches "[EN] - " with group 1 "EN".
     */
    private static final Pattern PREFIX = Pattern.compile("(?iu)^\\s*(?:\\[([^\\]]+)\\]|\\(([^)]+)\\)|([\\p{L}0-9+]{1,12}))\\s*(?:[-:|•»/★☆]+\\s*|\\s+)");
    /**
     * Matches one marker anchored at the end, optionally after a separator and optionally
     * bracketed; for example, "Movie (1999) 1080p" first matches " 1080p" and then " (1999)".
     */
    private static final Pattern SUFFIX = Pattern.compile("(?iu)\\s*(?:[-:|•»/]+\\s*)?(?:\\[|\\()?\\s*(?:19\\d{2}|20\\d{2}|4k|8k|2160p|1080p|720p|480p|uhd|fhd|hd|sd|hevc|x264|x265|h264|h265|hdr10|hdr|dv|remastered|dubbed|dublado|multi|dual[ ._-]*audio|vostfr|vf|vff|vfi|german|deutsch|french|francais|français|english|arabic|hindi)(?:\\]|\\))?\\s*$");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    /**
     * The digit lookarounds stop "12019" from yielding 2019.
     */
    private static final Pattern YEAR = Pattern.compile("(?<!\\d)((?:19|20)\\d{2})(?!\\d)");
    /**
     * Entries are lowercase, because the candidate is lowercased before lookup; "d+" can match
     * because PREFIX allows plus signs.
     */
    private static final Set<String> TAGS = new HashSet<>();
    static {
        for (String tag : new String[]{"en", "eng", "english", "uk", "us", "usa", "subs", "sub", "subtitle", "subtitles", "nf", "netflix", "d+", "disney", "prime", "amazon", "atv", "apple", "hbo", "max", "de", "ger", "german", "deutsch", "fr", "fra", "fre", "french", "francais", "français", "vf", "vff", "vfi", "vostfr", "multi", "ar", "arabic", "it", "ita", "italian", "es", "esp", "spanish", "pt", "por", "portuguese", "nl", "dutch", "tr", "turkish", "ru", "russian", "in", "hindi", "4k", "8k", "uhd", "fhd", "hd", "sd", "top", "vod"}) TAGS.add(tag);
    }

    private SourceMatching() { }

    public static String title(String source) {
        String value = source == null ? "" : source.trim();
        // Strip up to 8 leading provider/language tags.
        for (int count = 0; count < 8; count++) {
            Matcher matcher = PREFIX.matcher(value);
            if (!matcher.find()) break;
            String candidate = matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            // A two- or three-letter uppercase token before a star separator is stripped even when
            // it is not in TAGS.
            boolean starredCountry = (matcher.group().contains("★") || matcher.group().contains("☆")) && candidate.matches("[A-Z]{2,3}");
            // A bare token followed only by whitespace counts as a tag only when it has no lowercase
            // letters, so ordinary title words such as "It" or "Top" are kept.
            boolean spacedWord = matcher.group(3) != null && matcher.group().trim().equals(candidate) && !candidate.equals(candidate.toUpperCase(Locale.ROOT));
            // Stripping stops at the first token that is not a tag, so tags placed after title
            // words stay.
            if ((!TAGS.contains(candidate.toLowerCase(Locale.ROOT)) && !starredCountry) || spacedWord) break;
            value = value.substring(matcher.end()).trim();
        }
        // Strip up to 8 trailing quality, language or year markers.
        for (int count = 0; count < 8; count++) {
            Matcher matcher = SUFFIX.matcher(value);
            if (!matcher.find()) break;
            String head = value.substring(0, matcher.start()).trim();
            // Stripping that would leave nothing stops, so a title made only of a marker such as
            // "2012" is kept intact.
            if (head.isEmpty()) break;
            String suffix = matcher.group().trim().toLowerCase(Locale.ROOT);
            // A bare language or edition word after plain whitespace stays in the title, so "Movie
            // French" is kept, while "Movie - French" becomes "Movie".
            if (suffix.matches("german|deutsch|french|francais|français|english|arabic|hindi|dubbed|dublado|remastered") && !suffix.startsWith("(") && !suffix.startsWith("[")) break;
            Matcher yearMatcher = YEAR.matcher(matcher.group());
            // A year beyond next year is kept as title text, so "Blade Runner 2049" keeps 2049.
            if (yearMatcher.find() && Integer.parseInt(yearMatcher.group(1)) > Calendar.getInstance().get(Calendar.YEAR) + 1) break;
            value = head;
        }
        return value.replaceAll("^[\\s|:•★☆–—-]+|[\\s|:•★☆–—-]+$", "").trim();
    }

    /**
     * Accents are decomposed and dropped, then everything except letters and digits is removed, so
     * "Amélie (2001)" gives "amelie".
     */
    public static String key(String title) {
        return Normalizer.normalize(title(title), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Picks the longest word, keeping the first one on ties; "The Matrix" gives "Matrix", while
     * "Up" is shorter than 4 and returns the whole title.
     */
    public static String searchTerm(String source) {
        String title = title(source);
        Matcher matcher = WORD.matcher(title);
        String best = "";
        while (matcher.find()) if (matcher.group().length() > best.length()) best = matcher.group();
        return best.length() >= 4 ? best : title;
    }

    public static String year(String source) {
        Matcher matcher = YEAR.matcher(source == null ? "" : source);
        int max = Calendar.getInstance().get(Calendar.YEAR) + 1;
        String year = "";
        // Later matches overwrite earlier ones, so "Movie 1999 (2003)" yields 2003.
        while (matcher.find()) {
            int value = Integer.parseInt(matcher.group(1));
            if (value >= 1900 && value <= max) year = matcher.group(1);
        }
        // A year that is the whole title is not treated as a release year.
        if (year.equals(title(source)) && !year.equals(source == null ? "" : source.trim())) return "";
        return year;
    }

    /**
     * True when a parent's folded title of at least 3 characters prefixes the child's and the rest
     * starts with a colon, pipe, dash or parenthesis. "Alien" and "Alien: Covenant" match;
     * "Aliens" does not. parentYear must be non-null.
     */
    public static boolean possibleSubtitle(String child, java.lang.Iterable<String> parents, String parentYear) {
        String childYear = year(child).equals(title(child)) ? "" : year(child);
        if (!parentYear.isEmpty() && !childYear.isEmpty() && !parentYear.equals(childYear)) return false;
        String childTitle = fold(title(child));
        for (String parent : parents) {
            String parentTitle = fold(title(parent));
            if (parentTitle.length() < 3 || !childTitle.startsWith(parentTitle) || childTitle.length() <= parentTitle.length()) continue;
            if (childTitle.substring(parentTitle.length()).trim().matches("^[:|–—\\-(].*")) return true;
        }
        return false;
    }

    /**
     * Like key, but punctuation survives, which the separator check in possibleSubtitle needs.
     */
    private static String fold(String source) {
        return Normalizer.normalize(source, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * titles must hold strings as produced by key. A year conflict rejects only when both years
     * are known, and targetYear must be non-null.
     */
    public static boolean matches(String source, Set<String> titles, String targetYear) {
        String stored = key(source);
        if (stored.length() < 3 || !titles.contains(stored)) return false;
        String year = year(source);
        if (year.equals(title(source))) year = "";
        return targetYear.isEmpty() || year.isEmpty() || targetYear.equals(year);
    }
}
