/*
 * Streams the account's full movie list, or its series list when the type is "series", and
 * collects the entries released in one given year. Each JSON object is read field by field with
 * JsonReader, and its year comes from a date field or else from a "(YYYY)" in the name. Entries
 * that pass the year, hidden-folder, category, favorites and name filters become MediaItems. The
 * scan stops early on cancellation, thread interrupt, 300000 elements or 5000 matches.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.LibraryUtils;
import app.ui.MediaItem;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ReleaseYear {
    public static final class Result {
        public final ArrayList<MediaItem> items = new ArrayList<>();
        /**
         * Set only when the 5000-match cap stops the scan; the 300000-element cap or a
         * cancellation leaves it false.
         */
        public boolean limited;
    }

    /**
     * Matches a year from 1900 to 2099 at the very start, followed by a non-digit or the end:
     * "2014-05-02" gives 2014, while "20145" gives nothing.
     */
    private static final Pattern DATE = Pattern.compile("^(19[0-9]{2}|20[0-9]{2})(?:\\D|$)");
    /**
     * Finds a parenthesised year anywhere in the title, as in "Heat (1995)" giving 1995.
     */
    private static final Pattern TITLE = Pattern.compile("\\((19[0-9]{2}|20[0-9]{2})\\)");

    /**
     * Query and category must be non-null, and an empty string means no filter. Returns an empty
     * result with no current account or a non-array response; stream and parse errors propagate.
     */
    public static Result find(Context context, String type, String category, String query,
            int year, boolean favoritesOnly, BooleanSupplier cancelled) throws Exception {
        Result result = new Result();
        Account account = Account.current(context);
        if (account == null) return result;
        Set<String> hidden = LibraryUtils.getHiddenFolderKeys(context, type);
        Set<String> favorites = new HashSet<>();
        if (favoritesOnly) {
            for (MediaItem favorite : LibraryUtils.getFavorites(context, type)) favorites.add(favorite.itemId);
        }
        String needle = query.toLowerCase(Locale.ROOT);
        String action = "series".equals(type) ? "get_series" : "get_vod_streams";
        try (InputStream input = account.openApi(action, null, null);
                JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"))) {
            if (reader.peek() != JsonToken.BEGIN_ARRAY) return result;
            reader.beginArray();
            int checked = 0;
            // checked is post-incremented, so at most 300000 elements are examined; cancellation
            // and interrupt are polled once per element.
            while (!cancelled.getAsBoolean() && reader.hasNext()
                    && checked++ < 300000 && !Thread.currentThread().isInterrupted()) {
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                String id = "";
                String name = "";
                String image = "";
                String categoryId = "";
                String extension = "mp4";
                String rating = "";
                String date = "";
                long added = 0;
                while (reader.hasNext()) {
                    String property = reader.nextName();
                    JsonToken token = reader.peek();
                    // Only string and number values are read, numbers as their text; null,
                    // boolean, object and array values are skipped. A repeated or aliased key
                    // keeps the last value, so stream_id and series_id together yield whichever
                    // comes later.
                    if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                        String value = reader.nextString();
                        if ("stream_id".equals(property) || "series_id".equals(property)) id = value;
                        else if ("name".equals(property)) name = value;
                        else if ("stream_icon".equals(property) || "cover".equals(property)) image = value;
                        else if ("category_id".equals(property)) categoryId = value;
                        else if ("container_extension".equals(property)) extension = value;
                        else if ("rating".equals(property)) rating = value;
                        else if ("releaseDate".equals(property) || "release_date".equals(property)
                                || "releasedate".equals(property) || "release_year".equals(property)
                                || "year".equals(property) || "first_air_date".equals(property)) date = value;
                        else if ("added".equals(property) || "last_modified".equals(property)) {
                            // An unparsable value leaves added at its previous value, or 0 if none
                            // came before.
                            try { added = Long.parseLong(value); } catch (NumberFormatException ignored) {}
                        }
                    } else reader.skipValue();
                }
                reader.endObject();
                // Year from the release date, else from a "(YYYY)" in the title
                Matcher dMatcher = DATE.matcher(date.trim());
                Matcher tMatcher = TITLE.matcher(name);
                // Stays 0 when neither pattern matches, so undated entries are kept only when the
                // requested year is 0.
                int mediaYear = 0;
                if (dMatcher.find()) {
                    mediaYear = Integer.parseInt(dMatcher.group(1));
                } else if (tMatcher.find()) {
                    mediaYear = Integer.parseInt(tMatcher.group(1));
                }
                if (mediaYear != year || id.isEmpty() || hidden.contains(categoryId)) continue;
                if (!category.isEmpty() && !category.equals(categoryId)) continue;
                if (favoritesOnly && !favorites.contains(id)) continue;
                // Case-insensitive substring match, lowered with the root locale like the needle.
                if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)) continue;
                JSONObject json = new JSONObject()
                        .put("id", id).put("name", name).put("image", image)
                        .put("category", categoryId).put("type", type)
                        .put("extension", extension).put("rating", rating)
                        .put("added", added);
                result.items.add(MediaItem.fromJson(json));
                // Breaking here leaves the rest of the array unread; try-with-resources still
                // closes the reader and stream.
                if (result.items.size() >= 5000) {
                    result.limited = true;
                    break;
                }
            }
        }
        return result;
    }
}
