package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.dorsavik.iptv.CinemaDialog;
import tv.dorsavik.iptv.LiveLayout;
import tv.dorsavik.iptv.ParentalControl;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.ZivoraCatchup;
import tv.dorsavik.iptv.ZivoraMovies;

/**
 * The local library and the per-profile, per-provider state around it: which provider a profile
 * uses, the library database that the download fills, favourites, watch history, hidden folders,
 * and the small dialogs and drawables the screens share.
 *
 * The library of a provider is one SQLite file, library-<provider>.db (see LibraryDbFilter), with
 * the tables items and folders. PRAGMA user_version is 2 once a download has completed (version 2
 * has the kind column), so a file below version 2 is a first download still in progress.
 */
public abstract class LibraryUtils {
    /** Held while a library sync is started, so the running flag and account are set together. */
    public static final Object lock = new Object();

    /** Schema version of a completed library. Readers need 2 or more for the kind column. */
    private static final int LIBRARY_VERSION = 2;

    /** SQLiteFullException past this size; LibrarySync reports it as the 512 MB library limit. */
    private static final long MAX_LIBRARY_BYTES = 512L * 1024L * 1024L;

    private static final int MAX_ITEMS_PER_TYPE = 300000;

    // ---------------------------------------------------------------- provider and profile scope

    /**
     * A ScopedContext names its provider itself; otherwise the active profile's chosen provider.
     */
    public static String getActiveProvider(Context context) {
        if (context instanceof ScopedContext) return ((ScopedContext) context).scopeName;
        return getProviderChoice(context, PrefsHelper.getActiveId(context));
    }

    /** PrefsHelper.deleteProfile removes the same key when a profile goes. */
    public static String getProviderChoice(Context context, String profileId) {
        return context.getSharedPreferences("dorsavik_profiles", Context.MODE_PRIVATE)
                .getString("provider_" + profileId, "default");
    }

    public static void saveProviderChoice(Context context, String profileId, String providerId) {
        context.getSharedPreferences("dorsavik_profiles", Context.MODE_PRIVATE).edit()
                .putString("provider_" + profileId, providerId).commit();
    }

    /**
     * Preferences of the active provider, named like PrefsHelper's profile files: the bare base
     * name for "default", otherwise base + "_server_" + provider.
     */
    public static SharedPreferences getProviderPrefs(Context context, String base) {
        String scope = getActiveProvider(context);
        return context.getSharedPreferences(base + ("default".equals(scope) ? "" : "_server_" + scope),
                Context.MODE_PRIVATE);
    }

    public static boolean isTelevision(Context context) {
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    // ---------------------------------------------------------------- library database

    private static File libraryFile(Context context) {
        // Provider ids only become part of a file name after anything but [A-Za-z0-9_.-] is
        // replaced.
        String scope = getActiveProvider(context).replaceAll("[^A-Za-z0-9_.-]", "_");
        return context.getDatabasePath("library-" + scope + ".db");
    }

    /**
     * A fresh read-only handle on the active provider's library, or null when there is none yet.
     * The caller closes it.
     */
    public static SQLiteDatabase openLibrary(Context context) {
        File file = libraryFile(context);
        if (!file.isFile()) return null;
        try {
            return SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A completed library exists. It stays true while a later update is running. */
    public static boolean isLibraryReady(Context context) {
        SQLiteDatabase db = openLibrary(context);
        if (db == null) return false;
        try {
            return db.getVersion() >= LIBRARY_VERSION;
        } catch (RuntimeException e) {
            return false;
        } finally {
            db.close();
        }
    }

    /** Time of the last completed download; 0 while one is running or none has finished. */
    public static long getLastSuccess(Context context) {
        return getProviderPrefs(context, "nabawy_sync").getLong("finished_at", 0L);
    }

    /** Reads the current row. Columns the query left out keep MediaItem's defaults. */
    public static MediaItem readItem(Cursor cursor) {
        MediaItem item = new MediaItem();
        item.type = text(cursor, "type", "vod");
        item.itemId = text(cursor, "id", "");
        item.name = text(cursor, "name", "");
        item.image = text(cursor, "image", "");
        item.category = text(cursor, "category", "");
        item.extension = text(cursor, "extension", "mp4");
        item.rating = text(cursor, "rating", "");
        item.kind = text(cursor, "kind", "");
        item.epg = text(cursor, "epg", "");
        item.parent = text(cursor, "parent", "");
        item.season = text(cursor, "season", "");
        int added = cursor.getColumnIndex("added");
        if (added >= 0 && !cursor.isNull(added)) item.added = cursor.getLong(added);
        int archive = cursor.getColumnIndex("archive");
        if (archive >= 0 && !cursor.isNull(archive)) item.archive = cursor.getInt(archive);
        return item;
    }

    private static String text(Cursor cursor, String column, String fallback) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) return fallback;
        return cursor.getString(index);
    }

    /**
     * Downloads the provider's catalogue (the demo account's comes from assets/demo_library.json)
     * and writes it as the active provider's library. Returns the counts of movies, channels and
     * series.
     *
     * A first download writes straight into the library file and announces each finished section
     * with partial_ready, so screens can show channels while movies still load; the file only
     * counts as ready once user_version is set at the end. An update of a ready library is built
     * beside it and replaces it whole at the end, so the old library stays readable and a second
     * run never adds to the first.
     */
    public static int[] rebuildLibrary(ScopedContext context, Account account, ImportProgress progress) throws Exception {
        if (account == null) throw new IllegalStateException("No provider account");
        File live = libraryFile(context);
        File dir = live.getParentFile();
        if (dir != null && !dir.isDirectory()) dir.mkdirs();
        // Room for the database file and its journal while the download is written.
        if (dir != null && dir.getUsableSpace() < 32L * 1024L * 1024L) throw new IOException("Not enough free storage");
        boolean firstDownload = !isLibraryReady(context);
        File target = firstDownload ? live : new File(live.getPath() + ".part");
        SQLiteDatabase.deleteDatabase(target);
        JSONObject demo = account.demo ? readDemoLibrary(context) : null;

        SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        int[] counts = new int[3];
        try {
            db.setMaximumSize(MAX_LIBRARY_BYTES);
            db.execSQL("CREATE TABLE items (type TEXT NOT NULL, id TEXT NOT NULL, name TEXT, image TEXT,"
                    + " category TEXT, extension TEXT, rating TEXT, added INTEGER DEFAULT 0, kind TEXT DEFAULT '',"
                    + " epg TEXT DEFAULT '', archive INTEGER DEFAULT 0, parent TEXT DEFAULT '', season TEXT DEFAULT '',"
                    + " ordinal INTEGER, PRIMARY KEY (type, id))");
            db.execSQL("CREATE TABLE folders (type TEXT NOT NULL, id TEXT NOT NULL, name TEXT, ordinal INTEGER,"
                    + " count INTEGER DEFAULT 0, PRIMARY KEY (type, id))");

            progress.phase(1, "Downloading categories");
            String[] types = {"live", "vod", "series"};
            for (String type : types) {
                try {
                    writeFolders(db, type, open(account, demo, "get_" + type + "_categories"));
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (IOException e) {
                    // The items still arrive; their folders get placeholder names ("Folder <id>"),
                    // which CategoryVisibility resolves later.
                    progress.warning("Some folder names could not be downloaded.");
                }
            }

            progress.phase(2, "Downloading live channels");
            counts[1] = writeItems(db, "live", open(account, demo, "get_live_streams"), progress);
            if (firstDownload) progress.partialReady();
            progress.phase(3, "Downloading movies");
            counts[0] = writeItems(db, "vod", open(account, demo, "get_vod_streams"), progress);
            if (firstDownload) progress.partialReady();
            progress.phase(4, "Downloading series");
            counts[2] = writeItems(db, "series", open(account, demo, "get_series"), progress);

            progress.phase(5, "Organizing your library");
            db.beginTransaction();
            try {
                // Items in a category the provider did not list still get a folder.
                db.execSQL("INSERT OR IGNORE INTO folders (type, id, name, ordinal)"
                        + " SELECT type, category, 'Folder ' || category, 1000000 FROM items"
                        + " WHERE category != '' GROUP BY type, category");
                db.execSQL("UPDATE folders SET count = (SELECT COUNT(*) FROM items"
                        + " WHERE items.type = folders.type AND items.category = folders.id)");
                db.execSQL("CREATE INDEX items_category ON items (type, category, ordinal)");
                db.execSQL("CREATE INDEX items_added ON items (type, added)");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            progress.phase(6, "Finishing up");
            db.setVersion(LIBRARY_VERSION);
        } catch (Exception e) {
            db.close();
            // An unfinished update is dropped; an unfinished first download stays below version 2
            // and is started over next time.
            if (!firstDownload) SQLiteDatabase.deleteDatabase(target);
            throw e;
        }
        db.close();
        if (!firstDownload && !target.renameTo(live)) {
            SQLiteDatabase.deleteDatabase(target);
            throw new IOException("Not enough free storage");
        }
        return counts;
    }

    private static JSONObject readDemoLibrary(Context context) throws Exception {
        try (InputStream in = context.getAssets().open("demo_library.json")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    /** The provider's answer to one action; for the demo account, the same list from assets. */
    private static InputStream open(Account account, JSONObject demo, String action) throws Exception {
        if (demo != null) {
            JSONArray list = demo.optJSONArray(action.substring(4));
            return new ByteArrayInputStream((list == null ? "[]" : list.toString()).getBytes(StandardCharsets.UTF_8));
        }
        return account.openApi(action, null, null);
    }

    private static void writeFolders(SQLiteDatabase db, String type, InputStream source) throws IOException {
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        readRows(source, rows, null, null, null);
        db.beginTransaction();
        try {
            SQLiteStatement insert = db.compileStatement(
                    "INSERT OR IGNORE INTO folders (type, id, name, ordinal) VALUES (?, ?, ?, ?)");
            int ordinal = 0;
            for (Map<String, String> row : rows) {
                String id = value(row, "category_id");
                if (id.isEmpty()) continue;
                String name = value(row, "category_name");
                insert.bindString(1, type);
                insert.bindString(2, id);
                insert.bindString(3, name.isEmpty() ? "Folder " + id : name);
                insert.bindLong(4, ordinal++);
                insert.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Streams one item list into the items table, in one transaction. Returns the rows kept. */
    private static int writeItems(SQLiteDatabase db, String type, InputStream source, ImportProgress progress) throws IOException {
        db.beginTransaction();
        try {
            SQLiteStatement insert = db.compileStatement("INSERT OR IGNORE INTO items (type, id, name, image,"
                    + " category, extension, rating, added, kind, epg, archive, parent, season, ordinal)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '', '', ?)");
            int[] kept = new int[1];
            readRows(source, null, type, insert, new Object[]{kept, progress});
            progress.downloaded(type, kept[0], true);
            db.setTransactionSuccessful();
            return kept[0];
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads a JSON array of objects (or an object whose values are objects) with a streaming
     * reader, so a large catalogue is never held in memory. Each object's plain values become a
     * row; rows either go to the list or straight into the insert statement.
     */
    private static void readRows(InputStream source, ArrayList<Map<String, String>> list, String type,
                                 SQLiteStatement insert, Object[] sink) throws IOException {
        try (JsonReader reader = new JsonReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {
            JsonToken top = reader.peek();
            boolean array = top == JsonToken.BEGIN_ARRAY;
            if (!array && top != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                return;
            }
            if (array) reader.beginArray(); else reader.beginObject();
            int ordinal = 0;
            while (reader.hasNext()) {
                if (!array) reader.nextName();
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue();
                    continue;
                }
                HashMap<String, String> row = new HashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    JsonToken token = reader.peek();
                    if (token == JsonToken.STRING || token == JsonToken.NUMBER) row.put(name, reader.nextString());
                    else if (token == JsonToken.BOOLEAN) row.put(name, String.valueOf(reader.nextBoolean()));
                    else reader.skipValue();
                }
                reader.endObject();
                if (list != null) {
                    list.add(row);
                } else if (insertItem(insert, type, row, ordinal)) {
                    ordinal++;
                    int[] kept = (int[]) sink[0];
                    kept[0]++;
                    if (kept[0] > MAX_ITEMS_PER_TYPE) throw new IOException("Provider catalog exceeds 300000 items per type");
                    if ((kept[0] & 255) == 0) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Library download stopped");
                        ((ImportProgress) sink[1]).downloaded(type, kept[0], false);
                    }
                }
            }
        }
    }

    private static boolean insertItem(SQLiteStatement insert, String type, Map<String, String> row, int ordinal) {
        boolean series = "series".equals(type);
        String id = value(row, series ? "series_id" : "stream_id");
        if (id.isEmpty()) return false;
        insert.clearBindings();
        insert.bindString(1, type);
        insert.bindString(2, id);
        insert.bindString(3, value(row, "name"));
        insert.bindString(4, value(row, series ? "cover" : "stream_icon"));
        insert.bindString(5, value(row, "category_id"));
        String extension = value(row, "container_extension");
        insert.bindString(6, "live".equals(type) ? "ts" : extension.isEmpty() && !series ? "mp4" : extension);
        insert.bindString(7, value(row, "rating"));
        insert.bindLong(8, number(value(row, series ? "last_modified" : "added")));
        insert.bindString(9, value(row, "stream_type"));
        insert.bindString(10, value(row, "epg_channel_id"));
        insert.bindLong(11, number(value(row, "tv_archive")) > 0 ? 1 : 0);
        insert.bindLong(12, ordinal);
        return insert.executeInsert() != -1;
    }

    private static String value(Map<String, String> row, String key) {
        String value = row.get(key);
        return value == null ? "" : value.trim();
    }

    private static long number(String value) {
        try {
            return value.isEmpty() ? 0L : (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // ---------------------------------------------------------------- queries and folders

    /**
     * One page of a section. folder is a folder id ("" or null for all), query a name filter.
     * The order is ZivoraMovies.order's for its worker thread, else provider order (the Live TV
     * sort for channels). Live TV in catch-up mode keeps only archived channels.
     */
    public static ArrayList<MediaItem> queryItems(Context context, String type, String folder, String query, int limit, int offset) {
        ArrayList<MediaItem> result = new ArrayList<>();
        SQLiteDatabase db = openLibrary(context);
        if (db == null) return result;
        ArrayList<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM items WHERE type=?");
        args.add(type);
        if (folder != null && !folder.isEmpty()) {
            sql.append(" AND category=?");
            args.add(folder);
        }
        if (query != null && !query.trim().isEmpty()) {
            sql.append(" AND name LIKE ?");
            args.add("%" + query.trim() + "%");
        }
        sql.append(ZivoraCatchup.restriction(context, type));
        sql.append(" ORDER BY ").append(ZivoraMovies.order("live".equals(type) ? LiveLayout.order() : "ordinal ASC, id ASC"));
        sql.append(" LIMIT ? OFFSET ?");
        args.add(String.valueOf(Math.max(0, limit)));
        args.add(String.valueOf(Math.max(0, offset)));
        try (Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (cursor.moveToNext()) result.add(readItem(cursor));
        } finally {
            db.close();
        }
        return result;
    }

    /** Name search over movies, series and channels, each without its hidden folders. */
    public static ArrayList<MediaItem> searchItems(Context context, String query, int limit, int offset) {
        ArrayList<MediaItem> result = new ArrayList<>();
        SQLiteDatabase db = openLibrary(context);
        if (db == null) return result;
        String sql = "SELECT * FROM items WHERE name LIKE ? AND ((type='vod'" + hiddenFilterClause(context, "vod")
                + ") OR (type='series'" + hiddenFilterClause(context, "series")
                + ") OR (type='live'" + hiddenFilterClause(context, "live") + "))"
                + " ORDER BY CASE type WHEN 'vod' THEN 0 WHEN 'series' THEN 1 ELSE 2 END, ordinal ASC LIMIT ? OFFSET ?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{"%" + (query == null ? "" : query.trim()) + "%",
                String.valueOf(Math.max(0, limit)), String.valueOf(Math.max(0, offset))})) {
            while (cursor.moveToNext()) result.add(readItem(cursor));
        } finally {
            db.close();
        }
        return result;
    }

    /** The newest items of a section, or of one folder of it. */
    public static ArrayList<MediaItem> getLatestItems(Context context, String type, String folder) {
        ArrayList<MediaItem> result = new ArrayList<>();
        SQLiteDatabase db = openLibrary(context);
        if (db == null) return result;
        boolean inFolder = folder != null && !folder.isEmpty();
        String sql = "SELECT * FROM items WHERE type=?" + (inFolder ? " AND category=?" : "")
                + hiddenFilterClause(context, type) + " ORDER BY added DESC, ordinal ASC LIMIT 20";
        try (Cursor cursor = db.rawQuery(sql, inFolder ? new String[]{type, folder} : new String[]{type})) {
            while (cursor.moveToNext()) result.add(readItem(cursor));
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * The folders of a section in provider order, as (count, folder id, name). Hidden folders are
     * left out unless includeHidden is set (the folder visibility screens need them all).
     */
    public static ArrayList<LabelledValue> getFolders(Context context, String type, boolean includeHidden) {
        ArrayList<LabelledValue> result = new ArrayList<>();
        SQLiteDatabase db = openLibrary(context);
        if (db == null) return result;
        Set<String> hidden = includeHidden ? Collections.<String>emptySet() : getHiddenFolderKeys(context, type);
        try (Cursor cursor = db.rawQuery("SELECT id, name, count FROM folders WHERE type=? ORDER BY ordinal ASC, name ASC",
                new String[]{type})) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                if (!hidden.contains(id)) result.add(new LabelledValue(cursor.getInt(2), id, cursor.getString(1)));
            }
        } finally {
            db.close();
        }
        // The order saved by FolderListView.saveOrder (folder ids, first to last) comes first;
        // folders it doesn't name keep their place after them (a stable sort).
        HashMap<String, Integer> saved = new HashMap<>();
        try {
            JSONArray order = new JSONArray(getProviderPrefs(context, "demo_folder_order").getString(type, "[]"));
            for (int i = 0; i < order.length(); i++) saved.put(order.optString(i), i);
        } catch (Exception ignored) {
        }
        if (!saved.isEmpty()) Collections.sort(result, new ChannelOrderComparator(0, saved));
        return result;
    }

    /**
     * The channel count places before or after key in its folder (all channels for "" or a
     * special folder), wrapping round at the ends.
     */
    public static MediaItem findAdjacentItem(Context context, String key, String folder, int count) {
        SQLiteDatabase db = openLibrary(context);
        if (db == null) return null;
        boolean inFolder = folder != null && !folder.isEmpty() && !folder.startsWith("__live_");
        String where = "type='live'" + (inFolder ? " AND category=?" : "") + ZivoraCatchup.restriction(context, "live");
        String[] args = inFolder ? new String[]{folder} : null;
        try {
            ArrayList<String> ids = new ArrayList<>();
            try (Cursor cursor = db.rawQuery("SELECT id FROM items WHERE " + where + " ORDER BY " + LiveLayout.order(), args)) {
                while (cursor.moveToNext()) ids.add(cursor.getString(0));
            }
            int index = ids.indexOf(key);
            if (index < 0 || ids.size() < 2) return null;
            String next = ids.get(Math.floorMod(index + count, ids.size()));
            try (Cursor cursor = db.rawQuery("SELECT * FROM items WHERE type='live' AND id=? LIMIT 1", new String[]{next})) {
                return cursor.moveToFirst() ? readItem(cursor) : null;
            }
        } finally {
            db.close();
        }
    }

    /**
     * " AND category NOT IN (...)" for the hidden folders of a section, or "" when none are
     * hidden. Callers append it straight after their own condition.
     */
    public static String hiddenFilterClause(Context context, String type) {
        Set<String> hidden = getHiddenFolderKeys(context, type);
        if (hidden.isEmpty()) return "";
        StringBuilder clause = new StringBuilder(" AND category NOT IN (");
        boolean first = true;
        for (String id : hidden) {
            if (!first) clause.append(',');
            DatabaseUtils.appendEscapedSQLString(clause, id);
            first = false;
        }
        return clause.append(')').toString();
    }

    /**
     * The folders kept out of a section: those the profile hid, plus the protected folders that
     * are still locked in this session (ParentalControl.filtered).
     */
    public static HashSet<String> getHiddenFolderKeys(Context context, String type) {
        return ParentalControl.filtered(context, type, rawHidden(context, type));
    }

    /** A copy of the folders the profile itself hid, for the screens that edit that choice. */
    public static HashSet<String> rawHidden(Context context, String type) {
        return new HashSet<>(PrefsHelper.getActivePrefs(context, "hidden_folders")
                .getStringSet(type, Collections.<String>emptySet()));
    }

    /** The folder ids chosen for a home shelf source, in the order they were saved. */
    public static LinkedHashSet<String> loadHomeSources(Context context, String source) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        try {
            JSONArray saved = new JSONArray(getProviderPrefs(context, "tv_home_sources").getString(source, "[]"));
            for (int i = 0; i < saved.length(); i++) result.add(saved.optString(i));
        } catch (Exception ignored) {
        }
        return result;
    }

    // ---------------------------------------------------------------- favourites, history, progress

    /** "type:id", the key of an item in the favourites and history stores. */
    public static String itemKey(MediaItem item) {
        return item.type + ":" + item.itemId;
    }

    /** Episodes share their series' key, so a series shows the progress of its latest episode. */
    public static String historyKey(MediaItem item) {
        return item.parent != null && !item.parent.isEmpty() ? item.type + ":" + item.parent : itemKey(item);
    }

    private static SharedPreferences favorites(Context context) {
        return PrefsHelper.getActivePrefs(context, "nabawy_favorites");
    }

    public static ArrayList<MediaItem> getFavorites(Context context, String type) {
        ArrayList<MediaItem> result = new ArrayList<>();
        for (Object value : favorites(context).getAll().values()) {
            try {
                MediaItem item = MediaItem.fromJson(new JSONObject(String.valueOf(value)));
                if (type == null || type.equals(item.type)) result.add(item);
            } catch (Exception ignored) {
            }
        }
        result.sort((a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name)));
        return result;
    }

    public static boolean isFavorite(Context context, MediaItem item) {
        return item != null && favorites(context).contains(itemKey(item));
    }

    public static void toggleFavorite(Context context, MediaItem item) {
        if (item == null) return;
        SharedPreferences favorites = favorites(context);
        String key = itemKey(item);
        if (favorites.contains(key)) favorites.edit().remove(key).commit();
        else favorites.edit().putString(key, item.toJson().toString()).commit();
    }

    private static JSONObject historyEntry(Context context, MediaItem item, String profileId) {
        try {
            String saved = PrefsHelper.getProfilePrefs(context, "nabawy_history", profileId).getString(itemKey(item), null);
            return saved == null ? null : new JSONObject(saved);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean finished(long position, long duration) {
        return duration > 0 && position >= duration * 95 / 100;
    }

    /** Where to resume an item; 0 when it was never started or was watched to the end. */
    public static long getSavedPosition(Context context, MediaItem item, String profileId) {
        JSONObject entry = item == null ? null : historyEntry(context, item, profileId);
        if (entry == null) return 0L;
        long position = entry.optLong("position"), duration = entry.optLong("duration");
        return finished(position, duration) ? 0L : Math.max(0L, position);
    }

    public static long getSavedDuration(Context context, MediaItem item) {
        JSONObject entry = item == null ? null : historyEntry(context, item, PrefsHelper.getActiveId(context));
        return entry == null ? 0L : Math.max(0L, entry.optLong("duration"));
    }

    /**
     * Stores the item with its position, duration and time watched, and stamps _changed_at so the
     * home screens rebuild their progress rows. Channels keep no progress.
     */
    public static void saveWatchProgress(Context context, MediaItem item, long position, long duration, String profileId) {
        if (item == null || "live".equals(item.type) || position <= 0) return;
        try {
            long now = System.currentTimeMillis();
            JSONObject entry = item.toJson().put("position", position).put("duration", Math.max(0L, duration)).put("watched", now);
            PrefsHelper.getProfilePrefs(context, "nabawy_history", profileId).edit()
                    .putString(itemKey(item), entry.toString()).putLong("_changed_at", now).apply();
            // A watched title joins the profile's favourites once (AutoFavorite), from the same
            // 1000 ms on that AutoFavorite.importExisting takes from the history.
            if (position >= 1000) tv.dorsavik.iptv.AutoFavorite.record(context, item, profileId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Started and unfinished movies and episodes of the active profile (type null for both),
     * newest first, one per movie or series.
     */
    public static ArrayList<MediaItem> getContinueWatching(Context context, String type) {
        LinkedHashMap<String, Object[]> latest = new LinkedHashMap<>();
        for (Object value : PrefsHelper.getActivePrefs(context, "nabawy_history").getAll().values()) {
            try {
                JSONObject entry = new JSONObject(String.valueOf(value));
                MediaItem item = MediaItem.fromJson(entry);
                if (!"vod".equals(item.type) && !"series".equals(item.type)) continue;
                if (type != null && !type.equals(item.type)) continue;
                long position = entry.optLong("position"), watched = entry.optLong("watched");
                if (position <= 0 || finished(position, entry.optLong("duration"))) continue;
                Object[] old = latest.get(historyKey(item));
                if (old == null || watched > (Long) old[0]) latest.put(historyKey(item), new Object[]{watched, item});
            } catch (Exception ignored) {
            }
        }
        ArrayList<Object[]> entries = new ArrayList<>(latest.values());
        entries.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        ArrayList<MediaItem> result = new ArrayList<>();
        for (Object[] entry : entries) result.add((MediaItem) entry[1]);
        return result;
    }

    public static long getHistoryChangedAt(Context context) {
        return PrefsHelper.getActivePrefs(context, "nabawy_history").getLong("_changed_at", 0L);
    }

    /** Removes an item (for an episode, its whole series) from Continue Watching. */
    public static void dismissHistoryItem(Context context, MediaItem item) {
        SharedPreferences history = PrefsHelper.getActivePrefs(context, "nabawy_history");
        String key = historyKey(item);
        SharedPreferences.Editor editor = history.edit();
        for (Map.Entry<String, ?> entry : history.getAll().entrySet()) {
            try {
                if (key.equals(historyKey(MediaItem.fromJson(new JSONObject(String.valueOf(entry.getValue())))))) {
                    editor.remove(entry.getKey());
                }
            } catch (Exception ignored) {
            }
        }
        editor.putLong("_changed_at", System.currentTimeMillis()).apply();
    }

    // ---------------------------------------------------------------- dialogs and drawables

    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * The rounded card, field and button background. active fills it brighter (selected tab,
     * focused row, saved item); bordered adds the outline.
     */
    public static Drawable createRoundedBackground(Context context, int radiusDp, boolean active, boolean bordered) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(context, radiusDp));
        background.setColor(active ? 0x33FFFFFF : 0x14FFFFFF);
        if (bordered) background.setStroke(Math.max(1, dp(context, active ? 2 : 1)), active ? 0xFFFFFFFF : 0x26FFFFFF);
        return background;
    }

    /** The bright pill of the main action button (dark text on it). */
    public static Drawable createGradientBackground(Context context) {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFFFFF, 0xFFD9DEE5});
        background.setCornerRadius(dp(context, 24));
        return background;
    }

    /**
     * Shows panel in dialog, widthDp wide (heightDp high, or as high as its content for 0), next
     * to anchor when there is one, else centred, dimming the screen behind by dim.
     */
    public static void showAnchoredPanel(Activity activity, Dialog dialog, View anchor, View panel, int widthDp, int heightDp, float dim) {
        try {
            if (dialog.getWindow() != null) dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (RuntimeException ignored) {
            // The caller had already given the dialog its content.
        }
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            int width = Math.min(dp(activity, widthDp), screenWidth - dp(activity, 24));
            int height = heightDp > 0 ? Math.min(dp(activity, heightDp), screenHeight - dp(activity, 24))
                    : WindowManager.LayoutParams.WRAP_CONTENT;
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            params.height = height;
            params.dimAmount = dim;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            if (anchor != null && anchor.isAttachedToWindow()) {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                params.gravity = Gravity.TOP | Gravity.START;
                params.x = Math.max(0, Math.min(location[0], screenWidth - width));
                int below = location[1] + anchor.getHeight();
                params.y = heightDp > 0 && below + height > screenHeight ? Math.max(0, screenHeight - height) : below;
            } else {
                params.gravity = Gravity.CENTER;
            }
            window.setAttributes(params);
        }
        dialog.show();
    }

    /**
     * A list of choices (with optional second lines) under a title and message. The selected row
     * is ticked. A choice closes the dialog and runs its action.
     */
    public static Dialog showChoiceDialog(Activity activity, View anchor, String title, String message, String[] items,
                                          String[] subtitles, int selected, Runnable[] actions, int widthDp) {
        Dialog dialog = new Dialog(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 16);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xF2181A1F);
        card.setCornerRadius(dp(activity, 18));
        panel.setBackground(card);
        if (title != null && !title.isEmpty()) {
            TextView heading = new TextView(activity);
            heading.setText(title);
            heading.setTextColor(0xFFF2F6FB);
            heading.setTextSize(18);
            heading.setTypeface(Typeface.DEFAULT_BOLD);
            panel.addView(heading);
        }
        if (message != null && !message.isEmpty()) {
            TextView text = new TextView(activity);
            text.setText(message);
            text.setTextColor(0xFFBFC6CF);
            text.setTextSize(13);
            text.setPadding(0, dp(activity, 6), 0, 0);
            panel.addView(text);
        }
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        View focus = null;
        for (int i = 0; items != null && i < items.length; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
            row.setFocusable(true);
            row.setClickable(true);
            row.setBackground(createRoundedBackground(activity, 12, i == selected, false));
            row.setOnFocusChangeListener((view, hasFocus) -> view.setBackground(
                    createRoundedBackground(view.getContext(), 12, hasFocus, hasFocus)));
            TextView label = new TextView(activity);
            label.setText((i == selected ? "✓  " : "") + items[i]);
            label.setTextColor(0xFFF2F6FB);
            label.setTextSize(15);
            row.addView(label);
            if (subtitles != null && i < subtitles.length && subtitles[i] != null && !subtitles[i].isEmpty()) {
                TextView subtitle = new TextView(activity);
                subtitle.setText(subtitles[i]);
                subtitle.setTextColor(0xFF9FA7B2);
                subtitle.setTextSize(12);
                row.addView(subtitle);
            }
            final Runnable action = actions != null && i < actions.length ? actions[i] : null;
            row.setOnClickListener(view -> {
                dialog.dismiss();
                if (action != null) action.run();
            });
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.topMargin = dp(activity, 6);
            list.addView(row, rowParams);
            if (focus == null || i == selected) focus = row;
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2);
        scrollParams.topMargin = dp(activity, 8);
        panel.addView(scroll, scrollParams);
        showAnchoredPanel(activity, dialog, anchor, panel, widthDp, 0, 0.4f);
        if (focus != null) focus.requestFocus();
        return dialog;
    }

    public static void showPrivacyDialog(Activity activity) {
        new CinemaDialog(activity)
                .setTitle("Privacy and terms")
                .setMessage("Your provider sign-in, library, favourites, watch history and settings are kept on this"
                        + " device. The app downloads the library and streams from the provider you added; artwork,"
                        + " trailers and programme details come from the services that supply them. Use the app only"
                        + " with content you have the right to watch.")
                .setPositiveButton("Done", null)
                .show();
    }

    /** Which section's folders to show or hide; each opens the folder visibility screen. */
    public static void showHiddenFoldersDialog(Activity activity) {
        showChoiceDialog(activity, activity.getCurrentFocus(), "Hidden folders", "Show or hide folders for this profile",
                new String[]{"Movies", "Series", "Live TV"}, null, -1,
                new Runnable[]{new FolderLaunchTask(activity, 1), new FolderLaunchTask(activity, 2), new FolderLaunchTask(activity, 3)},
                350);
    }

    // ---------------------------------------------------------------- player and images

    /**
     * Picture-in-picture parameters for the current video: its aspect ratio (held within the
     * 2.39:1 the system allows), the video area as the transition hint, and from Android 12
     * automatic entry while playback can go on in the small window.
     */
    public static PictureInPictureParams buildPipParams(PlayerActivity player) {
        PictureInPictureParams.Builder builder = ApiCompat.newPipParamsBuilder();
        int width = player.fixedWidth > 0 ? player.fixedWidth : 16;
        int height = player.fixedHeight > 0 ? player.fixedHeight : 9;
        Rational ratio = new Rational(width, height);
        if (ratio.floatValue() > 2.39f) ratio = new Rational(239, 100);
        else if (ratio.floatValue() < 1 / 2.39f) ratio = new Rational(100, 239);
        builder.setAspectRatio(ratio);
        if (player.videoContainer != null) {
            Rect hint = new Rect();
            if (player.videoContainer.getGlobalVisibleRect(hint)) builder.setSourceRectHint(hint);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(player.canEnterPip());
            MetricsBuilders.enableSeamlessResize(builder);
        }
        return builder.build();
    }

    /** The largest power of two that keeps both sides at or above max (1 for small images). */
    public static int computeSampleSize(int width, int height, int max) {
        int sample = 1;
        while (width / (sample * 2) >= max && height / (sample * 2) >= max) sample *= 2;
        return sample;
    }

    public static String normalizeScaleMode(String mode) {
        return "zoom".equals(mode) || "stretch".equals(mode) ? mode : "fit";
    }

    /**
     * Draws the demo library's demo:// artwork as a plain placeholder: a colour gradient picked
     * from the name with the name written on it. Logos are square, posters 2:3, large ones 16:9.
     */
    public static Bitmap loadPoster(Context context, String url, boolean large) {
        Uri uri = Uri.parse(url);
        String kind = uri.getHost() == null ? "" : uri.getHost();
        String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().replace('_', ' ');
        int width = large ? 1280 : "logo".equals(kind) ? 320 : 342;
        int height = large ? 720 : "logo".equals(kind) ? 320 : 513;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float hue = (name.hashCode() & 0x7FFFFFFF) % 360;
        int top = Color.HSVToColor(new float[]{hue, 0.55f, 0.55f});
        int bottom = Color.HSVToColor(new float[]{(hue + 40) % 360, 0.65f, 0.22f});
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 0, height, top, bottom, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        paint.setColor(0xFFF2F6FB);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(width, height) / 9f);
        float textWidth = paint.measureText(name);
        if (textWidth > width * 0.9f) paint.setTextSize(paint.getTextSize() * width * 0.9f / textWidth);
        canvas.drawText(name, width / 2f, height / 2f, paint);
        return bitmap;
    }
}
