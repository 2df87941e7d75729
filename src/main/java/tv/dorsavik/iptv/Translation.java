/*
 * Sets a TextView's text, swapping in a translation from a bundled tab-separated asset when the
 * saved app language is fr, de, es, ar or it. The table is read once, on first need, into a static
 * map keyed by the untranslated text.
 */
package tv.dorsavik.iptv;

import android.content.Context;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class Translation {
    /**
     * Stays null until the first non-English call; if reading fails it stays an empty map, so
     * loading is not tried again.
     */
    private static HashMap<String, String[]> labels;

    /** Sets the text, translated into the app language when the bundled table has an entry for it. */
    public static void setText(TextView view, CharSequence text) {
        String code = view.getContext().getSharedPreferences("nabawy_settings",
            Context.MODE_PRIVATE).getString("app_language", "en");
        // Columns 1 to 5 match the five languages; any other code gives 0, which skips both
        // loading and lookup.
        int column = "fr".equals(code) ? 1 : "de".equals(code) ? 2
            : "es".equals(code) ? 3 : "ar".equals(code) ? 4
            : "it".equals(code) ? 5 : 0;
        if (column != 0 && text != null) {
            if (labels == null) {
                labels = new HashMap<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    view.getContext().getAssets().open("translations.tsv"), "UTF-8"))) {
                    String line; while ((line = reader.readLine()) != null) {
                        // The -1 limit keeps trailing empty cells, so rows with blank translations
                        // still have six fields; rows with any other field count are dropped.
                        String[] row = line.split("\t", -1);
                        if (row.length == 6) labels.put(row[0], row);
                    }
                } catch (Exception ignored) {}
            }
            String[] row = labels.get(text.toString());
            // Only an exact whole-text match is used, and an empty cell keeps the original text.
            if (row != null && !row[column].isEmpty()) text = row[column];
        }
        view.setText(text);
    }
}
