/*
 * Keeps a per-profile list of recently watched live channels as a JSON array in shared
 * preferences, newest first. save moves a channel to the front, drops any older copy with the same
 * item key and keeps at most 40. load returns the channels in order, leaving out those whose
 * category is a hidden live folder.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveHistory {
    private static final int MAX_ITEMS = 40;

    public static ArrayList<MediaItem> load(Context context) {
        ArrayList<MediaItem> channels = new ArrayList<>();
        // A malformed entry stops loading at that point, and the channels read so far are
        // returned.
        try {
            JSONArray array = new JSONArray(prefs(context).getString("items", "[]"));
            for (int i = 0; i < array.length(); i++) {
                MediaItem channel = MediaItem.fromJson(array.getJSONObject(i));
                if (!LibraryUtils.getHiddenFolderKeys(context, "live")
                        .contains(channel.category)) channels.add(channel);
            }
        } catch (Exception ignored) {}
        return channels;
    }

    public static void save(Context context, MediaItem channel) {
        if (channel == null || !"live".equals(channel.type)) return;
        try {
            SharedPreferences prefs = prefs(context);
            JSONArray old = new JSONArray(prefs.getString("items", "[]"));
            JSONArray next = new JSONArray();
            next.put(channel.toJson());
            String key = LibraryUtils.itemKey(channel);
            // With 40 stored, the new channel plus the first 39 old entries fill the list, and the
            // oldest entry is dropped.
            for (int i = 0; i < old.length() && next.length() < MAX_ITEMS; i++) {
                JSONObject item = old.getJSONObject(i);
                if (!key.equals(LibraryUtils.itemKey(MediaItem.fromJson(item))))
                    next.put(item);
            }
            prefs.edit().putString("items", next.toString()).apply();
        } catch (Exception ignored) {}
    }

    private static SharedPreferences prefs(Context context) {
        return PrefsHelper.getProfilePrefs(context, "dorsavik_live_recent", PrefsHelper.getActiveId(context));
    }
}
