/*
 * Shifts the timestamps of EPG listings by a per-account number of minutes. bind must run first
 * for an account and stores that account's settings preferences; correct then reads offset_minutes
 * from them and rewrites the start, stop and end timestamps of each listing in place through
 * EpgOffset.apply, returning the same object it was given.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.PrefsHelper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EpgTime {
    /**
     * Weak keys let an Account that is no longer referenced elsewhere drop out together with its
     * preferences; every access is synchronized on the class.
     */
    private static final WeakHashMap<Account, SharedPreferences> SETTINGS =
            new WeakHashMap<Account, SharedPreferences>();

    public static synchronized void bind(Account account, Context context) {
        if (account == null || context == null) return;
        try { SETTINGS.put(account, PrefsHelper.getActivePrefs(context, "nova_epg_settings")); }
        catch (Exception ignored) {}
    }

    public static JSONObject correct(Account account, JSONObject data) {
        try {
            SharedPreferences preferences;
            synchronized (EpgTime.class) {
                preferences = SETTINGS.get(account);
            }
            int minutes = preferences == null ? 0 : preferences.getInt("offset_minutes", 0);
            // An unbound account, a zero offset or null data returns the input unchanged.
            if (minutes == 0 || data == null) return data;
            JSONArray listings = data.optJSONArray("epg_listings");
            if (listings == null) return data;

            for (int i = 0; i < listings.length(); i++) {
                JSONObject item = listings.optJSONObject(i);
                if (item == null) continue;
                for (String key : new String[]{"start_timestamp", "stop_timestamp",
                        "end_timestamp"}) {
                    if (!item.has(key)) continue;
                    long value = item.optLong(key, 0L);
                    // Zero or negative values stay as they are; an exception mid-loop leaves
                    // earlier items already shifted.
                    if (value > 0L) item.put(key, EpgOffset.apply(value, minutes));
                }
            }
        } catch (Exception ignored) {}
        return data;
    }
}
