/*
 * Turns stored watch history into a per-mille value and draws it as a strip on a card. fraction
 * holds the rule, episode reads the active profile's history entry for an item, and add attaches
 * the strip or does nothing when there is no progress.
 */
package tv.dorsavik.iptv;

import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PrefsHelper;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import org.json.JSONObject;

/** Watch-progress strips for episode and poster cards. */
public final class ZivoraProgress {
    /**
     * Returns -1 without data, else 1 to 1000. For example, 600000 of 3600000 ms gives 166, while
     * 3590000 of 3600000 counts as finished (1000) because it lies within the last 30 s and past
     * the first 30 s.
     */
    public static int fraction(long position, long duration) {
        if (position <= 0 || duration <= 0) {
            return -1;
        }
        if (position > 30_000 && position >= duration - 30_000) {
            return 1000;
        }
        return (int) Math.max(1.0, Math.min(1000.0, position * 1000.0 / duration));
    }

    public static int episode(Context context, MediaItem item) {
        // A missing entry parses as empty JSON, giving 0 and so -1; any exception also returns -1.
        try {
            String json = PrefsHelper.getProfilePrefs(context, "nabawy_history",
                    PrefsHelper.getActiveId(context)).getString(LibraryUtils.itemKey(item), "{}");
            JSONObject value = new JSONObject(json);
            return fraction(value.optLong("position"), value.optLong("duration"));
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static void add(FrameLayout card, MediaItem item, boolean episode) {
        Context context = card.getContext();
        int value = episode ? episode(context, item) : PosterProgress.progress(context, item);
        if (value < 0) {
            return;
        }
        // The strip is 4dp tall but never under 2 pixels.
        int height = Math.max(2, Math.round(4 * context.getResources().getDisplayMetrics().density));
        card.addView(PosterProgress.line(context, value), new FrameLayout.LayoutParams(
                -1, height, Gravity.BOTTOM));
    }
}
