/*
 * Builds the DVR recordings screen inside the activity's panel: a list of recordings on the left,
 * and on the right a preview surface above a details box with a Remove button. Recording rows come
 * from DvrStore. A 5-second tick re-reads them and redraws only when some id or status has
 * changed. Selection is tracked by recording id, so it survives reordering. Choosing a row fills
 * the details box and may start a muted automatic preview; pressing OK starts a manual preview,
 * and pressing OK again opens the full-screen player at the same position. Thumbnails are
 * extracted one at a time on a background thread and cached in memory. There is one screen per
 * activity; it is disposed when it is replaced or when its views detach.
 */
package tv.dorsavik.iptv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** DVR recordings screen built inside a RecordingsActivity. */
public final class DvrScreen {
    /**
     * Weak keys let a finished activity be garbage-collected together with its screen; show() uses
     * this map to find and dispose the previous screen for the same activity.
     */
    private static final WeakHashMap<RecordingsActivity, DvrScreen> screens =
            new WeakHashMap<>();
    public final RecordingsActivity activity;
    /**
     * Runs the refresh tick and receives artwork results on the UI thread; dispose() clears every
     * pending message from it in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means frame extraction runs one file at a time, off the UI thread;
     * shutdownNow() in dispose() interrupts the running job and drops queued ones.
     */
    private final ExecutorService artworkWorker =
            Executors.newSingleThreadExecutor();
    /**
     * The budget is counted in bytes through sizeOf, not in entries; at 4 bytes per pixel, a
     * 256x144 thumbnail takes 147,456 bytes, so roughly 56 fit into 8 MiB before the least
     * recently used one is evicted.
     */
    private final LruCache<String, Bitmap> artwork =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Ids whose extraction is queued or running, so repeated getView calls do not queue the same
     * file twice; it is read and written only on the UI thread.
     */
    private final HashSet<String> artworkPending = new HashSet<>();

    /**
     * Set once by dispose(); the tick, requestArtwork and the artwork callbacks check it so
     * nothing touches views after teardown.
     */
    private boolean closed;
    /**
     * Replaced wholesale by refresh() and read directly by the adapter, so the list must be
     * notified after each swap for positions to match.
     */
    private ArrayList<JSONObject> rows = new ArrayList<>();
    /**
     * Null when there are no rows; selected() then finds nothing.
     */
    private String selectedId;
    private TextView storage, empty, title, details, hint, placeholder;
    private ListView list;
    private FrameLayout previewFrame;
    private ImageView cover;
    private VideoView video;
    private DvrPlayback recordingPreview;
    private Button remove;
    private BaseAdapter adapter;
    /**
     * Reschedules itself after each refresh, and stops once closed is set or dispose() removes it
     * from the handler.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            refresh();
            handler.postDelayed(this, 5000);
        }
    };
    /**
     * previewId marks a preview the user started with OK; autoPreviewId marks a ts preview started
     * automatically on selection; startTsPreview sets one of them and stopPreview() clears both.
     */
    private String previewId, autoPreviewId;

    private DvrScreen(RecordingsActivity activity) { this.activity = activity; }

    /**
     * Disposing the old instance first stops its tick, preview and worker before the new one
     * rebuilds the same panel.
     */
    public static void show(RecordingsActivity activity) {
        DvrScreen existing = screens.get(activity);
        if (existing != null) existing.dispose();
        DvrScreen screen = new DvrScreen(activity);
        screens.put(activity, screen);
        screen.build();
    }

    /**
     * closed is set first so callbacks already queued on the worker or handler see it and return
     * instead of updating views.
     */
    private void dispose() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
        stopPreview();
        artworkWorker.shutdownNow();
    }

    /**
     * Only the preview is stopped; the 5-second tick keeps running.
     */
    public static void pause(RecordingsActivity activity) {
        DvrScreen screen = screens.get(activity);
        if (screen != null) screen.stopPreview();
    }

    /**
     * Converts dp to pixels, rounding; for example, at density 2.0, dp(12) gives 24 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * A stroke of 0 means no border; both the radius and the 1 dp border width are in dp.
     */
    private GradientDrawable rounded(int fill, int stroke, int radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fill);
        gd.setCornerRadius(dp(radius));
        if (stroke != 0) gd.setStroke(dp(1), stroke);
        return gd;
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Maps stored states to display words: Scheduled becomes Pending, Recording or Starting
     * becomes In progress, Ready becomes Loaded, and any other value passes through; a missing
     * status shows as Unknown.
     */
    private static String status(JSONObject stored) {
        String value = stored.optString("status", "Unknown");
        if ("Scheduled".equals(value)) return "Pending";
        if ("Recording".equals(value) || "Starting".equals(value))
            return "In progress";
        return "Ready".equals(value) ? "Loaded" : value;
    }

    private static String when(long millis) {
        return DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * Linear search by id; it returns null when selectedId is null or the row has left the list.
     */
    private JSONObject selected() {
        for (JSONObject row : rows) {
            if (row.optString("id").equals(selectedId)) return row;
        }
        return null;
    }

    private void build() {
        // Restores the store before refresh() lists rows below.
        DvrStore.restore(activity);
        LinearLayout panel = activity.box;
        panel.removeAllViews();
        panel.setPadding(dp(24), dp(8), dp(24), dp(12));
        panel.setBackground(rounded(0xFF091423, 0xFFFFD600, 12));
        // Makes the panel fill the scroll view's height, so the content row can use its fixed
        // height.
        if (panel.getParent() instanceof ScrollView)
            ((ScrollView) panel.getParent()).setFillViewport(true);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(top, new LinearLayout.LayoutParams(-1, dp(45)));
        TextView titleView = label("DVR  ·  Recordings", 24, 0xFFFFFFFF);
        titleView.setTypeface(null, Typeface.BOLD);
        top.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        storage = label("", 14, 0xFFB6CDDD);
        top.addView(storage);

        LinearLayout content = new LinearLayout(activity);
        // Screen height converted to dp; the content area is that height minus 165 dp, but never
        // less than 240 dp. For example, 1080 px at density 2 gives 540 dp, so the area is 375 dp.
        int visibleHeight = Math.round(activity.getResources().getDisplayMetrics()
                .heightPixels / activity.getResources().getDisplayMetrics().density);
        panel.addView(content,
                new LinearLayout.LayoutParams(-1, dp(Math.max(240,
                        visibleHeight - 165))));

        list = new ListView(activity);
        list.setContentDescription("DVR recordings");
        list.setBackgroundColor(0xFF091423);
        // The divider fades to transparent at both ends, with its brightest yellow in the middle.
        list.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0x00FFD600, 0x44FFD600, 0x88FFD600,
                0x44FFD600, 0x00FFD600}));
        list.setDividerHeight(dp(1));
        // The default selector is hidden because getView draws the selection itself as a yellow
        // card border.
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The list and the right column share the width 4:6 through their weights.
        LinearLayout.LayoutParams listParams =
                new LinearLayout.LayoutParams(0, -1, 4);
        listParams.rightMargin = dp(12);
        FrameLayout listFrame = new FrameLayout(activity);
        content.addView(listFrame, listParams);
        listFrame.addView(list, new FrameLayout.LayoutParams(-1, -1));
        empty = label("No recordings yet", 16, 0xFFAEBDCC);
        empty.setGravity(Gravity.CENTER);
        // The empty label is focusable so D-pad focus has somewhere to land when there are no
        // rows, and Up from it returns to navigation.
        empty.setFocusable(true);
        empty.setVisibility(View.GONE);
        listFrame.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        list.setEmptyView(empty);
        empty.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                activity.focusNavigation();
                return true;
            }
            return false;
        });

        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(LinearLayout.VERTICAL);
        content.addView(right, new LinearLayout.LayoutParams(0, -1, 6));
        previewFrame = new FrameLayout(activity);
        previewFrame.setBackground(rounded(0xFF000000, 0, 12));
        // The foreground draws the yellow rounded border over whatever is playing, while clipping
        // to the outline keeps children inside the corners.
        previewFrame.setForeground(rounded(0, 0xFFFFD600, 12));
        previewFrame.setClipToOutline(true);
        right.addView(previewFrame, new LinearLayout.LayoutParams(-1, 0, 1));

        cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        previewFrame.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        placeholder = label("Select a recording", 18, 0xFFA7B5C3);
        placeholder.setGravity(Gravity.CENTER);
        previewFrame.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        video = new PreviewFillVideo(activity);
        video.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        dp(12));
            }
        });
        video.setClipToOutline(true);
        // The video never takes focus, so D-pad keys stay with the list while a preview plays.
        video.setFocusable(false);
        video.setFocusableInTouchMode(false);
        video.setVisibility(View.GONE);
        previewFrame.addView(video, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(14), dp(6), dp(14), dp(6));
        info.setBackground(rounded(0xFF0B2034, 0xFFFFD600, 10));
        LinearLayout.LayoutParams infoParams =
                new LinearLayout.LayoutParams(-1, dp(151));
        infoParams.topMargin = dp(10);
        right.addView(info, infoParams);
        title = label("Your recordings", 20, 0xFFEDF4FA);
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title, new LinearLayout.LayoutParams(-1, dp(32)));
        details = label("", 13, 0xFFB5C8D5);
        details.setMaxLines(2);
        info.addView(details, new LinearLayout.LayoutParams(-1, dp(35)));
        hint = label("Choose a recording from the list", 13, 0xFF8EB9CC);
        info.addView(hint, new LinearLayout.LayoutParams(-1, dp(23)));
        LinearLayout actions = new LinearLayout(activity);
        info.addView(actions, new LinearLayout.LayoutParams(-1, dp(42)));
        remove = new Button(activity);
        remove.setText("Remove");
        remove.setAllCaps(false);
        remove.setTextSize(16);
        remove.setContentDescription("Remove selected recording");
        // Stays disabled until updateDetails() finds a selected recording.
        remove.setEnabled(false);
        // Clearing the tint lets the custom rounded drawables show with their own colours.
        remove.setBackgroundTintList(null);
        actions.addView(remove, new LinearLayout.LayoutParams(dp(180), -1));
        // A new border drawable is built on every focus change: yellow when focused, teal
        // otherwise; before the first focus change the fill is slightly lighter.
        remove.setOnFocusChangeListener((v, focused) -> {
            remove.setBackground(rounded(0xFF0B1C2D,
                    focused ? 0xFFFFD600 : 0xFF315A70, 8));
            remove.setTextColor(0xFFEDF5FA);
        });
        remove.setBackground(rounded(0xFF102C43, 0xFF315A70, 8));
        remove.setTextColor(0xFFEDF5FA);
        remove.setOnClickListener(v -> {
            JSONObject recording = selected();
            if (recording == null) return;
            // The id is captured when the button is clicked, so the dialog deletes that recording
            // even if the selection changes while it is open.
            final String id = recording.optString("id");
            new CinemaDialog(activity).setTitle("Remove recording?")
                    .setMessage(recording.optBoolean("daily")
                            ? "This also removes future daily recordings for this program."
                            : "This removes the recording from this TV.")
                    .setNegativeButton("Keep", null)
                    .setPositiveButton("Remove", (d, which) -> {
                        try {
                            DvrStore.delete(activity, id);
                            // A manual preview of the deleted recording is stopped directly;
                            // refresh() then moves the selection to the first row, because the
                            // deleted row is gone.
                            if (id.equals(previewId)) stopPreview();
                            refresh();
                        } catch (Exception e) {
                            // Any failure from the store is reported with its message, and the
                            // list is left unrefreshed.
                            Toast.makeText(activity, e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }).show();
        });
        // Left from the button returns focus to the list, mirroring Right in the list's key
        // handler.
        remove.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                list.requestFocus();
                return true;
            }
            return false;
        });

        // Each getView call builds a fresh row view and ignores convertView; the active row gets a
        // yellow border instead of the default selector.
        adapter = new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int i) { return rows.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View convertView, ViewGroup parent) {
                JSONObject stored = rows.get(i);
                String id = stored.optString("id");
                boolean active = id.equals(selectedId);
                boolean focused = active && list.hasFocus();
                FrameLayout holder = new FrameLayout(activity);
                holder.setPadding(dp(2), dp(3), dp(2), dp(3));
                LinearLayout card = new LinearLayout(activity);
                card.setPadding(dp(8), dp(8), dp(8), dp(8));
                card.setGravity(Gravity.CENTER_VERTICAL);
                card.setBackground(rounded(0xFF0B1C2D,
                        active ? 0xFFFFD600 : 0xFF173C52, 9));
                holder.addView(card, new FrameLayout.LayoutParams(-1, -2));

                FrameLayout thumbnail = new FrameLayout(activity);
                thumbnail.setBackground(rounded(0xFF263E53, 0, 7));
                thumbnail.setClipToOutline(true);
                card.addView(thumbnail, new LinearLayout.LayoutParams(dp(105), dp(66)));
                TextView thumbnailFallback = label("▶", 22, 0xFFFFFFFF);
                thumbnailFallback.setGravity(Gravity.CENTER);
                thumbnail.addView(thumbnailFallback,
                        new FrameLayout.LayoutParams(-1, -1));
                ImageView thumb = new ImageView(activity);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
                // A cache miss asks for extraction; requestArtwork skips ids already pending, so
                // redraws do not queue duplicates.
                Bitmap bitmap = artwork.get(id);
                if (bitmap != null) thumb.setImageBitmap(bitmap);
                else requestArtwork(stored);

                LinearLayout text = new LinearLayout(activity);
                text.setOrientation(LinearLayout.VERTICAL);
                text.setPadding(dp(10), 0, 0, 0);
                card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                TextView name = label(stored.optString("title", "Program"),
                        15, 0xFFF2F6FA);
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setTypeface(null, Typeface.BOLD);
                text.addView(name);
                TextView detail = label(status(stored) + "  ·  "
                        + stored.optString("channel", ""),
                        12, 0xFFE5EDF4);
                detail.setMaxLines(2);
                text.addView(detail);
                return holder;
            }
        };
        list.setAdapter(adapter);
        // Redraws the rows when the list gains or loses focus.
        list.setOnFocusChangeListener((v, focused) -> adapter.notifyDataSetChanged());
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Guards against positions that no longer exist after a refresh has swapped rows.
                if (position < 0 || position >= rows.size()) return;
                String newSelectedId = rows.get(position).optString("id");
                // Acts only when the id actually changes; the old preview is stopped first, so a
                // preview never keeps playing for a row that is no longer selected.
                if (!newSelectedId.equals(selectedId)) {
                    stopPreview();
                    selectedId = newSelectedId;
                    updateDetails();
                    adapter.notifyDataSetChanged();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= rows.size()) return;
            JSONObject stored = rows.get(position);
            String clickedId = stored.optString("id");
            // Only Ready recordings can be played; others show a toast such as "This recording is
            // in progress".
            if (!"Ready".equals(stored.optString("status"))) {
                Toast.makeText(activity, "This recording is " + status(stored).toLowerCase(),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // A second OK on the manually previewed row opens the full-screen player at the
            // preview's position, clamped to be non-negative.
            if (clickedId.equals(previewId)) {
                int position2 = Math.max(0, recordingPreview != null
                        ? recordingPreview.getCurrentPosition()
                        : video.getCurrentPosition());
                // The preview is paused rather than released before the player activity starts.
                if (recordingPreview != null) recordingPreview.pause();
                else video.pause();
                activity.startActivity(new Intent(activity, DvrStore.Player.class)
                        .putExtra("id", clickedId).putExtra("position", position2));
            } else if (clickedId.equals(autoPreviewId)
                    && recordingPreview != null) {
                autoPreviewId = null;
                previewId = clickedId;
                recordingPreview.start();
                hint.setText("Press OK again for full screen");
            } else {
                startPreview(stored);
            }
        });
        // Only key-down events are handled. Up moves to navigation from the first row, or when no
        // row is selected (position -1).
        list.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    && list.getSelectedItemPosition() <= 0) {
                activity.focusNavigation();
                return true;
            }
            // Right is always consumed, so focus never leaves the list in that direction, even
            // while Remove is disabled.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (remove.isEnabled()) remove.requestFocus();
                return true;
            }
            return false;
        });

        // Detaching the content disposes the screen; the map entry is removed only if it still
        // points to this instance, so a newer screen for the same activity keeps its entry.
        content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                dispose();
                if (screens.get(activity) == DvrScreen.this) screens.remove(activity);
            }
        });

        refresh();
        // Focus goes to the list only when rows exist, and the first tick follows 5 seconds later.
        if (!rows.isEmpty()) list.requestFocus();
        handler.postDelayed(tick, 5000);
    }

    /**
     * Builds an id+status signature of the old and new rows and redraws only when they differ. For
     * example, a row changing from Recording to Ready turns "aRecording" into "aReady" and
     * triggers a redraw. A title-only change swaps the data but does not notify the adapter.
     */
    private void refresh() {
        ArrayList<JSONObject> newRows = DvrStore.list(activity);
        StringBuilder oldKeys = new StringBuilder();
        StringBuilder newKeys = new StringBuilder();
        for (JSONObject row : rows) {
            oldKeys.append(row.optString("id")).append(row.optString("status"));
        }
        for (JSONObject row : newRows) {
            newKeys.append(row.optString("id")).append(row.optString("status"));
        }
        rows = newRows;
        // Tells the activity which view should receive focus: the empty label when there are no
        // rows, the list otherwise.
        activity.focusTarget = rows.isEmpty() ? empty : list;
        JSONObject recording = selected();
        // If the selected recording has disappeared, its preview is stopped and the first row
        // becomes selected; its id is then missing from the new signature, so the details are
        // redrawn below.
        if (recording == null) {
            stopPreview();
            selectedId = rows.isEmpty() ? null : rows.get(0).optString("id");
        }
        // When both old and new lists are empty, the signatures are both empty, so updateDetails()
        // is skipped and the texts set in build() remain.
        if (!oldKeys.toString().equals(newKeys.toString())) {
            adapter.notifyDataSetChanged();
            int index = 0;
            // Finds the selected id's new position and moves the list selection there, so the
            // highlight follows the recording after a reorder.
            while (index < rows.size()
                    && !rows.get(index).optString("id").equals(selectedId)) index++;
            if (index < rows.size()) list.setSelection(index);
            updateDetails();
        }
        // The storage line is updated on every tick from the app's files directory.
        File directory = activity.getFilesDir();
        storage.setText("TV storage: "
                + Formatter.formatFileSize(activity, directory.getUsableSpace())
                + " free of " + Formatter.formatFileSize(activity, directory.getTotalSpace()));
    }

    private void updateDetails() {
        JSONObject recording = selected();
        // Remove is enabled exactly when a recording is selected.
        remove.setEnabled(recording != null);
        if (recording == null) {
            title.setText("Your recordings");
            details.setText("");
            hint.setText("Select a program in EPG to schedule a recording");
            placeholder.setText("No recordings yet");
            cover.setImageDrawable(null);
            return;
        }
        title.setText(recording.optString("title", "Program"));
        String error = recording.optString("error");
        details.setText(recording.optString("channel", "") + "  ·  "
                + when(recording.optLong("start")) + "\n" + status(recording)
                + (recording.optBoolean("daily") ? "  ·  Daily" : "")
                + (error.isEmpty() ? "" : "  ·  " + error));
        hint.setText("Ready".equals(recording.optString("status"))
                ? "OK: preview · OK again: full screen · Right: remove"
                : "This recording is " + status(recording).toLowerCase()
                        + "  ·  Right: remove");
        // Setting a null bitmap clears the cover of the previous recording; the title then shows
        // in the placeholder instead.
        Bitmap bitmap = artwork.get(selectedId);
        cover.setImageBitmap(bitmap);
        placeholder.setText(bitmap != null ? "" : recording.optString("title", "Recording"));
        // ts recordings get no artwork request here; instead the preview below may start for them.
        if (bitmap == null && !"ts".equals(recording.optString("file")))
            requestArtwork(recording);
        // An automatic preview starts only for a Ready ts recording that is not parental-locked
        // and is not already being previewed, automatically or manually.
        if ("Ready".equals(recording.optString("status"))
                && "ts".equals(recording.optString("file"))
                && !ParentalControl.recordingLocked(this, recording)
                && !recording.optString("id").equals(autoPreviewId)
                && !recording.optString("id").equals(previewId)) {
            startTsPreview(recording, true);
        }
    }

    private void requestArtwork(final JSONObject recording) {
        // Locked recordings never get thumbnails; a missing file, a pending request or a closed
        // screen also returns without queuing.
        if (ParentalControl.recordingLocked(this, recording)) return;
        final String recordingId = recording.optString("id");
        final File file = DvrStore.playbackFile(activity, recordingId);
        if (file == null || artworkPending.contains(recordingId) || closed) return;
        artworkPending.add(recordingId);
        artworkWorker.execute(() -> {
            Bitmap frame = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                // Takes the sync frame nearest to 1 second (1,000,000 microseconds) and scales it
                // to 256x144; the source is recycled only when scaling produced a separate bitmap.
                Bitmap source = retriever.getFrameAtTime(1_000_000L,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (source != null) {
                    frame = Bitmap.createScaledBitmap(source, 256, 144, true);
                    if (frame != source) source.recycle();
                }
            } catch (Exception ignored) {
            } finally {
                try { retriever.release(); } catch (Exception ignored) {}
            }
            final Bitmap result = frame;
            // The result is handled on the UI thread. The pending mark is cleared before the
            // closed check, and a null frame changes nothing on screen.
            handler.post(() -> {
                artworkPending.remove(recordingId);
                if (closed) return;
                if (result != null) {
                    artwork.put(recordingId, result);
                    // The cover is replaced only if this recording is still selected and no manual
                    // preview is covering it; the list is redrawn either way so its thumbnail
                    // appears.
                    if (recordingId.equals(selectedId) && previewId == null) {
                        cover.setImageBitmap(result);
                        placeholder.setText("");
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        });
    }

    /**
     * recordingPreview is cleared before release, so any callback arriving from that playback
     * fails its identity check and returns.
     */
    private void stopPreview() {
        if (recordingPreview != null) {
            DvrPlayback playback = recordingPreview;
            recordingPreview = null;
            playback.release();
            if (playback.getParent() instanceof ViewGroup)
                ((ViewGroup) playback.getParent()).removeView(playback);
        }
        autoPreviewId = null;
        // Stopping and hiding the VideoView, and showing the cover and placeholder again, restores
        // the idle preview area.
        if (video != null) {
            video.stopPlayback();
            video.setVisibility(View.GONE);
        }
        previewId = null;
        if (cover != null) cover.setVisibility(View.VISIBLE);
        if (placeholder != null) placeholder.setVisibility(View.VISIBLE);
    }

    /**
     * Plays ts recordings through DvrPlayback; automatic selects muted-style auto mode and sets
     * autoPreviewId, otherwise previewId.
     */
    private void startTsPreview(final JSONObject recording, final boolean automatic) {
        final String id = recording.optString("id");
        // Nothing happens without a playback file, and the current preview is left running in that
        // case.
        if (DvrStore.playbackFile(activity, id) == null) return;
        stopPreview();
        final DvrPlayback playback = new DvrPlayback(activity);
        recordingPreview = playback;
        if (automatic) autoPreviewId = id;
        else previewId = id;
        previewFrame.addView(playback, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));
        // The three callbacks handle start, completion and error, and each returns unless this
        // playback is still current. Start hides the cover and placeholder.
        playback.open(id, 0, automatic, () -> {
            if (recordingPreview != playback) return;
            cover.setVisibility(View.GONE);
            placeholder.setVisibility(View.GONE);
        }, () -> {
            if (recordingPreview != playback) return;
            // Only a manual preview that plays to the end is marked watched, with a toast matching
            // its keep or after24 retention flags; then the list refreshes.
            boolean wasManual = id.equals(previewId);
            stopPreview();
            if (!wasManual) return;
            try {
                DvrStore.watched(activity, id);
                Toast.makeText(activity, recording.optBoolean("keep")
                        ? "Recording saved in DVR"
                        : recording.optBoolean("after24")
                        ? "Recording will be deleted in 24 hours"
                        : "Recording deleted after watching",
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(activity, "Could not update the recording",
                        Toast.LENGTH_LONG).show();
            }
            refresh();
        }, () -> {
            if (recordingPreview != playback) return;
            // An error in an automatic preview is silent; a manual one shows a toast.
            boolean wasManual = id.equals(previewId);
            stopPreview();
            if (wasManual)
                Toast.makeText(activity, "Unable to play this recording",
                        Toast.LENGTH_LONG).show();
        });
    }

    /** Plays the selected recording in the right-hand preview surface. */
    public void startPreview(JSONObject recording) {
        // A parental check may take over the request, for example by asking for a PIN, and in that
        // case nothing else runs here.
        if (ParentalControl.interceptRecordingPreview(this, recording)) return;
        final String id = recording.optString("id");
        File file = DvrStore.playbackFile(activity, id);
        if (file == null) {
            Toast.makeText(activity, "Recording file is missing", Toast.LENGTH_LONG).show();
            return;
        }
        // ts files go through DvrPlayback; other files play in the VideoView below.
        if ("ts".equals(recording.optString("file"))) {
            startTsPreview(recording, false);
            return;
        }
        stopPreview();
        previewId = id;
        video.setVisibility(View.VISIBLE);
        // The listeners are set before setVideoURI starts preparation; each checks previewId, so
        // an older preparation that finishes late does nothing.
        video.setOnPreparedListener(player -> {
            if (!id.equals(previewId)) return;
            PreviewFillVideo preview = (PreviewFillVideo) video;
            // Gives PreviewFillVideo the stream size, now and on later size changes, so it can
            // size itself to fill the frame.
            preview.setVideoDimensions(player.getVideoWidth(),
                    player.getVideoHeight());
            player.setOnVideoSizeChangedListener((changedPlayer, width, height) ->
                    preview.setVideoDimensions(width, height));
            cover.setVisibility(View.GONE);
            placeholder.setVisibility(View.GONE);
            video.start();
            hint.setText("Press OK again for full screen");
        });
        video.setOnCompletionListener(player -> {
            if (!id.equals(previewId)) return;
            stopPreview();
            try {
                DvrStore.watched(activity, id);
                Toast.makeText(activity, recording.optBoolean("keep")
                        ? "Recording saved in DVR"
                        : recording.optBoolean("after24")
                        ? "Recording will be deleted in 24 hours"
                        : "Recording deleted after watching", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(activity, "Could not update the recording", Toast.LENGTH_LONG).show();
            }
            refresh();
        });
        // Returning true marks the error as handled, so VideoView neither shows its own dialog nor
        // calls the completion listener, which would mark the recording watched.
        video.setOnErrorListener((player, what, extra) -> {
            stopPreview();
            Toast.makeText(activity, "Unable to play this recording", Toast.LENGTH_LONG).show();
            return true;
        });
        video.setVideoURI(Uri.fromFile(file));
    }

}
