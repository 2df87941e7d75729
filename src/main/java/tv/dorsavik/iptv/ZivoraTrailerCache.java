package tv.dorsavik.iptv;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.ui.Account;
import app.ui.MediaItem;

/**
 * The provider's get_vod_info / get_series_info answers kept in memory for the trailer previews,
 * per account and item, so a focused title can start its trailer without waiting for the
 * provider. The least recently used entries go first.
 */
public final class ZivoraTrailerCache {
    private static final int LIMIT = 64;
    private static final ExecutorService WARMER = Executors.newSingleThreadExecutor();
    private static final LinkedHashMap<String, JSONObject> ENTRIES = new LinkedHashMap<String, JSONObject>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) { return size() > LIMIT; }
    };

    private static String key(Account account, MediaItem item) {
        return account.server + "|" + account.username + "|" + item.type + ":" + item.itemId;
    }

    /** The cached answer for the active account, or null. */
    public static JSONObject get(Context context, MediaItem item) {
        Account account = Account.current(context);
        if (account == null) return null;
        synchronized (ENTRIES) {
            return ENTRIES.get(key(account, item));
        }
    }

    public static void put(Account account, MediaItem item, JSONObject info) {
        if (account == null || info == null) return;
        synchronized (ENTRIES) {
            ENTRIES.put(key(account, item), info);
        }
    }

    /**
     * Loads the answer in the background when it is not cached yet. Live channels and demo
     * accounts have none.
     */
    public static void warm(Activity activity, MediaItem item) {
        if (item == null || "live".equals(item.type) || get(activity, item) != null) return;
        Context context = activity.getApplicationContext();
        WARMER.execute(() -> {
            try {
                Account account = Account.current(context);
                if (account == null || account.demo) return;
                String action = "series".equals(item.type) ? "get_series_info" : "get_vod_info";
                String parameter = "series".equals(item.type) ? "series_id" : "vod_id";
                put(account, item, account.request(action, parameter, item.itemId));
            } catch (Exception ignored) {
                // A failed warm-up leaves the entry empty; the trailer lookup fetches again.
            }
        });
    }
}
