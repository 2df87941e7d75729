/*
 * Adds movies and series the user has watched to the active profile's favorites, once per title. A
 * separate preferences file records each handled history key, so a title is not added again once
 * handled. record queues work on a single background thread, while importExisting walks saved
 * history on the caller's thread. Both reach add, which is synchronized so the two paths never
 * interleave. An episode is swapped for its parent series row from the library database before
 * saving.
 */
package tv.dorsavik.iptv;

import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PrefsHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AutoFavorite {
    /**
     * A single thread, so queued records run one at a time in submission order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public static void record(Context context, MediaItem item, String profileId) {
        WORKER.execute(() -> add(context, item, profileId));
    }

    public static void importExisting(Context context) {
        String profileId = PrefsHelper.getActiveId(context);
        for (Object value : PrefsHelper.getProfilePrefs(context, "nabawy_history",
                profileId).getAll().values()) {
            // An entry that is not valid JSON or cannot become a MediaItem is skipped without
            // stopping the loop.
            try {
                JSONObject saved = new JSONObject(String.valueOf(value));
                // Only entries with a saved position of at least 1000 count; a missing position
                // reads as 0 and is skipped.
                if (saved.optLong("position") >= 1000) {
                    add(context, MediaItem.fromJson(saved), profileId);
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static synchronized void add(Context context, MediaItem item, String profileId) {
        // Null items and any type other than vod or series are ignored.
        if (item == null || (!"vod".equals(item.type) && !"series".equals(item.type))) return;
        try {
            String itemKey = LibraryUtils.historyKey(item);
            SharedPreferences done = PrefsHelper.getProfilePrefs(context,
                    "nova_auto_favorite", profileId);
            // Keyed by the original item's history key, so an episode is marked done even after it
            // is replaced by its series below.
            if (done.getBoolean(itemKey, false)) return;
            // Episodes are saved as their parent series.
            if ("series".equals(item.type) && item.parent != null && !item.parent.isEmpty()) {
                SQLiteDatabase db = LibraryUtils.openLibrary(context);
                if (db == null) return;
                try (Cursor cursor = db.query("items", null, "type=? AND id=?",
                        new String[]{"series", item.parent}, null, null, null, "1")) {
                    // If the parent series is not in the library, nothing is saved or marked done,
                    // so a later call tries again.
                    if (!cursor.moveToFirst()) return;
                    item = LibraryUtils.readItem(cursor);
                } finally {
                    db.close();
                }
            }
            SharedPreferences favorites = PrefsHelper.getProfilePrefs(context,
                    "nabawy_favorites", profileId);
            String favoriteKey = LibraryUtils.itemKey(item);
            // An existing favorite is left untouched; a failed commit returns before marking done,
            // so the item is retried next time.
            if (!favorites.contains(favoriteKey)
                    && !favorites.edit().putString(favoriteKey, item.toJson().toString()).commit()) return;
            done.edit().putBoolean(itemKey, true).commit();
        } catch (Exception ignored) {
        }
    }
}
