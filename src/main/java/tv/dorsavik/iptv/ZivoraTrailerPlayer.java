package tv.dorsavik.iptv;

import app.ui.MediaItem;
import app.ui.UiHelper;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * The full-screen trailer of the details page ("▶ Trailer", MovieDiscovery). The page's own
 * background preview (a HomeTrailer playing in the background frame behind the page) is promoted:
 * every layer of the page above that frame is hidden, so the running trailer fills the screen.
 * While the preview is still looking up or loading its trailer a loading line shows, and after 30
 * seconds without playback it says the trailer is unavailable. Back closes it and the page comes
 * back with focus where it was; a trailer that ends or stops closes it too.
 */
public final class ZivoraTrailerPlayer {
    /** At most one player per details screen; weak keys let a finished screen go. */
    private static final WeakHashMap<DetailsActivity, ZivoraTrailerPlayer> OPEN = new WeakHashMap<>();

    private final DetailsActivity activity;
    private final HomeTrailer trailer;
    private final MediaItem item;
    private final ArrayList<View> hidden = new ArrayList<>();
    private final View focused;
    private final TextView status;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long openedAt = System.currentTimeMillis();
    private final Runnable watch = new Runnable() { @Override public void run() { watch(); } };

    private ZivoraTrailerPlayer(DetailsActivity activity, View host, HomeTrailer trailer, MediaItem item) {
        this.activity = activity;
        this.trailer = trailer;
        this.item = item;
        focused = activity.getCurrentFocus();
        // Everything drawn over the background frame (shade, page, bars) is hidden; the frame and
        // the scene below it stay.
        ViewGroup root = (ViewGroup) host.getParent();
        for (int index = root.indexOfChild(host) + 1; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if (child.getVisibility() == View.VISIBLE) {
                child.setVisibility(View.INVISIBLE);
                hidden.add(child);
            }
        }
        status = UiHelper.createTextView(activity, "Loading trailer…", 16, 0xffe0e8ef);
        status.setGravity(Gravity.CENTER);
        root.addView(status, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    }

    /**
     * Opens the player for the item of the details page. A preview that is already playing goes
     * full screen at once; a stopped preview (window focus was lost) is started again.
     */
    public static void open(DetailsActivity activity, View host, HomeTrailer trailer, MediaItem item) {
        if (OPEN.containsKey(activity)) return;
        trailer.ensureFavorite(item);
        ZivoraTrailerPlayer player = new ZivoraTrailerPlayer(activity, host, trailer, item);
        OPEN.put(activity, player);
        player.watch();
    }

    /**
     * Consumes the keys while a player is open on this screen (volume keys excepted): Back
     * closes it, everything else is swallowed, so neither focus nor clicks reach the hidden page.
     */
    public static boolean onKey(DetailsActivity activity, KeyEvent event) {
        ZivoraTrailerPlayer player = OPEN.get(activity);
        if (player == null) return false;
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN || code == KeyEvent.KEYCODE_VOLUME_MUTE)
            return false;
        if ((code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) && event.getAction() == KeyEvent.ACTION_UP)
            player.close();
        return true;
    }

    /**
     * Polled every 500 ms: the loading line goes once the trailer plays; when the preview is
     * neither playing nor waiting for its item any more (it ended, stopped or the page closed)
     * the player closes.
     */
    private void watch() {
        if (OPEN.get(activity) != this) return;
        if (activity.isFinishing() || activity.isDestroyed()) { close(); return; }
        boolean playing = trailer.isPlaying();
        boolean waiting = !playing && trailer.waitingFor(item);
        if (!playing && !waiting) { close(); return; }
        if (playing) status.setVisibility(View.GONE);
        else if (System.currentTimeMillis() - openedAt >= 30_000L) Translation.setText(status, "This trailer is unavailable right now");
        handler.postDelayed(watch, 500);
    }

    private void close() {
        if (OPEN.get(activity) != this) return;
        OPEN.remove(activity);
        handler.removeCallbacks(watch);
        if (status.getParent() instanceof ViewGroup) ((ViewGroup) status.getParent()).removeView(status);
        for (View view : hidden) view.setVisibility(View.VISIBLE);
        hidden.clear();
        if (focused != null) focused.requestFocus();
    }
}
