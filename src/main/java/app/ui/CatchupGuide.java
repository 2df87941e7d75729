/*
 * Shows a catch-up guide for the live channel chosen in a LivePreview and keeps a per-account list
 * of saved programmes. Each guide is bound to its preview in a weak static map used by the static
 * entry points; listings load on a shared two-thread pool and are applied on the main thread only
 * while a generation counter still matches. D-pad keys move a selection between each row and its
 * save star. Static helpers add a Favorite Programs entry and saved-programmes column to a
 * LiveTvLayout, and replayUrl turns the extras set by launchReplay into a timeshift address.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.WeakHashMap;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.dorsavik.iptv.LiveLayout;
import tv.dorsavik.iptv.ParentalControl;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.ZivoraCatchup;

/**
 * Catch-up programme guide. {@link #attach} returns false when catch-up is
 * inactive, and callers then keep their normal behaviour.
 */
public final class CatchupGuide {

    /**
     * PANEL fills every row and star background, RED marks the selected row or star, and WHITE is
     * the default text and border colour.
     */
    private static final int PANEL = 0xFF1A1E29;
    private static final int WHITE = 0xFFF7F7FA;
    private static final int RED = 0xFFB6283F;

    /**
     * Weak keys and weak values let a discarded preview or guide be collected; guide() returns
     * null both when no entry exists and when the referenced guide is already gone.
     */
    private static final WeakHashMap<LivePreview, WeakReference<CatchupGuide>> GUIDES = new WeakHashMap<>();
    /**
     * Every static entry point resolves its guide here, so a preview with no live guide makes them
     * do nothing.
     */
    private static CatchupGuide guide(LivePreview preview) { WeakReference<CatchupGuide> r = GUIDES.get(preview); return r == null ? null : r.get(); }
    /**
     * Shared by guide fetches and saved-list checks; with two threads, further tasks wait in the
     * pool's queue until one finishes.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);

    private final LivePreview preview;
    private final Activity activity;
    private final LinearLayout root, dates, rows;
    private final ScrollView scroll;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Midnight of yesterday; initialSelection uses it so the first selected row is the first
     * programme starting yesterday or later.
     */
    private final Calendar day = Calendar.getInstance();
    private final ArrayList<Program> programs = new ArrayList<Program>();
    private final ArrayList<Program> visible = new ArrayList<Program>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private MediaItem channel;
    /**
     * loading and error choose the empty-list message; focused gates every highlight, so nothing
     * is drawn red while the guide lacks focus.
     */
    private boolean favoritesMode, loading, error, focused;
    /**
     * selected indexes visible; generation rises on each channel change and on detach so late
     * fetch results can be told apart; area is 1 for the programme row and 3 for its star.
     */
    private int selected, generation, area = 1, dateCursor = 1;
    /**
     * Server timezone taken from the login info, used as the replay zone when a programme carries
     * none of its own.
     */
    private String serverZone = "";
    private View.OnLayoutChangeListener relayout;

    /**
     * start and end are epoch milliseconds; archive holds the listing's has_archive value, -1 when
     * unknown or loaded from saved entries, and -2 for generated "No information" filler rows.
     */
    private static final class Program {
        long start, end;
        String title, serverStart;
        int archive;
        String zone = "";

        Program(long s, long e, String t, String ss, int a) {
            start = s;
            end = e;
            title = t;
            serverStart = ss;
            archive = a;
        }
    }

    /**
     * Replaces whatever the guide layout held with a header strip and a rows container, then draws
     * the empty state until a channel is begun.
     */
    private CatchupGuide(final LivePreview preview, LinearLayout guide, ScrollView scroll) {
        this.preview = preview;
        this.activity = preview.host;
        this.root = guide;
        this.scroll = scroll;
        // Same starting day that beginChannel sets, so initialSelection works even before any
        // channel is chosen.
        day.add(Calendar.DAY_OF_YEAR, -1); atMidnight(day);
        root.removeAllViews();
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(6), dp(4), dp(6), dp(4));
        dates = new LinearLayout(activity); dates.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(dates, new LinearLayout.LayoutParams(-1, dp(30)));
        rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows, new LinearLayout.LayoutParams(-1, -2));
        // Re-render when the viewport height changes so the number of rows
        // matches the real height.
        scroll.addOnLayoutChangeListener(relayout = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only height matters because render sizes the row count from the scroll view's
                // height; width-only changes skip the rebuild.
                if (bottom - top != oldBottom - oldTop) render();
            }
        });
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            // Bumping generation makes any in-flight fetch result be ignored, and dropping the map
            // entry stops the static calls from reaching this detached guide.
            @Override public void onViewDetachedFromWindow(View v) { generation++; GUIDES.remove(CatchupGuide.this.preview); }
        });
        render();
    }

    /**
     * Returns false for a null preview or inactive catch-up so the caller keeps its own guide
     * handling.
     */
    public static boolean attach(LivePreview preview, LinearLayout guide, ScrollView scroll) {
        if (preview == null || !ZivoraCatchup.active(preview.host)) return false;
        CatchupGuide old = guide(preview);
        // The replaced guide's layout listener is removed so its scroll view stops re-rendering
        // into a layout this new guide has rebuilt.
        if (old != null) old.scroll.removeOnLayoutChangeListener(old.relayout);
        GUIDES.put(preview, new WeakReference<>(new CatchupGuide(preview, guide, scroll))); return true;
    }
    /**
     * Checks only for the key, so it answers true while the entry is present even if its guide has
     * been collected.
     */
    public static boolean owns(LivePreview preview) { return GUIDES.containsKey(preview); }
    public static void begin(LivePreview preview, MediaItem item) { CatchupGuide g = guide(preview); if (g != null) g.beginChannel(item); }
    /**
     * Re-renders because row and star highlights are only drawn while focused is true.
     */
    public static void focus(LivePreview preview, boolean focused) { CatchupGuide g = guide(preview); if (g != null) { g.focused = focused; g.render(); } }
    /**
     * False when no guide exists or onKey declines the key, letting the caller handle it.
     */
    public static boolean handle(LivePreview preview, int key, KeyEvent e) { CatchupGuide g = guide(preview); return g != null && g.onKey(key, e); }

    /**
     * Converts density-independent units to pixels; at density 2, dp(39) is 78 pixels.
     */
    private int dp(float v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }
    private GradientDrawable border(int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(PANEL); d.setCornerRadius(dp(5)); d.setStroke(Math.max(1, dp(1)), stroke); return d; }
    private TextView label(String s, int size) { TextView t = new TextView(activity); t.setText(s); t.setTextColor(WHITE); t.setTextSize(size); t.setGravity(Gravity.CENTER_VERTICAL); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); return t; }
    /**
     * Truncates a Calendar in place to 00:00:00.000 of its own day in the default timezone.
     */
    private static void atMidnight(Calendar c) { c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); }
    private static Calendar today() { Calendar c = Calendar.getInstance(); atMidnight(c); return c; }

    /**
     * Skips all work when the saved-view mode is unchanged and the item is the same object or has
     * the same itemId, so repeated calls for the current channel never refetch.
     */
    private void beginChannel(MediaItem item) {
        boolean savedView = isFavoriteView();
        if (savedView == favoritesMode && (item == channel
                || (item != null && channel != null && item.itemId != null && item.itemId.equals(channel.itemId)))) return;
        // State is reset before any loading so the first render shows the loading or empty
        // message, not rows from the previous channel.
        favoritesMode = savedView; channel = item; programs.clear(); visible.clear(); selected = 0; error = false;
        day.setTimeInMillis(System.currentTimeMillis()); day.add(Calendar.DAY_OF_YEAR, -1); atMidnight(day);
        // Captured for the main-thread callback, which drops the result if another channel was
        // begun since.
        final int request = ++generation;
        // A null item or empty id leaves an empty guide with the plain no-information message.
        if (item == null || TextUtils.isEmpty(item.itemId)) { loading = false; render(); return; }
        // The saved view reads stored programmes synchronously and never touches the network.
        if (favoritesMode) { programs.addAll(savedPrograms(activity, item.itemId)); loading = false; render(); return; }
        loading = true; render(); final String id = item.itemId;
        WORKERS.execute(new Runnable() { public void run() {
            final ArrayList<Program> result = new ArrayList<Program>();
            String zone = ""; boolean failed = false;
            try {
                Account account = Account.current(activity);
                if (account == null) throw new IllegalStateException("No account");
                // Listing timestamps are in seconds, so each is multiplied by 1000; stop_timestamp
                // falls back to end_timestamp, and entries without a positive start or with end
                // not after start are dropped.
                JSONObject payload = account.request("get_simple_data_table", "stream_id", id);
                JSONArray arr = payload == null ? null : payload.optJSONArray("epg_listings");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject p = arr.optJSONObject(i); if (p == null) continue;
                    long s = p.optLong("start_timestamp", 0) * 1000L;
                    long e = p.optLong("stop_timestamp", p.optLong("end_timestamp", 0)) * 1000L;
                    if (s > 0 && e > s) result.add(new Program(s, e,
                            LivePreview.decodeBase64Text(p.optString("title", "Programme")),
                            p.optString("start", ""), p.has("has_archive") ? p.optInt("has_archive", 0) : -1));
                }
                // Sorting before fillMissingDays lets the filler step work on ordered data; it
                // re-sorts after adding fillers.
                Collections.sort(result, Comparator.comparingLong(v -> v.start));
                fillMissingDays(result);
                // A timezone lookup failure is ignored so listings still show; the zone then stays
                // empty.
                try { JSONObject info = account.loginInfo().optJSONObject("server_info"); if (info != null) zone = info.optString("timezone", ""); }
                catch (Exception ignored) { }
            } catch (Exception e) { failed = true; }
            final String finalZone = zone; final boolean finalFailed = failed;
            ui.post(new Runnable() { public void run() {
                // Drops the result when a newer channel was begun or the guide left the window.
                if (request != generation || !root.isAttachedToWindow()) return;
                programs.clear(); programs.addAll(result); serverZone = finalZone; loading = false;
                error = finalFailed; selected = initialSelection(); render();
            }});
        }});
    }

    /**
     * Adds "No information" fillers for days with gaps. The day range starts at eight days before
     * today and ends before the day after tomorrow, widened to any programme day within 90 days of
     * today. Example: a programme three days ahead moves the exclusive end to four days ahead.
     * Fillers are found against a snapshot, so a generated filler never affects the next day's
     * check.
     */
    private static void fillMissingDays(ArrayList<Program> result) {
        ArrayList<Program> snapshot = new ArrayList<Program>(result);
        ArrayList<Program> generated = new ArrayList<Program>();
        Calendar first = today(); first.add(Calendar.DAY_OF_YEAR, -8);
        Calendar last = today(); last.add(Calendar.DAY_OF_YEAR, 2);
        for (Program p : snapshot) {
            Calendar d = Calendar.getInstance(); d.setTimeInMillis(p.start); atMidnight(d);
            // Whole days between the programme's midnight and today's; programmes more than 90
            // days away do not widen the range.
            long age = (d.getTimeInMillis() - today().getTimeInMillis()) / 86_400_000L;
            if (age >= -90 && d.before(first)) first = (Calendar) d.clone();
            if (age <= 90 && !d.before(last)) { last = (Calendar) d.clone(); last.add(Calendar.DAY_OF_YEAR, 1); }
        }
        for (Calendar d = (Calendar) first.clone(); d.before(last); d.add(Calendar.DAY_OF_YEAR, 1)) {
            long ds = d.getTimeInMillis();
            Calendar de = (Calendar) d.clone(); de.add(Calendar.DAY_OF_YEAR, 1);
            long end = de.getTimeInMillis(), earliest = end; boolean covered = false;
            for (Program p : snapshot) {
                // covered means some programme already runs across this day's midnight, so the
                // start of the day is not a gap.
                if (p.start < ds && p.end > ds) covered = true;
                if (p.start >= ds && p.start < end) earliest = Math.min(earliest, p.start);
            }
            // A day with no programme starting in it and nothing crossing into it gets one filler
            // ending a minute before the next midnight; a day whose first start is over a minute
            // after midnight, for example 06:00, gets a filler from 00:00 to that start.
            if (earliest == end && !covered) generated.add(new Program(ds, end - 60_000L, "No information", "", -2));
            else if (!covered && earliest - ds > 60_000L) generated.add(new Program(ds, earliest, "No information", "", -2));
        }
        result.addAll(generated); Collections.sort(result, Comparator.comparingLong(v -> v.start));
    }

    /**
     * Called when the selection is already at the top or bottom row: adds a filler for the day
     * before the first row's day or after the last row's day and selects it. Example: the last row
     * starts at 23:30 on some day, so the new filler covers the next day from 00:00 to 23:59. The
     * saved view never grows this way.
     */
    private void extendDates(boolean early) {
        if (favoritesMode || visible.isEmpty()) return;
        Calendar near = Calendar.getInstance();
        near.setTimeInMillis(visible.get(early ? 0 : visible.size() - 1).start);
        atMidnight(near); near.add(Calendar.DAY_OF_YEAR, early ? -1 : 1);
        long start = near.getTimeInMillis(); near.add(Calendar.DAY_OF_YEAR, 1);
        Program generated = new Program(start, near.getTimeInMillis() - 60_000L, "No information", "", -2);
        if (early) { programs.add(0, generated); selected = 0; } else { programs.add(generated); selected = programs.size() - 1; }
        render();
    }
    /**
     * Index of the first programme starting at or after yesterday's midnight; if none does, the
     * last index, or 0 for an empty list.
     */
    private int initialSelection() {
        long threshold = day.getTimeInMillis();
        for (int i = 0; i < programs.size(); i++) if (programs.get(i).start >= threshold) return i;
        return Math.max(0, programs.size() - 1);
    }

    /**
     * Rebuilds the header and rows from scratch on each call; visible is a fresh copy of programs
     * and selected is clamped into it before drawing.
     */
    private void render() {
        dates.removeAllViews();
        TextView title = label((channel == null ? "Select a channel" : channel.name)
                + "  ·  Programme Guide", 16); title.setTypeface(null, Typeface.BOLD);
        dates.addView(title, new LinearLayout.LayoutParams(-1, dp(30)));
        visible.clear(); visible.addAll(programs);
        selected = Math.max(0, Math.min(selected, visible.size() - 1));
        rows.removeAllViews();
        if (visible.isEmpty()) {
            // Message priority is loading, then error, then the saved-view message, then the plain
            // no-information text.
            TextView msg = label(loading ? "Loading programmes…"
                    : error ? "Could not load the guide"
                    : favoritesMode ? "No saved programmes for this channel"
                    : "No programme information available", 14);
            msg.setPadding(dp(5), 0, 0, 0);
            rows.addView(msg, new LinearLayout.LayoutParams(-1, dp(48)));
            return;
        }
        // Each row is 39dp plus a 2dp margin, 41dp in all, after reserving 50dp for the header; at
        // density 1 a 500-pixel viewport gives (500-50)/41 = 10 rows, clamped to 3..12, and 7
        // before the first layout.
        int room = scroll.getHeight() > 0 ? Math.max(3, Math.min(12, (scroll.getHeight()-dp(50))/dp(41))) : 7;
        // Drawing starts at the selected programme, so the selected row is always the top row
        // shown.
        int first = selected;
        for (int i = first; i < Math.min(first + room, visible.size()); i++) {
            final Program p = visible.get(i); final int index = i; boolean selectedRow = focused && area == 1 && i == selected;
            LinearLayout line = new LinearLayout(activity); line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(dp(8), 0, dp(5), 0); line.setBackground(border(selectedRow ? RED : WHITE));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(39));
            lp.topMargin = dp(2); rows.addView(line, lp);
            String textLabel = dateFormat.format(new Date(p.start)) + "  ·  "
                    + timeFormat.format(new Date(p.start)) + " – " + timeFormat.format(new Date(p.end));
            TextView tv = label(textLabel, 13); tv.setTextColor(selectedRow ? RED : WHITE);
            line.addView(tv, new LinearLayout.LayoutParams(dp(150), -1));
            TextView ev = label(p.title, 14); ev.setTextColor(selectedRow ? RED : WHITE); ev.setTypeface(null, Typeface.BOLD);
            line.addView(ev, new LinearLayout.LayoutParams(0, -1, 1));
            boolean noInfo = p.archive == -2; final boolean placeholder = noInfo;
            // Saved state is read back from preferences for every drawn row, so a change from
            // toggleSaved appears on the next render; filler rows never count as saved.
            boolean saved = !noInfo && isSaved(activity, channel, p); boolean starSelected = focused && area == 3 && i == selected;
            TextView star = label(noInfo ? "" : saved ? "★" : "☆", 20); star.setGravity(Gravity.CENTER);
            star.setTextColor(starSelected ? RED : WHITE); star.setContentDescription(saved
                    ? "Remove saved programme" : "Save programme to catch-up favorites");
            star.setBackground(border(starSelected ? RED : PANEL));
            line.addView(star, new LinearLayout.LayoutParams(dp(38), -1));
            // Touch on a filler's star does nothing; otherwise it selects the row and toggles its
            // saved state.
            star.setOnClickListener(v -> { if (!placeholder) { selected = index; toggleSaved(p); } });
            // Rows and stars are not focusable, so remote navigation must go through handle and
            // onKey rather than view focus.
            star.setFocusable(false); line.setContentDescription(textLabel + " " + p.title);
            line.setOnClickListener(v -> { selected = index; play(p); render(); }); line.setFocusable(false);
        }
    }

    /**
     * Handles only the D-pad arrows and the centre and enter keys; any other key returns false for
     * the caller.
     */
    private boolean onKey(int key, KeyEvent e) {
        boolean ok = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (!ok && key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN && key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        // Key-up and repeat-free non-down actions of handled keys are consumed so they do not
        // reach other views.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (area == 3) {
            if (ok) { if (!visible.isEmpty()) toggleSaved(visible.get(selected)); return true; }
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) { area = 1; render(); return true; }
            // Up or Down on the star moves back to the row and reruns the key there, so one press
            // both leaves the star and moves the selection.
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) { area = 1; return onKey(key, e); }
            return true;
        }
        // Left from a row is declined so the caller can move focus out of the guide.
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) return false;
        if (key == KeyEvent.KEYCODE_DPAD_UP) {
            // At the top row, Up adds an earlier day instead of stopping; with an empty list
            // extendDates returns without change.
            if (selected > 0) { selected--; render(); } else extendDates(true); return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (selected < visible.size() - 1) { selected++; render(); } else extendDates(false); return true;
        }
        // The star can be reached only on real programmes, never on filler rows.
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { if (!visible.isEmpty() && visible.get(selected).archive != -2) { area = 3; render(); } return true; }
        if (ok) { if (!visible.isEmpty()) play(visible.get(selected)); return true; }
        return false;
    }

    /**
     * Filler rows only show a toast; all other checks are left to launchReplay.
     */
    private void play(Program p) {
        if (p.archive == -2) {
            Toast.makeText(activity, "No information for this time", Toast.LENGTH_SHORT).show();
            return;
        }
        launchReplay(activity, channel, p, serverZone);
    }

    /**
     * Replay needs a channel with archive equal to 1, a programme whose archive flag is not 0 (the
     * unknown value -1 is accepted), and a programme that has already ended.
     */
    private static void launchReplay(final Activity activity, final MediaItem item,
            final Program p, final String fallbackZone) {
        if (item == null || item.archive != 1 || p.archive == 0
                || p.end > System.currentTimeMillis()) {
            Toast.makeText(activity, "Replay is not available for this programme",
                    Toast.LENGTH_SHORT).show(); return;
        }
        // The player launch runs as the callback given to ParentalControl.openCatchup; the extras
        // carry the start, end, raw server start and zone that replayUrl reads back.
        ParentalControl.openCatchup(activity, item, () -> {
            Intent i = new Intent(activity, PlayerActivity.class);
            i.putExtra("item", item.toJson().toString());
            i.putExtra("nexa_replay_start", p.start);
            i.putExtra("nexa_replay_end", p.end);
            i.putExtra("nexa_replay_server_start", p.serverStart);
            // A programme's own zone is set only for saved entries; listing programmes use the
            // guide's server zone.
            i.putExtra("nexa_replay_zone", p.zone.isEmpty() ? fallbackZone : p.zone);
            activity.startActivity(i);
        });
    }

    /**
     * Adds a Favorite Programs entry below the Favorites row.
     */
    public static void attachFavoritePrograms(final LiveTvLayout host) {
        // Does nothing while catch-up is inactive or when the Favorites view is not held by a
        // LinearLayout, since the new entry is inserted into that parent.
        if (!ZivoraCatchup.active(host.activity)) return;
        if (host.favorites == null
                || !(host.favorites.getParent() instanceof LinearLayout)) return;
        host.favorites.setText("♡  Favorite Channels");
        host.favorites.setContentDescription("Favorite Channels");
        final LinearLayout folders = (LinearLayout) host.favorites.getParent();
        // The tag check stops a second call from adding a duplicate entry.
        if (folders.findViewWithTag("nexa-favorite-programs") != null) return;
        final TextView programs = new TextView(host.getContext());
        programs.setText("☆  Favorite Programs");
        programs.setContentDescription("Favorite Programs");
        programs.setTag("nexa-favorite-programs");
        programs.setTextSize(14); programs.setTextColor(0xFFF2F5FB);
        programs.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int h = Math.round(12 * host.getResources().getDisplayMetrics().density);
        programs.setPadding(h, 0, h, 0); programs.setFocusable(true); programs.setClickable(true);
        programs.setOnFocusChangeListener((v, focused) -> {
            programs.setTextColor(focused ? 0xFFB6283F : 0xFFF7F7FA);
            programs.setBackground(focused ? LiveLayout.focusShape(host.getContext()) : null);
        });
        programs.setOnClickListener(v -> openSavedPrograms(host));
        // All four arrows are consumed, on key-down and key-up alike, so focus moves only as set
        // here: Up to Favorites, Down to the country folders, Left closes the screen, Right opens
        // saved programmes.
        programs.setOnKeyListener((v, key, event) -> {
            if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN
                    && key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT)
                return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (key == KeyEvent.KEYCODE_DPAD_UP) host.favorites.requestFocus();
                else if (key == KeyEvent.KEYCODE_DPAD_DOWN) host.focusCountryFolders();
                else if (key == KeyEvent.KEYCODE_DPAD_LEFT) host.activity.closeScreen();
                else openSavedPrograms(host);
            }
            return true;
        });
        // The insert index skips the child right after Favorites; with Favorites at index 3, the
        // entry goes to 5 and its divider line to 6.
        int i = folders.indexOfChild(host.favorites) + 2;
        float dp = host.getResources().getDisplayMetrics().density;
        folders.addView(programs, i, new LinearLayout.LayoutParams(-1, Math.round(40 * dp)));

        View line = new View(host.getContext());
        line.setBackgroundColor(0x6677BBDD);
        folders.addView(line, i + 1, new LinearLayout.LayoutParams(
                -1, Math.max(1, Math.round(dp))));
    }

    /**
     * Opens the saved-programmes column over the channel list, or focuses it
     * when it is already open.
     */
    public static void openSavedPrograms(final LiveTvLayout host) {
        // A second open only moves focus into the existing column instead of stacking another.
        final View existing = host.findViewWithTag("nexa-saved-programs-column");
        if (existing != null) { focusSavedList(host); return; }
        if (!(host.channelList.getParent() instanceof ViewGroup)) return;

        final ViewGroup parent = (ViewGroup) host.channelList.getParent();
        final ScrollView column = new ScrollView(host.activity);
        column.setTag("nexa-saved-programs-column");
        column.setBackgroundColor(0xFF1A1E29); column.setFillViewport(true);
        column.setFocusable(true);
        final LinearLayout saved = new LinearLayout(host.activity);
        saved.setOrientation(LinearLayout.VERTICAL);
        saved.setPadding(dp(host.activity, 4), dp(host.activity, 4),
                dp(host.activity, 4), dp(host.activity, 4));
        // The column is added over the channel list's parent and sized to fill it, covering that
        // area.
        column.addView(saved); parent.addView(column, new FrameLayout.LayoutParams(-1, -1));

        // Closes the column when focus enters the sidebar, except when Favorite Programs receives
        // focus from outside the column.
        final ViewTreeObserver.OnGlobalFocusChangeListener changed = (oldFocus, newFocus) -> {
            // Only focus moving into the sidebar closes the column.
            if (newFocus == null || !inside(newFocus, host.sidebar)) return;
            // Moving onto Favorite Programs from outside the column keeps it open.
            if (newFocus == host.findViewWithTag("nexa-favorite-programs")
                    && !inside(oldFocus, column)) return;
            closeSavedPrograms(host);
        };
        host.getViewTreeObserver().addOnGlobalFocusChangeListener(changed);
        column.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) {
                // The listener is attached to the host's observer, so it is removed when the
                // column leaves the window; the alive check avoids calling a dead observer.
                if (host.getViewTreeObserver().isAlive())
                    host.getViewTreeObserver().removeOnGlobalFocusChangeListener(changed);
            }
        });

        // Left or Back on the column itself closes it and returns focus to the Favorite Programs
        // entry.
        column.setOnKeyListener((v, key, event) -> {
            if ((key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_BACK)
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                closeSavedPrograms(host); focusPrograms(host); return true;
            }
            return false;
        });
        fillSavedList(host, saved);
        focusFirstSaved(saved);
    }

    /**
     * Walks up from the candidate itself through its parents; a null candidate returns false.
     */
    private static boolean inside(View candidate, View root) {
        for (Object current = candidate; current instanceof View; current = ((View)current).getParent()) {
            if (current == root) return true;
        }
        return false;
    }

    /**
     * Removing the column also detaches it, which unregisters its global focus listener.
     */
    private static void closeSavedPrograms(LiveTvLayout host) {
        View column = host.findViewWithTag("nexa-saved-programs-column");
        if (column != null && column.getParent() instanceof ViewGroup)
            ((ViewGroup) column.getParent()).removeView(column);
    }

    /**
     * False when no column is open; otherwise focuses its first row, or the column itself when its
     * content is not a LinearLayout.
     */
    public static boolean focusSavedList(LiveTvLayout host) {
        View column = host.findViewWithTag("nexa-saved-programs-column");
        if (!(column instanceof ScrollView)) return false;
        View content = ((ScrollView) column).getChildAt(0);
        if (content instanceof LinearLayout) focusFirstSaved((LinearLayout) content);
        else column.requestFocus(); return true;
    }

    private static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Rebuilds the column from the saved list, newest stored entry first, since toggleSaved
     * appends. Entries without a channel, id, positive start or an end after it are skipped. Each
     * row first shows a placeholder status, then one check task per row is queued only after every
     * row is built, and each task updates its own row.
     */
    private static void fillSavedList(final LiveTvLayout host, LinearLayout column) {
        final Activity activity = host.activity; column.removeAllViews();
        JSONArray records = saved(activity);
        if (records.length() == 0) {
            TextView empty = new TextView(activity);
            empty.setText("No favorite programmes yet. Select ☆ in the guide to save one.");
            empty.setTextColor(0xFFF7F7FA); empty.setTextSize(14);
            empty.setPadding(dp(activity, 12), dp(activity, 20), dp(activity, 12), 0);
            column.addView(empty); return;
        }
        final long checked = System.currentTimeMillis();
        final SimpleDateFormat stamp = new SimpleDateFormat("d MMM yyyy  ·  HH:mm", Locale.getDefault());
        final Handler android = new Handler(Looper.getMainLooper());
        final ArrayList<Runnable> verification = new ArrayList<Runnable>();
        for (int i = records.length() - 1; i >= 0; i--) {
            JSONObject entry = records.optJSONObject(i); if (entry == null) continue;
            JSONObject ci = entry.optJSONObject("channel");
            final MediaItem item = ci == null ? null : MediaItem.fromJson(ci);
            final long when = entry.optLong("start", 0), until = entry.optLong("end", 0);
            if (item == null || item.itemId == null || when <= 0 || until <= when) continue;
            final String title = entry.optString("title", "Programme");
            // Displayed time until the check finishes, computed by GuideRecurrence.todayAt from
            // the saved start and the check time.
            final long today = GuideRecurrence.todayAt(when, checked);

            final LinearLayout rowBox = new LinearLayout(activity); rowBox.setGravity(Gravity.CENTER_VERTICAL);
            column.addView(rowBox, new LinearLayout.LayoutParams(-1, dp(activity, 68)));
            final TextView row = new TextView(activity);
            row.setText(title + "\n" + stamp.format(new Date(today)) + "  ·  " + item.name
                    + "\nChecking guide…");
            row.setTextColor(0xFFF7F7FA); row.setTextSize(12); row.setSingleLine(false);
            row.setMaxLines(3); row.setEllipsize(TextUtils.TruncateAt.END);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(activity, 10), 0, dp(activity, 5), 0);
            row.setFocusable(true); row.setClickable(true);
            rowBox.addView(row, new LinearLayout.LayoutParams(0, -1, 1));
            final TextView star = new TextView(activity); star.setText("★");
            star.setContentDescription("Remove " + title + " from favorite programs");
            star.setTextSize(20); star.setTextColor(0xFFF7F7FA);
            star.setGravity(Gravity.CENTER); star.setFocusable(true); star.setClickable(true);
            rowBox.addView(star, new LinearLayout.LayoutParams(dp(activity, 38), -1));
            // Focusing a row switches the preview to that entry's channel.
            row.setOnFocusChangeListener((v, focused) -> {
                row.setTextColor(focused ? 0xFFB6283F : 0xFFF7F7FA);
                row.setBackground(focused ? LiveLayout.focusShape(activity) : null);
                // Preview the channel of the focused entry.
                if (focused) host.preview.setChannel(item);
            });
            // Right moves to the star; Left and Back close the column.
            row.setOnKeyListener((v, key, e) -> {
                // Non-down actions of Back, Left and Right are consumed so the key-up of a handled
                // press does not reach another view.
                if (e.getAction() != KeyEvent.ACTION_DOWN) return key == KeyEvent.KEYCODE_BACK
                        || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { star.requestFocus(); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_BACK) {
                    closeSavedPrograms(host); focusPrograms(host); return true;
                }
                return false;
            });
            // Placeholder handler; resolveToday replaces it once the listing check finishes.
            row.setOnClickListener(v -> {
                Toast.makeText(activity, "Checking the programme guide",
                        Toast.LENGTH_SHORT).show();
            });
            star.setOnFocusChangeListener((v, focused) -> {
                star.setTextColor(focused ? 0xFFB6283F : 0xFFF7F7FA);
                star.setBackground(focused ? LiveLayout.focusShape(activity) : null);
            });
            star.setOnKeyListener((v, key, e) -> {
                if (e.getAction() != KeyEvent.ACTION_DOWN) return key == KeyEvent.KEYCODE_BACK
                        || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) { row.requestFocus(); return true; }
                if (key == KeyEvent.KEYCODE_BACK) {
                    closeSavedPrograms(host); focusPrograms(host); return true; }
                // Right from a star moves focus to the host's guide.
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { host.guide.requestFocus(); return true; }
                return false;
            });
            star.setOnClickListener(v -> {
                // Removal matches channel id and exact start; on success the whole column is
                // rebuilt and focus returns to its first row.
                if (removeSaved(activity, item.itemId, when)) {
                    fillSavedList(host, column); focusFirstSaved(column);
                } else Toast.makeText(activity, "Could not remove this programme",
                        Toast.LENGTH_SHORT).show();
            });
            View separator = new View(activity); separator.setBackgroundColor(0x6677BBDD);
            column.addView(separator, new LinearLayout.LayoutParams(-1, Math.max(1, dp(activity, 1))));
            // Each task captures its own row and saved values, so rows update independently as
            // their fetches finish.
            verification.add(() -> resolveToday(activity, row, item, title, when,
                    checked, android, stamp));
        }
        for (Runnable task : verification) WORKERS.execute(task);
    }

    /** Looks up today's listing matching a saved programme and updates its row. */
    private static void resolveToday(final Activity activity, final TextView row,
            final MediaItem item, final String savedTitle,
            final long savedStart, final long checked,
            final Handler android, final SimpleDateFormat stamp) {
        // Runs on a worker thread: fetches the channel's listings and takes the first one that
        // falls on the check day and, by GuideRecurrence.sameSlot, matches the saved title and
        // start. A missing listing field, missing account or any other failure marks the guide
        // unavailable; the row is then updated on the main thread.
        Program match = null; boolean unavailable = false; String zone = "";
        try {
            Account account = Account.current(activity);
            if (account == null) throw new IllegalStateException("No account");
            JSONObject payload = account.request("get_simple_data_table", "stream_id", item.itemId);
            if (payload == null || !payload.has("epg_listings")) {
                throw new IllegalStateException("Guide unavailable"); }
            JSONArray listings = payload.optJSONArray("epg_listings");
            if (listings != null) for (int i = 0; i < listings.length(); i++) {
                JSONObject p = listings.optJSONObject(i); if (p == null) continue;
                long start = p.optLong("start_timestamp", 0) * 1000L;
                long end = p.optLong("stop_timestamp", p.optLong("end_timestamp", 0))
                    * 1000L;
                String title = LivePreview.decodeBase64Text(
                    p.optString("title", "Programme"));
                if (start > 0 && end > start
                        && GuideRecurrence.sameDay(start, checked)
                        && GuideRecurrence.sameSlot(savedTitle, savedStart, title, start)) {
                    match = new Program(start, end, title, p.optString("start", ""),
                        p.has("has_archive") ? p.optInt("has_archive", 0) : -1);
                    break;
                }
            }
            // A timezone lookup failure leaves the zone empty without marking the guide
            // unavailable.
            try { JSONObject info = account.loginInfo().optJSONObject("server_info");
                if (info != null) zone = info.optString("timezone", ""); } catch (Exception ignored) { }
        } catch (Exception ignored) { unavailable = true; }
        final Program result = match; final boolean failed = unavailable; final String finalZone = zone;
        android.post(() -> {
            // Skips rows removed by a rebuild or a closed column.
            if (!row.isAttachedToWindow()) return;
            // With no match the row keeps the recurring time; with a match it shows the listing's
            // actual start.
            long displayTime = result == null ? GuideRecurrence.todayAt(savedStart, checked)
                    : result.start;
            // Status priority: failure, no match, not yet ended, archive flag 0, else replay; a
            // finished match with no has_archive field (-1) shows replay available.
            String status = failed ? "Guide unavailable" : result == null
                ? "No matching listing today"
                : result.end > System.currentTimeMillis() ? "Not yet available"
                : result.archive == 0 ? "Replay unavailable" : "Replay available";
            row.setText(savedTitle + "\n" + stamp.format(new Date(displayTime))
                + "  ·  " + item.name + "\n" + status);
            row.setContentDescription(item.name + "  " + stamp.format(new Date(displayTime))
                + "  " + savedTitle + "  " + status);
            // Replay is tried only for a finished match whose archive flag is not 0; launchReplay
            // still checks the channel's own archive value.
            row.setOnClickListener(v -> {
                if (result == null) Toast.makeText(activity, failed
                    ? "Programme guide unavailable" : "No matching listing today",
                    Toast.LENGTH_SHORT).show();
                else if (result.end <= System.currentTimeMillis() && result.archive != 0)
                    launchReplay(activity, item, result, finalZone);
                else Toast.makeText(activity, "Replay is not available yet",
                    Toast.LENGTH_SHORT).show();
            });
        });
    }

    /**
     * Focuses the text view of the first row; the empty message is a TextView, not a row group, so
     * the ScrollView holding the list takes focus instead.
     */
    private static void focusFirstSaved(LinearLayout column) {
        if (column.getChildCount() > 0 && column.getChildAt(0) instanceof ViewGroup
                && ((ViewGroup) column.getChildAt(0)).getChildCount() > 0)
            ((ViewGroup) column.getChildAt(0)).getChildAt(0).requestFocus();
        else if (column.getParent() instanceof View) ((View) column.getParent()).requestFocus();
    }

    /**
     * Drops every entry with this channel id and exact start, along with any null entries; returns
     * false when no preferences exist or the synchronous commit fails.
     */
    private static boolean removeSaved(Context context, String channelId, long start) {
        SharedPreferences storage = favoritePrefs(context);
        if (storage == null) return false;
        JSONArray old = saved(context); JSONArray updated = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject current = old.optJSONObject(i);
            if (current != null && !matches(current, channelId, start)) updated.put(current);
        }
        return storage.edit().putString("programmes", updated.toString()).commit();
    }

    /** Focuses the Favorite Programs entry. */
    public static boolean focusPrograms(LiveTvLayout host) {
        // False when the entry is not present or cannot take focus.
        View programs = host.findViewWithTag("nexa-favorite-programs");
        return programs != null && programs.requestFocus();
    }

    /**
     * Focuses Favorite Programs in the LiveTvLayout that contains the given view.
     */
    public static boolean focusProgramsFromFolder(View folder) {
        // Walks up from the folder's parent to the nearest LiveTvLayout ancestor; false when none
        // is found.
        for (android.view.ViewParent parent = folder.getParent(); parent instanceof View;
                parent = parent.getParent()) {
            if (parent instanceof LiveTvLayout)
                return focusPrograms((LiveTvLayout) parent);
        }
        return false;
    }

    /**
     * True only when the preview's direct parent is a LiveTvLayout whose current folder is the
     * saved-programmes folder id.
     */
    private boolean isFavoriteView() {
        return preview.getParent() instanceof LiveTvLayout
                && "__live_catchup_programs__".equals(((LiveTvLayout) preview.getParent()).currentFolder);
    }

    /**
     * Names the preference set from a SHA-256 of the account identity, the fixed word demo or
     * server plus newline plus username, keeping the first 12 bytes as 24 hex digits, with the
     * active profile id passed to PrefsHelper. Any failure, or no account, gives null.
     */
    private static SharedPreferences favoritePrefs(Context c) {
        try {
            Account a = Account.current(c);
            if (a == null) return null;
            String identity = a.demo ? "demo" : a.server + "\n" + a.username;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++) sb.append(String.format(Locale.US, "%02x", digest[i] & 255));
            return PrefsHelper.getProfilePrefs(c, "nexa_catchup_saved_" + sb,
                    PrefsHelper.getActiveId(c));
        } catch (Exception ignored) { return null; }
    }

    /**
     * Never returns null: missing preferences or unparsable JSON both give an empty array.
     */
    private static JSONArray saved(Context c) {
        SharedPreferences p = favoritePrefs(c); if (p == null) return new JSONArray();
        try { return new JSONArray(p.getString("programmes", "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * Exact match on channel id and start, used for removal from the saved column.
     */
    private static boolean matches(JSONObject o, String id, long start) {
        return o != null && id.equals(o.optString("channel_id")) && start == o.optLong("start", 0);
    }

    /**
     * Looser match used by the guide: same channel plus GuideRecurrence.sameSlot on title and
     * start, so one saved entry can mark matching listings as saved.
     */
    private static boolean matchesRule(JSONObject o, String id, Program p) {
        if (o == null || !id.equals(o.optString("channel_id"))) return false;
        return GuideRecurrence.sameSlot(
                o.optString("title", ""), o.optLong("start", 0), p.title, p.start);
    }

    /**
     * Filler rows and channels without an id are never saved.
     */
    private static boolean isSaved(Context c, MediaItem item, Program p) {
        if (item == null || item.itemId == null || p.archive == -2) return false;
        JSONArray a = saved(c);
        for (int i = 0; i < a.length(); i++) if (matchesRule(a.optJSONObject(i), item.itemId, p)) return true;
        return false;
    }

    /** Unique channels of saved programmes, paged from {@code skip}. */
    public static ArrayList<MediaItem> favoriteChannels(Context context, int skip) {
        // Channels appear in the order of their first saved entry; later entries for the same id
        // are skipped.
        ArrayList<MediaItem> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        JSONArray records = saved(context);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i); if (record == null) continue;
            JSONObject json = record.optJSONObject("channel");
            MediaItem item = json == null ? null : MediaItem.fromJson(json);
            // Channels are deduplicated by id.
            if (item == null || item.itemId == null || !seen.add(item.itemId)) continue;
            result.add(item);
        }
        // At most 60 channels per page.
        int from = Math.max(0, Math.min(skip, result.size()));
        // Example: 75 distinct channels and skip 60 return items 60 to 74; a negative skip starts
        // at 0 and a skip past the end returns an empty list, copied out of the sublist.
        int to = Math.min(from + 60, result.size());
        return new ArrayList<>(result.subList(from, to));
    }

    /**
     * Builds the saved view for one channel, newest start first; entries lack has_archive, so they
     * get -1, and carry their stored zone.
     */
    private static ArrayList<Program> savedPrograms(Context context, String channelId) {
        ArrayList<Program> result = new ArrayList<Program>();
        JSONArray records = saved(context);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i); if (record == null) continue;
            if (!channelId.equals(record.optString("channel_id"))) continue;
            long start = record.optLong("start", 0), end = record.optLong("end", 0);
            if (start <= 0 || end <= start) continue;
            Program p = new Program(start, end, record.optString("title", "Programme"),
                    record.optString("server_start", ""), -1);
            p.zone = record.optString("zone", ""); result.add(p);
        }
        Collections.sort(result, (a, b) -> Long.compare(b.start, a.start));
        return result;
    }

    /**
     * Removes every entry matching the slot rule for this programme; only when none matched is a
     * new entry appended, so one call either removes or adds.
     */
    private void toggleSaved(Program p) {
        if (channel == null || channel.itemId == null) return;
        SharedPreferences storage = favoritePrefs(activity);
        if (storage == null) {
            Toast.makeText(activity, "Could not save this programme", Toast.LENGTH_SHORT).show(); return; }
        try {
            JSONArray old = saved(activity); JSONArray updated = new JSONArray(); boolean removed = false;
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.optJSONObject(i); if (matchesRule(o, channel.itemId, p)) removed = true;
                else if (o != null) updated.put(o);
            }
            if (!removed) {
                JSONObject entry = new JSONObject();
                entry.put("channel_id", channel.itemId); entry.put("channel", channel.toJson());
                entry.put("start", p.start); entry.put("end", p.end);
                entry.put("title", p.title); entry.put("server_start", p.serverStart);
                // Stores the guide's current server zone so a later replay from the saved list can
                // use it.
                entry.put("zone", serverZone); entry.put("archive", p.archive);
                updated.put(entry);
            }
            // commit is synchronous and its false result is turned into an exception so the
            // failure toast is shown.
            if (!storage.edit().putString("programmes", updated.toString()).commit())
                throw new IllegalStateException("Save failed");
            // In the saved view, reload the list so removed entries disappear.
            if (favoritesMode) {
                // Reloads and clamps the selection so removed entries leave the saved view at
                // once, and moves focus back to the row area.
                programs.clear(); programs.addAll(savedPrograms(activity, channel.itemId));
                selected = Math.max(0, Math.min(selected, programs.size() - 1)); area = 1;
            }
            Toast.makeText(activity, removed ? "Removed from catch-up favorites"
                : "Saved to catch-up favorites", Toast.LENGTH_SHORT).show(); render();
        } catch (Exception ignored) {
            Toast.makeText(activity, "Could not save this programme", Toast.LENGTH_SHORT).show(); } }

    /**
     * Builds the timeshift URL for a replay requested in the activity's intent;
     * returns {@code fallback} when no replay was requested.
     */
    public static String replayUrl(Activity a, MediaItem item, String fallback) {
        // Reads the replay extras set by launchReplay; without a positive start the caller's
        // normal stream is used.
        Intent i = a.getIntent();
        long start = i.getLongExtra("nexa_replay_start", 0);
        long end = i.getLongExtra("nexa_replay_end", 0);
        if (start <= 0) return fallback;
        // Once a replay is requested, invalid input returns an empty string instead of the
        // fallback: the id must be 1 to 128 letters, digits, underscores or hyphens, and the
        // programme must have ended.
        if (item == null || item.itemId == null
                || !item.itemId.matches("[A-Za-z0-9_-]{1,128}")
                || end <= start || end > System.currentTimeMillis()) return "";

        long duration = end - start;
        // Replays longer than 24 hours, 86,400,000 ms, are refused.
        if (duration > 24L * 60 * 60 * 1000L) return "";
        try {
            Account account = Account.current(a);
            if (account == null) return "";
            // Demo accounts play the normal stream.
            if (account.demo) return fallback;
            if (!(account.server instanceof String) || !(account.username instanceof String)
                    || !(account.password instanceof String)) return "";
            String host = (String) account.server;
            if (!host.startsWith("http://") && !host.startsWith("https://")) return "";
            // Offset, start stamp and length in minutes come from ArchiveTime; an empty stamp
            // returns an empty string.
            long shift = ArchiveTime.offset(duration,
                i.getLongExtra("nexa_replay_offset", 0L));
            String stamp = ArchiveTime.stamp(
                i.getStringExtra("nexa_replay_server_start"),
                i.getStringExtra("nexa_replay_zone"), start, shift);
            if (stamp.isEmpty()) return "";
            long minutes = ArchiveTime.minutes(duration, shift);
            String base = host.endsWith("/") ? host : host + "/";
            // URLEncoder turns a space into a plus sign, which is rewritten to %20 for a path
            // segment; a literal plus is already %2B, so "a b" becomes "a%20b".
            String username = URLEncoder.encode((String) account.username, "UTF-8").replace("+", "%20");
            String password = URLEncoder.encode((String) account.password, "UTF-8").replace("+", "%20");
            return base + "timeshift/" + username + "/" + password + "/"
                    + minutes + "/" + stamp + "/" + item.itemId + ".ts";
        } catch (Exception ignored) { return ""; }
    }
}
