/*
 * A Runnable whose kind picks one of three jobs. Kind 0 sorts artwork cache keys so already-cached
 * ones come first, then posts the result to the main handler. Kind 1 appends a batch of entries to
 * a FolderVisibilityActivity and refreshes its list. Any other kind stores a chosen picture size
 * and updates the player's label. The four Object fields are cast differently per kind, so the
 * constructor arguments must match the kind given.
 */
package app.ui;

import android.content.Context;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.dorsavik.iptv.FolderVisibilityActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.Translation;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public DeferredTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                InverseFlagSupplier active = (InverseFlagSupplier) first;
                List<String> cacheKeys = (List<String>) second;
                Context context = (Context) third;
                ArtworkCandidateListener onWarm = (ArtworkCandidateListener) fourth;
                // The supplier is polled before and during the scan, so work stops as soon as it
                // reports false and nothing is posted.
                if (!active.getAsBoolean()) {
                    return;
                }
                // Keys whose large artwork is already cached, in memory or on disk, come first
                List<String> cachedFirst = new ArrayList<>();
                List<String> uncached = new ArrayList<>();
                for (String key : cacheKeys) {
                    if (!active.getAsBoolean()) {
                        return;
                    }
                    // Memory and disk are probed with the same ":large-v2" key form. The disk file
                    // is cacheDir/artwork/<hashed key>.webp, so both lookups must agree on that
                    // suffix.
                    boolean cached = ArtworkCache.largeCache.get(key + ":large-v2") != null;
                    if (!cached) {
                        try {
                            File file = new File(new File(context.getCacheDir(), "artwork"),
                                    ArtworkCache.hashKey(key + ":large-v2") + ".webp");
                            cached = file.isFile();
                        } catch (Exception ignored) {
                            // cache probe failure means "not cached"
                        }
                    }
                    if (cached) {
                        cachedFirst.add(key);
                    } else {
                        uncached.add(key);
                    }
                }
                // Uncached keys follow the cached ones, and each group keeps its input order. For
                // keys A, B, C with only C cached, the result is C, A, B.
                cachedFirst.addAll(uncached);
                // The sorted list, the supplier and the listener are handed to a DispatchTask
                // posted on the main handler.
                ArtworkCache.mainHandler.post(new DispatchTask(active, onWarm, cachedFirst, 0));
                return;
            }
            case 1: {
                FolderVisibilityActivity host = (FolderVisibilityActivity) first;
                ArrayList batch = (ArrayList) second;
                MultiListAdapter adapter = (MultiListAdapter) third;
                ListView list = (ListView) fourth;
                // A finishing or destroyed activity is left alone, so its adapter and list are not
                // touched.
                if (host.isFinishing() || host.isDestroyed()) {
                    return;
                }
                host.entries.addAll(batch);
                adapter.notifyDataSetChanged();
                list.requestFocus();
                return;
            }
            default: {
                PlayerActivity host = (PlayerActivity) first;
                String selected = (String) second;
                String[] labels = (String[]) third;
                String[] values = (String[]) fourth;
                // The selection is saved under "picture" in "nabawy_settings" before the video
                // size is reapplied.
                host.getSharedPreferences("nabawy_settings", Context.MODE_PRIVATE).edit().putString("picture", selected).apply();
                host.applyVideoSize();
                // labels and values are parallel arrays. The label shown is the one at the
                // selected value's position.
                int index = Arrays.asList(values).indexOf(selected);
                Translation.setText(host.playPauseLabel, "Picture size \u00b7 " + labels[index]);
                return;
            }
        }
    }
}
