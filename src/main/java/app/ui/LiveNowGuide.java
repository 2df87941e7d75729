/*
 * Shows a three-row programme list for the channel chosen in a live preview, built inside a
 * vertical layout that the caller supplies. Static entry points look up the guide registered for a
 * preview in a weak map and forward channel changes, focus changes, key presses and pushed guide
 * rows to it; calls for a preview with no live guide are ignored. A channel change fetches
 * listings on a shared two-thread pool and posts the merge back to the main thread, where a
 * generation counter drops results for superseded channels or detached views. Each state change
 * ends in a full rebuild of the rows, and a 30-second tick keeps the top row on the programme
 * airing now until the user moves the selection.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import tv.dorsavik.iptv.ZivoraCatchup;

/** Compact programme guide owned by the live preview panel. */
public final class LiveNowGuide {
    /**
     * Both the key and the value are weak, so the map itself keeps neither a preview nor its guide
     * alive; the guide stays reachable through the detach listener and handler callbacks it
     * registers on its own root and handler.
     */
    private static final WeakHashMap<LivePreview, WeakReference<LiveNowGuide>> GUIDES = new WeakHashMap<>();
    /**
     * Returns null both when the preview has no entry and when the referenced guide has already
     * been collected.
     */
    private static LiveNowGuide guide(LivePreview preview) { WeakReference<LiveNowGuide> r = GUIDES.get(preview); return r == null ? null : r.get(); }
    /**
     * Shared by every guide, so at most two fetches run at once and the rest queue.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);
    private static final int PANEL = 0xff1a1e29;
    private static final int WHITE = 0xfff7f7fa;
    private static final int RED = 0xffb6283f;

    private final LivePreview preview;
    private final Activity activity;
    private final LinearLayout root;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ArrayList<LiveEpgPanel.Program> programmes = new ArrayList<LiveEpgPanel.Program>();
    /**
     * Formats such as "5 Mar" and "21:30" are combined in render into the time column of each row.
     */
    private final SimpleDateFormat date = new SimpleDateFormat("d MMM", Locale.getDefault());
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private MediaItem channel;
    /**
     * The selected value is the index of the top visible row, or -1 when nothing is airing now.
     * The generation value rises on each channel change, replacement or detach, which invalidates
     * fetch results still in flight.
     */
    private int selected, generation;
    /**
     * Once userMoved is set, the tick and incoming rows stop moving the selection back to the
     * current programme, until the next channel change resets it.
     */
    private boolean focused, loading, userMoved;

    private LiveNowGuide(LivePreview preview, LinearLayout root) {
        this.preview = preview;
        this.activity = preview.host;
        this.root = root;
        root.removeAllViews();
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(6);
        root.setPadding(pad, dp(4), pad, dp(4));
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            public void onViewDetachedFromWindow(View view) {
                // Detaching bumps the generation, drops pending ticks and posted results, and
                // unregisters the guide, so nothing touches the removed view afterwards.
                generation++;
                ui.removeCallbacksAndMessages(null);
                GUIDES.remove(LiveNowGuide.this.preview);
            }
        });
        render();
        ui.postDelayed(this::tick, 30_000L);
    }

    public static boolean attach(LivePreview preview, LinearLayout root, ScrollView legacyScroll) {
        // Registers nothing and returns false when there is no preview or catch-up is active for
        // its host.
        if (preview == null || ZivoraCatchup.active(preview.host)) return false;
        LiveNowGuide old = guide(preview);
        // The previous guide's pending fetch result and ticks are cancelled before the new guide
        // replaces its map entry.
        if (old != null) { old.generation++; old.ui.removeCallbacksAndMessages(null); }
        GUIDES.put(preview, new WeakReference<>(new LiveNowGuide(preview, root)));
        return true;
    }

    /**
     * Checks only for the key, so this can be true while the weakly held guide has already been
     * collected.
     */
    public static boolean owns(LivePreview preview) { return GUIDES.containsKey(preview); }
    public static void begin(LivePreview preview, MediaItem item) {
        LiveNowGuide guide = guide(preview);
        if (guide != null) guide.beginChannel(item);
    }
    public static void focus(LivePreview preview, boolean value) {
        LiveNowGuide guide = guide(preview);
        if (guide != null) { guide.focused = value; guide.render(); }
    }
    public static boolean handle(LivePreview preview, int code, KeyEvent event) {
        LiveNowGuide guide = guide(preview);
        return guide != null && guide.onKey(code, event);
    }
    public static void update(LivePreview preview, JSONArray rows) {
        LiveNowGuide guide = guide(preview);
        if (guide != null) guide.updateRows(rows);
    }

    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private TextView label(String text, int sp) {
        TextView view = new TextView(activity);
        view.setText(text); view.setTextColor(WHITE); view.setTextSize(sp);
        view.setGravity(Gravity.CENTER_VERTICAL); view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }
    private GradientDrawable frame(int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(PANEL); drawable.setCornerRadius(dp(5));
        drawable.setStroke(Math.max(1, dp(1)), stroke); return drawable;
    }
    private void tick() {
        // Rescheduling stops once the root is detached, which ends the 30-second loop.
        if (!root.isAttachedToWindow()) return;
        if (!userMoved) selected = currentIndex(programmes, System.currentTimeMillis());
        render();
        ui.postDelayed(this::tick, 30_000L);
    }
    /**
     * Returns the first row in list order whose end is after now, or -1 when the list is empty or
     * every row has ended. For example, rows ending at 10:00, 11:00 and 12:00 with now at 10:30
     * give index 1.
     */
    static int currentIndex(ArrayList<LiveEpgPanel.Program> rows, long now) {
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).end > now) return i;
        return -1;
    }

    private void beginChannel(MediaItem item) {
        // The same object or the same non-null item id is ignored, so repeated calls do not clear
        // the list, reset the selection or fetch again.
        if (item == channel || (item != null && channel != null && item.itemId != null && item.itemId.equals(channel.itemId))) return;
        channel = item; programmes.clear(); selected = 0; userMoved = false;
        final int token = ++generation;
        // A null item or an empty id shows the empty state without starting a fetch.
        if (item == null || TextUtils.isEmpty(item.itemId)) { loading = false; render(); return; }
        loading = true; render();
        final String id = item.itemId;
        WORKERS.execute(() -> {
            ArrayList<LiveEpgPanel.Program> rows = new ArrayList<LiveEpgPanel.Program>();
            // A missing account or any exception leaves the rows empty, so the guide settles on
            // "No programme information available".
            try { Account account = Account.current(activity); if (account != null) LiveEpgPanel.merge(rows, LiveEpgPanel.fetch(account, id)); }
            catch (Exception ignored) {}
            ui.post(() -> {
                // A result is discarded when a newer channel, replacement or detach has bumped the
                // generation since this fetch started.
                if (token != generation || !root.isAttachedToWindow()) return;
                // The rows are merged rather than assigned because pushed rows from updateRows may
                // already be in the list.
                LiveEpgPanel.merge(programmes, rows); loading = false;
                if (!userMoved) selected = currentIndex(programmes, System.currentTimeMillis());
                render();
            });
        });
    }

    private void updateRows(JSONArray rows) {
        // Pushed rows apply only while this guide's channel id matches the preview's current
        // channel id.
        if (channel == null || preview.channel == null || !TextUtils.equals(channel.itemId, preview.channel.itemId)) return;
        ArrayList<LiveEpgPanel.Program> parsed = new ArrayList<LiveEpgPanel.Program>();
        LiveEpgPanel.add(parsed, rows, false); LiveEpgPanel.merge(programmes, parsed);
        if (!userMoved) selected = currentIndex(programmes, System.currentTimeMillis());
        render();
    }

    private void render() {
        root.removeAllViews();
        TextView header = label((channel == null ? "Select a channel" : channel.name) + "  ·  Programme Guide", 16);
        header.setTypeface(null, Typeface.BOLD); root.addView(header, new LinearLayout.LayoutParams(-1, dp(30)));
        if (programmes.isEmpty()) {
            TextView empty = label(loading ? "Loading programmes…" : "No programme information available", 14);
            empty.setPadding(dp(6), 0, 0, 0); root.addView(empty, new LinearLayout.LayoutParams(-1, dp(45))); return;
        }
        // A negative selection that the user did not set means no programme is airing now, so a
        // message is shown instead of rows.
        if (selected < 0 && !userMoved) {
            TextView empty = label("No current programme information", 14); empty.setPadding(dp(6), 0, 0, 0);
            root.addView(empty, new LinearLayout.LayoutParams(-1, dp(45))); return;
        }
        // Clamps the top row into the list. For example, a selection of 7 with 5 programmes
        // becomes 4.
        selected = Math.max(0, Math.min(selected, programmes.size() - 1));
        long now = System.currentTimeMillis();
        for (int row = 0; row < 3; row++) {
            final int index = selected + row;
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL); line.setPadding(dp(8), 0, dp(8), 0);
            boolean selectedRow = focused && row == 0;
            line.setBackground(frame(selectedRow ? RED : WHITE));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(42)); lp.topMargin = dp(3);
            root.addView(line, lp);
            // Rows that run past the end of the list, such as the last two rows when the top row
            // is the final programme, show a placeholder.
            if (index >= programmes.size()) { line.addView(label("No programme information", 13)); continue; }
            LiveEpgPanel.Program item = programmes.get(index); boolean current = item.start <= now && item.end > now;
            String when = date.format(new Date(item.start)) + "  ·  " + time.format(new Date(item.start)) + " – " + time.format(new Date(item.end));
            TextView timing = label(when, 13); timing.setTextColor(selectedRow ? RED : WHITE);
            line.addView(timing, new LinearLayout.LayoutParams(dp(150), -1));
            TextView title = label(item.title, 14); title.setTypeface(null, Typeface.BOLD); title.setTextColor(selectedRow ? RED : WHITE);
            line.addView(title, new LinearLayout.LayoutParams(0, -1, 1f));
            if (current) { TextView live = label("NOW", 11); live.setTextColor(RED); live.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); line.addView(live, new LinearLayout.LayoutParams(dp(40), -1)); }
            line.setContentDescription(when + " " + item.title + (current ? " now" : ""));
            // Tapping a row makes it the top row and stops automatic tracking of the current
            // programme.
            line.setOnClickListener(v -> { selected = index; userMoved = true; render(); });
        }
    }

    private boolean onKey(int code, KeyEvent event) {
        boolean enter = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) return false;
        // Left returns false so the caller can move focus away. Up, down, right and enter are
        // consumed on both key-down and key-up, but they act only on key-down; right and enter are
        // consumed with no effect.
        if (!enter && code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        // Up with no current programme jumps to the last programme. Down stops at the last index,
        // so with 4 programmes a selection of 3 stays at 3.
        if (code == KeyEvent.KEYCODE_DPAD_UP && selected < 0 && !programmes.isEmpty()) { selected = programmes.size() - 1; userMoved = true; render(); }
        else if (code == KeyEvent.KEYCODE_DPAD_UP && selected > 0) { selected--; userMoved = true; render(); }
        if (code == KeyEvent.KEYCODE_DPAD_DOWN && selected < programmes.size() - 1) { selected++; userMoved = true; render(); }
        return true;
    }
}
