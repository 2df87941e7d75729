/*
 * Draws a two-hour programme grid for up to four channels at a time, over a strip of five days,
 * and drives it from remote-control keys. The constructor stacks three containers into the given
 * root: the date strip, the hour header and the channel rows. Every state change then calls
 * render, which rebuilds all three from scratch. Schedules are kept per channel id: update merges
 * an array handed over by the preview, and request fetches a full schedule on a shared
 * three-thread pool, then posts the result back to the main thread for merging. Channels come from
 * the favourite list of the LiveTvLayout that holds the preview, and handle maps D-pad keys onto
 * day, channel and half-hour moves.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import tv.dorsavik.iptv.DvrUi;

final class LiveTimeline {
    /**
     * One grid column in milliseconds, thirty minutes; the visible window is always four columns,
     * two hours.
     */
    private static final long HALF_HOUR = 1800000L;

    private final Activity activity;
    private final LivePreview preview;
    private final LinearLayout root;
    private final ScrollView scroll;
    private final LinearLayout dates, hours, rows;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Static, so every timeline shares it; with three threads at most three schedule fetches run
     * at once and the rest wait in the queue.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(3);
    /**
     * Programmes by channel id; it is written both by update and by the posted fetch callback, and
     * both run on the main thread.
     */
    private final HashMap<String, ArrayList<LiveEpgPanel.Program>> schedules = new HashMap<String, ArrayList<LiveEpgPanel.Program>>();
    /**
     * pending holds ids with a fetch in flight and loaded holds ids whose fetch has finished;
     * together they keep each channel to one fetch per timeline, and loaded decides whether empty
     * time reads "Loading…" or "No information".
     */
    private final HashSet<String> pending = new HashSet<String>(), loaded = new HashSet<String>();
    private final SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault()), date = new SimpleDateFormat("EEE d", Locale.getDefault());
    /**
     * focused says whether the grid takes key input; dateFocus says whether the date strip, rather
     * than a channel row, is the focused line within it.
     */
    private boolean focused, dateFocus;
    /**
     * day is the offset from today, in -2..2; slot is the focused half-hour column, in 0..3,
     * inside the window; channelIndex indexes channels().
     */
    private int day, slot, channelIndex;
    /**
     * dayStart and dayEnd bound the chosen local day; windowStart is the first visible column;
     * entryStart is the earliest column that LEFT may scroll back to.
     */
    private long dayStart, dayEnd, windowStart, entryStart;
    private String current = "";

    LiveTimeline(LivePreview preview, Activity activity, LinearLayout root, ScrollView scroll) {
        this.preview = preview; this.activity = activity; this.root = root; this.scroll = scroll;
        root.removeAllViews();
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(6), dp(4), dp(6), dp(4));
        dates = new LinearLayout(activity);
        root.addView(dates, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(26)));
        hours = new LinearLayout(activity);
        root.addView(hours, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(23)));
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The three containers must be assigned before this call, because selectDay ends in
        // render, which fills them.
        selectDay(0);
    }
    /**
     * Converts dp to whole pixels; for example, at density 2.0 the 104 dp name column becomes 208
     * px.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL); view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END); return view;
    }
    private GradientDrawable shape(int color, boolean focus) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(5));
        // The outline turns red only for the focused element and is white otherwise.
        shape.setStroke(dp(1), focus ? 0xffb6283f : 0xffffffff); return shape;
    }
    /**
     * Returns null when the preview's direct parent is not a LiveTvLayout, and channels() then
     * falls back to an empty list.
     */
    private LiveTvLayout panel() { return preview.getParent() instanceof LiveTvLayout ? (LiveTvLayout) preview.getParent() : null; }
    /**
     * The fallback is a fresh empty list, so callers can check its size without testing for null.
     */
    private ArrayList<MediaItem> channels() { LiveTvLayout layout = panel(); return layout != null && layout.favoriteList != null ? layout.favoriteList : new ArrayList<MediaItem>(); }
    void begin(MediaItem item) {
        current = item != null && item.itemId != null ? item.itemId : "";
        ArrayList<MediaItem> list = channels();
        // If the item is not in the list, channelIndex keeps its previous value, and the next line
        // resets it to 0 only when that value is out of range.
        for (int i = 0; i < list.size(); i++) if (current.equals(list.get(i).itemId)) { channelIndex = i; break; }
        if (channelIndex >= list.size()) channelIndex = 0; render();
    }
    void update(JSONArray array) {
        // The array is always filed under the preview's current channel, whichever channel the
        // grid has focused.
        MediaItem item = preview.channel; if (item == null || item.itemId == null) return; current = item.itemId;
        ArrayList<LiveEpgPanel.Program> target = schedules.get(current); if (target == null) schedules.put(current, target = new ArrayList<LiveEpgPanel.Program>());
        // Parsing goes into a fresh list that is merged into the stored one, and request still
        // fetches the full schedule unless it has already loaded or is in flight.
        ArrayList<LiveEpgPanel.Program> parsed = new ArrayList<LiveEpgPanel.Program>(); LiveEpgPanel.add(parsed, array, false); LiveEpgPanel.merge(target, parsed); request(item); render();
    }
    /**
     * Gaining focus pins entryStart to the current window, so LEFT cannot scroll earlier than the
     * point where the user came in; losing focus also leaves the date strip.
     */
    void focus(boolean value) { focused = value; if (value) entryStart = windowStart; else dateFocus = false; render(); }
    private void request(final MediaItem item) {
        final String id = item == null ? null : item.itemId;
        // pending.add returns false when the id is already present, so a repeat call while a fetch
        // is in flight stops here.
        if (id == null || loaded.contains(id) || !pending.add(id)) return;
        final String key = id;
        // A failed account lookup is swallowed, and fetch then receives a null account.
        WORKERS.execute(() -> { Account account = null; try { account = Account.current(activity); } catch (Exception ignored) {}
            final ArrayList<LiveEpgPanel.Program> result = LiveEpgPanel.fetch(account, key);
            // If the view has been detached, the result is dropped without marking the id loaded,
            // so a later request fetches it again.
            ui.post(() -> { pending.remove(key); if (!root.isAttachedToWindow()) return;
                ArrayList<LiveEpgPanel.Program> target = schedules.get(key); if (target == null) schedules.put(key, target = new ArrayList<LiveEpgPanel.Program>());
                LiveEpgPanel.merge(target, result); loaded.add(key); render(); }); });
    }
    private void selectDay(int value) {
        // Clamped to the five days that the date strip shows.
        day = Math.max(-2, Math.min(2, value));
        Calendar start = Calendar.getInstance(); start.add(Calendar.DAY_OF_YEAR, day); start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0); start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        dayStart = start.getTimeInMillis(); start.add(Calendar.DAY_OF_YEAR, 1); dayEnd = start.getTimeInMillis();
        // For today the window starts at the half hour holding now: at 14:47, the 887 minutes
        // since midnight divide into 29 whole half hours, giving 14:30. Other days start at
        // midnight, and the slot always resets to the first column.
        long now = day == 0 ? System.currentTimeMillis() : dayStart; windowStart = dayStart + ((now - dayStart) / HALF_HOUR) * HALF_HOUR; slot = 0; entryStart = windowStart; render();
    }
    private void render() {
        dates.removeAllViews();
        // The five chips are computed from the current clock, not from dayStart, so their labels
        // follow the real date.
        for (int i = -2; i <= 2; i++) {
            Calendar item = Calendar.getInstance(); item.add(Calendar.DAY_OF_YEAR, i); TextView v = text(i == 0 ? "Today" : date.format(item.getTime()), 11, Color.WHITE);
            v.setGravity(Gravity.CENTER); final boolean selected = i == day, active = focused && dateFocus && selected; if (active) v.setTextColor(0xffb6283f);
            v.setContentDescription((selected ? "Selected " : "") + v.getText());
            v.setBackground(shape(active ? 0xff1b1d26 : selected ? 0xff20212a : 0xff1b1d26, active));
            LinearLayout.LayoutParams item_params = new LinearLayout.LayoutParams(0, dp(23), 1); item_params.rightMargin = dp(3); dates.addView(v, item_params);
            int dayOffset = i;
            // The chips cannot take focus, so touch reaches them through the click listener and
            // keys reach them only through handle.
            v.setOnClickListener(c -> { selectDay(dayOffset); dateFocus = false; render(); }); v.setFocusable(false);
        }
        hours.removeAllViews(); TextView h = text("CHANNEL", 10, 0xffbbbbbb); h.setPadding(dp(5), 0, 0, 0);
        // The 104 dp header cell matches the width of each row's name cell, so the four time
        // labels line up over the programme cells.
        LinearLayout.LayoutParams channel_header_params = new LinearLayout.LayoutParams(dp(104), LinearLayout.LayoutParams.MATCH_PARENT); hours.addView(h, channel_header_params);
        for (int i = 0; i < 4; i++) {
            TextView label = text(time.format(new Date(windowStart + i * HALF_HOUR)), 11, 0xffbbbbbb); label.setPadding(dp(5), 0, 0, 0);
            LinearLayout.LayoutParams label_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1); hours.addView(label, label_params);
        }
        rows.removeAllViews(); ArrayList<MediaItem> list = channels();
        // With no channels the grid shows a single placeholder row and skips the schedule layout.
        if (list.isEmpty()) { TextView empty = text("No channels available", 12, 0xffbbbbbb); LinearLayout.LayoutParams empty_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(35)); rows.addView(empty, empty_params); return; }
        channelIndex = Math.max(0, Math.min(channelIndex, list.size() - 1));
        // Rows are paged in fours; for example, channelIndex 6 shows channels 4 to 7.
        int firstRow = (channelIndex / 4) * 4;
        for (int i = firstRow; i < Math.min(firstRow + 4, list.size()); i++) {
            // Each visible row starts a schedule fetch for its channel unless one is loaded or
            // pending.
            final MediaItem item = list.get(i); request(item);
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            rows.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(33)));
            TextView name = text(LiveNames.clean(item.name), 11, Color.WHITE); name.setPadding(dp(5), 0, dp(4), 0); name.setTypeface(null, Typeface.BOLD);
            name.setBackground(shape(0xff1b1d26, false)); row.addView(name, new LinearLayout.LayoutParams(dp(104), LinearLayout.LayoutParams.MATCH_PARENT));
            LinearLayout cells = new LinearLayout(activity); row.addView(cells, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            // Only the focused channel's row looks up the highlighted programme.
            ArrayList<LiveEpgPanel.Program> programs = schedules.get(item.itemId); LiveEpgPanel.Program selectedProgram = i == channelIndex ? selectedProgram() : null;
            // end is the window end clipped to midnight; cursor marks how much of the row has been
            // filled so far.
            long end = Math.min(dayEnd, windowStart + 4 * HALF_HOUR), cursor = windowStart;
            if (programs != null) for (LiveEpgPanel.Program p : programs) {
                // Programmes are walked in list order, and any that end before the cursor or start
                // at or after end are skipped.
                if (p.end <= cursor || p.start >= end) continue;
                // Cells are clipped to the window: with a 14:00–16:00 window, a 13:30–14:45
                // programme becomes a 14:00–14:45 cell, weighted 45 minutes.
                long s = Math.max(cursor, Math.max(windowStart, p.start)), e = Math.min(end, p.end);
                // Any gap between the cursor and the programme start becomes a filler cell.
                if (s > cursor) addCell(cells, "No information", s - cursor, selectedGap(i, cursor, s));
                // Cell weights are durations in milliseconds, so widths stay proportional to time.
                if (e > s) { addProgramCell(cells, p, e - s, focused && !dateFocus && p == selectedProgram, item); cursor = e; }
            }
            // Time left unfilled after the last programme reads "Loading…" until this channel's
            // fetch has finished.
            if (cursor < end) addCell(cells, loaded.contains(item.itemId) ? "No information" : "Loading…", end - cursor, selectedGap(i, cursor, end));
            // Past midnight a blank cell keeps the columns aligned with the header; a window
            // starting at 23:00 gives one hour of data and one hour of blank space.
            if (end < windowStart + 4 * HALF_HOUR) addCell(cells, "", windowStart + 4 * HALF_HOUR - end, false);
        }
    }
    // An empty cell is highlighted when it overlaps the focused half-hour slot and no programme fills that slot.
    private boolean selectedGap(int row, long from, long to) {
        // The overlap test is half-open, so a gap that ends exactly at the slot start is not
        // highlighted.
        long slotStart = windowStart + slot * HALF_HOUR;
        return focused && !dateFocus && row == channelIndex && selectedProgram() == null && from < slotStart + HALF_HOUR && to > slotStart;
    }
    private void addCell(LinearLayout parent, String value, long duration, boolean active) {
        TextView v = text(value, 11, Color.WHITE); if (active) v.setTextColor(0xffb6283f); v.setPadding(dp(6), 0, dp(4), 0); v.setBackground(shape(0xff1b1d26, active));
        // The weight is the duration, as with programme cells, so gaps and programmes share one
        // time scale.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, duration); params.leftMargin = dp(2); parent.addView(v, params);
    }
    private void addProgramCell(LinearLayout parent, final LiveEpgPanel.Program program, long duration, boolean active, final MediaItem item) {
        FrameLayout layer = new FrameLayout(activity); layer.setBackground(shape(0xff1b1d26, active)); TextView v = text(program.title, 11, Color.WHITE);
        if (active) v.setTextColor(0xffb6283f); v.setPadding(dp(6), 0, dp(20), 0); layer.addView(v, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The record badge reacts to touch only, because it cannot take focus; remote users reach
        // the same options through the centre key in handle.
        TextView badge = text("●", 13, Color.WHITE); badge.setGravity(Gravity.CENTER); badge.setContentDescription("Record " + program.title);
        FrameLayout.LayoutParams badge_params = new FrameLayout.LayoutParams(dp(20), LinearLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        layer.addView(badge, badge_params); badge.setOnClickListener(c -> DvrUi.options(activity, item.itemId, LiveNames.clean(item.name), program.title, program.start, program.end)); badge.setFocusable(false); badge.setFocusableInTouchMode(false);
        LinearLayout.LayoutParams parent_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, duration); parent_params.leftMargin = dp(2); parent.addView(layer, parent_params);
    }
    private LiveEpgPanel.Program selectedProgram() {
        // Returns the first programme, in list order, that overlaps the focused slot on the
        // focused channel, with the slot's end clipped to midnight.
        ArrayList<MediaItem> list = channels(); if (channelIndex < 0 || channelIndex >= list.size()) return null;
        ArrayList<LiveEpgPanel.Program> programs = schedules.get(list.get(channelIndex).itemId); if (programs == null) return null;
        long start = windowStart + slot * HALF_HOUR, end = Math.min(dayEnd, start + HALF_HOUR);
        for (LiveEpgPanel.Program p : programs) if (p.end > start && p.start < end) return p; return null;
    }
    private void selectChannel(int value) {
        // Out-of-range values are ignored, so DOWN on the last channel does nothing.
        ArrayList<MediaItem> list = channels(); if (value < 0 || value >= list.size()) return;
        channelIndex = value; MediaItem item = list.get(channelIndex); LiveTvLayout layout = panel();
        // Keeps the channel list and the preview in step with the grid before it redraws.
        if (layout != null && layout.channelList != null) layout.channelList.setSelection(channelIndex);
        preview.setChannel(item); render();
    }
    /**
     * Returns true when the key is consumed; false lets the caller move focus out of the grid.
     */
    boolean handle(int key, KeyEvent event) {
        boolean open = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (!open && key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN && key != KeyEvent.KEYCODE_DPAD_RIGHT && key != KeyEvent.KEYCODE_DPAD_LEFT) return false;
        // The key-up events of the handled keys are swallowed, so they never reach other views.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (dateFocus) {
            // UP on the date strip gives up the key, letting focus leave the grid.
            if (key == KeyEvent.KEYCODE_DPAD_UP && !open) return false;
            // LEFT and RIGHT wrap around -2..2. Landing on today overrides the window that
            // selectDay rounded from the clock and sets it to midnight, so the whole day is
            // visible from its start.
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_LEFT) { selectDay(key == KeyEvent.KEYCODE_DPAD_RIGHT ? (day == 2 ? -2 : day + 1) : (day == -2 ? 2 : day - 1)); if (day == 0) { windowStart = dayStart; entryStart = windowStart; render(); } return true; }
            // DOWN or centre leaves the date strip and returns to the channel rows.
            dateFocus = false; render(); return true;
        }
        // Centre opens the recording options for the programme under the focused slot, or shows a
        // toast when none covers it.
        if (open) { LiveEpgPanel.Program p = selectedProgram(); ArrayList<MediaItem> list = channels(); if (p != null && channelIndex < list.size()) { MediaItem item = list.get(channelIndex); DvrUi.options(activity, item.itemId, LiveNames.clean(item.name), p.title, p.start, p.end); } else Toast.makeText(activity, "No programme information at this time", Toast.LENGTH_SHORT).show(); return true; }
        // UP from the top row of a page moves to the date strip: index 5 goes to 4, and index 4
        // goes to the strip.
        if (key == KeyEvent.KEYCODE_DPAD_UP) { if (channelIndex % 4 == 0) { dateFocus = true; render(); } else selectChannel(channelIndex - 1); return true; }
        if (key == KeyEvent.KEYCODE_DPAD_DOWN) { selectChannel(channelIndex + 1); return true; }
        // RIGHT moves the slot up to column 3, then scrolls the window a half hour at a time while
        // the window still ends before midnight.
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { if (slot < 3) slot++; else if (windowStart + 4 * HALF_HOUR < dayEnd) windowStart += HALF_HOUR; render(); return true; }
        // LEFT mirrors this: it moves the slot down to 0, then scrolls back no earlier than
        // entryStart, and once it reaches entryStart it returns false so focus can leave.
        if (slot > 0) slot--; else { if (windowStart <= entryStart) return false; windowStart = Math.max(entryStart, windowStart - HALF_HOUR); } render(); return true;
    }
}
