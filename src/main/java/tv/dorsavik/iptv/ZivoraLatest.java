/*
 * Selects library items whose name or category marks them as English and as from the current
 * calendar year. list runs a SQL query that narrows rows by a year substring, and then matches
 * re-checks each row with word-bounded patterns. Paging counts only rows that pass both checks.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.LabelledValue;
import app.ui.LibraryUtils;
import app.ui.MediaItem;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lists the current year's English titles from the local library. */
public final class ZivoraLatest {
    /**
     * A four-digit 19xx or 20xx not touching other digits, so 2024 is found in "Film.2024" but not
     * in "120245".
     */
    private static final Pattern YEAR = Pattern.compile("(?<!\\d)(?:19|20)\\d{2}(?!\\d)");
    /**
     * A case-insensitive language token bounded by string ends or non-letter, non-digit
     * characters, so "EN" matches in "Movie EN 2024" but not inside "Bent".
     */
    private static final Pattern ENGLISH = Pattern.compile(
            "(?iu)(?:^|[^\\p{L}\\p{N}])(?:en|eng|english|uk|us|usa)(?=$|[^\\p{L}\\p{N}])");

    static boolean matches(String name, String category, int currentYear) {
        name = name == null ? "" : name;
        category = category == null ? "" : category;
        if (!(ENGLISH.matcher(name).find() || ENGLISH.matcher(category).find())) {
            return false;
        }
        // The first year in the name decides on its own: "Show (2023) EN" is rejected in 2024 even
        // when the category says 2024. Only a name with no year falls back to any year in the
        // category.
        Matcher matcher = YEAR.matcher(name);
        if (matcher.find()) {
            return Integer.toString(currentYear).equals(matcher.group());
        }
        matcher = YEAR.matcher(category);
        while (matcher.find()) {
            if (Integer.toString(currentYear).equals(matcher.group())) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList<MediaItem> list(Context context, String collection,
                                            String order, String sort, int limit, int offset) {
        ArrayList<MediaItem> output = new ArrayList<>();
        SQLiteDatabase database = LibraryUtils.openLibrary(context);
        if (database == null) {
            return output;
        }
        Account account = Account.current(context);
        // With the account's demo flag set, the year filter is dropped: the LIKE pattern becomes %
        // and matches is skipped, so any row of a visible category is accepted.
        boolean forLife = account != null && account.demo;
        HashMap<String, String> names = new HashMap<>();
        for (LabelledValue category : CategoryVisibility.categoryNames(
                context, collection, LibraryUtils.getFolders(context, collection, false))) {
            names.put(category.id, category.name);
        }
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String pattern = forLife ? "%" : "%" + year + "%";
        // LIKE with %year% is only a coarse prefilter; a year inside a longer number also passes
        // here and is then removed by matches.
        String sql = "SELECT * FROM items WHERE type=? AND (name LIKE ? OR category IN "
                + "(SELECT id FROM folders WHERE type=? AND name LIKE ?))"
                + LibraryUtils.hiddenFilterClause(context, collection)
                + " ORDER BY added DESC, ordinal ASC";
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = database.rawQuery(sql, new String[]{
                collection, pattern, collection, pattern})) {
            // limit counts accepted rows only. Items whose category is missing from the visible
            // names are skipped. offset also counts accepted rows only.
            int skipped = 0;
            while (output.size() < limit && cursor.moveToNext()) {
                MediaItem item = LibraryUtils.readItem(cursor);
                String categoryName = names.get(item.category);
                if (categoryName != null && (forLife || matches(item.name, categoryName, year))) {
                    if (skipped < offset) {
                        skipped++;
                    } else {
                        output.add(item);
                    }
                }
            }
        }
        return output;
    }
}
