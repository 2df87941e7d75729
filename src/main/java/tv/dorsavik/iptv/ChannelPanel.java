package tv.dorsavik.iptv;

import app.ui.ChannelDrawer;
import app.ui.LibraryUtils;
import app.ui.MediaItem;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Closes the channel and category panels once they have gone 3.5 seconds
 * without a touch or a key press.
 */
public final class ChannelPanel {

    private static final long CLOSE_AFTER = 3500;
    /**
     * Uses the main looper so the close runs on the UI thread, where dialogs may be dismissed.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one pending close per drawer. Keys are held weakly.
     */
    private static final WeakHashMap<ChannelDrawer, Runnable> pending = new WeakHashMap<>();

    /** Starts the timeout for the channel panel and restarts it on every touch. */
    public static void bind(ChannelDrawer drawer) {
        bindDialog(drawer, drawer.dialog);
        drawer.channelList.setOnTouchListener((view, motion) -> {
            schedule(drawer);
            // Returning false lets the list handle the touch as usual.
            return false;
        });
        schedule(drawer);
    }

    /** Watch the category list as well. */
    public static void bindCategory(ChannelDrawer drawer, ListView categoryList) {
        bindDialog(drawer, drawer.popupDialog);
        categoryList.setOnTouchListener((view, motion) -> {
            schedule(drawer);
            return false;
        });
        schedule(drawer);
    }

    private static void bindDialog(final ChannelDrawer drawer, Dialog drawerDialog) {
        drawerDialog.setOnKeyListener((dialog, keyCode, event) -> {
            // Only key-down restarts the timer, so one press restarts it once and not twice.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                schedule(drawer);
            return false;
        });
    }

    /** Stops a pending close. */
    public static void cancel(ChannelDrawer drawer) {
        Runnable close = pending.remove(drawer);
        if (close != null)
            handler.removeCallbacks(close);
    }

    /** Marks a channel as selected, redraws the list and restarts the timeout. */
    public static void selected(ChannelDrawer drawer, MediaItem channel) {
        drawer.sourceId = channel.itemId;
        drawer.adapter.notifyDataSetChanged();
        schedule(drawer);
    }

    private static void schedule(final ChannelDrawer drawer) {
        // The old close must be removed first. Otherwise it would still fire and close the panel
        // early.
        Runnable previous = pending.remove(drawer);
        if (previous != null)
            handler.removeCallbacks(previous);

        Runnable close = () -> {
            pending.remove(drawer);
            // The category dialog may not exist, but the channel dialog is assumed to exist.
            if (drawer.popupDialog != null && drawer.popupDialog.isShowing())
                drawer.popupDialog.dismiss();
            if (drawer.dialog.isShowing())
                drawer.dialog.dismiss();
        };
        pending.put(drawer, close);
        handler.postDelayed(close, CLOSE_AFTER);
    }

    /** Returns up to count live favourites, starting at position limit. */
    public static ArrayList<MediaItem> favorites(Context context, int count, int limit) {
        ArrayList<MediaItem> all = LibraryUtils.getFavorites(context, "live");
        // Both ends are clamped to the list size. With 10 favourites, limit 8 and count 5, items 8
        // and 9 are returned.
        int from = Math.min(limit, all.size());
        int to = Math.min(count + from, all.size());
        // Copies the range so the result does not depend on the full list.
        return new ArrayList<>(all.subList(from, to));
    }
}
