/*
 * Auto-plays the first visible live favourite a few seconds after the home screen first opens, or
 * falls back to a trending item when there is none. start loads favourites on a background thread,
 * then posts a delayed check to the main looper. The pending entry is true while that check waits,
 * so offerTrending only stores its item. After no favourites are found the entry becomes false,
 * and later offers show the item directly. cancel clears both maps.
 */
package tv.dorsavik.iptv;

import app.ui.LibraryUtils;
import app.ui.MediaItem;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.WeakHashMap;

public final class StartupFavorite {
    /**
     * Never reset here, so at most one attempt is made per process.
     */
    private static boolean attempted;
    private static final WeakHashMap<HomeActivity, Boolean> pending = new WeakHashMap<>();
    private static final WeakHashMap<HomeActivity, MediaItem> trending = new WeakHashMap<>();

    public static void start(HomeActivity home) {
        // Skipped when the activity was opened for a specific section or the EPG.
        if (attempted || !home.isHomeSection()
                || home.getIntent().hasExtra("section")
                || home.getIntent().getBooleanExtra("open_epg", false)) return;
        attempted = true;
        pending.put(home, true);
        new Thread(() -> {
            try {
                ArrayList<MediaItem> favorites = LibraryUtils.getFavorites(home, "live");
                HashSet<String> hiddenFolders = LibraryUtils.getHiddenFolderKeys(home, "live");
                // Drops nulls and favourites whose category is a hidden folder.
                favorites.removeIf(item -> item == null || hiddenFolders.contains(item.category));
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // A cancel during the 7.6-second wait removes the entry and aborts playback.
                    if (!pending.containsKey(home) || home.isFinishing() || home.isDestroyed() || !home.hasWindowFocus() || !home.isHomeSection()) {
                        cancel(home);
                        return;
                    }
                    if (favorites.isEmpty()) {
                        // No favourite to play: fall back to a trending item offered meanwhile.
                        pending.put(home, false);
                        MediaItem pendingTrending = trending.remove(home);
                        if (pendingTrending != null) offerTrending(home, pendingTrending);
                        return;
                    }
                    cancel(home);
                    PlayerActivity.openItemInFolder(home, favorites.get(0), favorites, "");
                }, 7_600L);
            } catch (Exception ignored) {
                // On failure, later trending offers are ignored because the entry is gone.
                new Handler(Looper.getMainLooper()).post(() -> pending.remove(home));
            }
        }, "VoltexStartupFavorite").start();
    }

    public static void offerTrending(HomeActivity home, MediaItem item) {
        Boolean waiting = pending.get(home);
        if (waiting == null || item == null) return;
        if (waiting) {
            trending.put(home, item);
            return;
        }
        cancel(home);
        if (!home.isFinishing() && !home.isDestroyed() && home.hasWindowFocus() && home.isHomeSection()) {
            home.showHeroItem(item);
            home.focusHomeShelf("Trending");
        }
    }

    public static void cancel(HomeActivity home) {
        pending.remove(home);
        trending.remove(home);
    }
}
