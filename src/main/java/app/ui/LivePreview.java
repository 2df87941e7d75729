/*
 * Builds a vertical panel for one live channel: a clipped video frame, where a SurfaceView sits
 * under a placeholder text, above four guide text lines. setChannel and setActive reset playback
 * through stopPreview and then post a DeferredAction on the main-thread handler after a short
 * delay. stopPreview increments generation, so any task posted earlier holds a smaller number than
 * the current one. loadGuide serves programs from guideCache when they are under a minute old and
 * otherwise starts a DispatchTask on fetchPool; bindGuide writes programs into the text lines. The
 * static helpers cut a raw program array down to at most three entries with decoded, length-capped
 * text.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.details.DispatchTask;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.LiveLayout;
import tv.dorsavik.iptv.Translation;

public final class LivePreview extends LinearLayout {
    /**
     * Starting frame height in dp; onSizeChanged replaces it unless the preview is wide and not
     * hero.
     */
    private static final int FRAME_HEIGHT = 202;

    public final HomeActivity host;
    public final FrameLayout frame;
    public final SurfaceView surface;
    public final TextView placeholder;
    public final TextView titleText;
    public final TextView nowText;
    public final TextView descriptionText;
    public final TextView nextText;
    public TextView guideThird;
    /**
     * Bound to the main looper, so every delayed preview task runs on the UI thread, and
     * previewTask can be cancelled through the same handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a channel itemId to a TimestampedArray; loadGuide uses an entry only while it is under
     * 60 seconds old.
     */
    public final LinkedHashMap guideCache = new LinkedHashMap();
    public MediaItem channel;
    public boolean active;
    public PlaybackController player;
    public boolean heroPreview;
    public boolean guideLoading;
    public boolean widePreview;
    /**
     * Set to "idle" by stopPreview and to "unavailable" by showPreviewUnavailable.
     */
    public String previewState = "idle";
    /**
     * Incremented by every stopPreview call; delayed tasks receive the value current when they are
     * created.
     */
    public int generation;
    /**
     * The pending DeferredAction, or null; showPreviewUnavailable schedules a retry only while
     * this is null.
     */
    public DeferredAction previewTask;

    public LivePreview(HomeActivity host) {
        super(host);
        this.host = host;
        setOrientation(LinearLayout.VERTICAL);
        setFocusable(false);

        frame = new FrameLayout(host);
        frame.setBackground(UiHelper.createSolidBackground(host, 16, 0xff050a10));
        // Clips the surface and placeholder to the outline of the frame background.
        frame.setClipToOutline(true);
        // -1 is MATCH_PARENT, so the frame fills the width at a fixed starting height.
        addView(frame, new LayoutParams(-1, dp(FRAME_HEIGHT)));

        surface = new SurfaceView(host);
        surface.setFocusable(false);
        frame.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        surface.getHolder().addCallback(new SurfaceCallback(this));
        frame.addOnLayoutChangeListener(new BrowseLayoutListener(this, 1));

        placeholder = UiHelper.createTextView(host, "Choose a folder", 15, 0xffb6c7d7);
        placeholder.setBackgroundColor(0xff050a10);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setPadding(dp(20), 0, dp(20), 0);
        // Added after the surface, so it draws on top and hides the video while it is visible.
        frame.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout info = UiHelper.createColumn(host);
        info.setPadding(dp(2), dp(13), dp(2), 0);
        addView(info, new LayoutParams(-1, -2));

        titleText = UiHelper.createTextView(host, "Live TV", 19, 0xfff2f6fb);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(titleText);

        nowText = UiHelper.createTextView(host, "", 14, 0xffffffff);
        nowText.setMaxLines(2);
        nowText.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(nowText);

        descriptionText = UiHelper.createTextView(host, "", 12, 0xffb3c2d1);
        descriptionText.setMaxLines(2);
        descriptionText.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(descriptionText);

        nextText = UiHelper.createTextView(host, "", 12, 0xffa6bacb);
        nextText.setSingleLine(true);
        nextText.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(nextText);
        guideThird = UiHelper.createTextView(this.host, "", 12, 0xffa6bacb);
        guideThird.setSingleLine(true);
        guideThird.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(guideThird);
    }

    // Returns the Base64-decoded text when it is valid UTF-8 without control characters, otherwise the input.
    public static String decodeBase64Text(String value) {
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            // REPORT makes malformed UTF-8 throw instead of being replaced, which sends the value
            // to the catch and returns the input unchanged.
            String decoded = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            for (char ch : decoded.toCharArray()) {
                // Newline and tab are allowed; any other control character means the bytes were
                // not readable text, so the original string is kept.
                if (Character.isISOControl(ch) && ch != '\n' && ch != '\t') return value;
            }
            return decoded;
        } catch (Exception ignored) {
            // Invalid Base64 and a null input both end here, returning value as given.
            return value;
        }
    }

    // Keeps the three earliest programs that have not ended yet, with trimmed title and description.
    public static JSONArray pickCurrentPrograms(JSONArray programs, long now) throws JSONException {
        JSONObject current = null;
        JSONObject next = null;
        JSONObject following = null;
        for (int index = 0; index < programs.length(); index++) {
            JSONObject item = programs.optJSONObject(index);
            if (item == null) continue;
            // Stop time comes from stop_timestamp, then end_timestamp, then 0; now must use the
            // same unit as these values.
            long stop = item.optLong("stop_timestamp", item.optLong("end_timestamp", 0L));
            // A stop of 0 means unknown, so only programs with a positive stop at or before now
            // are dropped.
            if (stop > 0L && stop <= now) continue;
            long start = item.optLong("start_timestamp", 0L);
            // Keeps three slots sorted by start, shifting later slots down on each insert. Starts
            // 300, 100, 200 give current=300; then current=100, next=300; then next=200,
            // following=300. Equal starts go to the later slot, and a missing start counts as 0
            // and sorts first.
            if (current == null || start < current.optLong("start_timestamp", 0L)) {
                following = next;
                next = current;
                current = item;
            } else if (next == null || start < next.optLong("start_timestamp", 0L)) {
                following = next;
                next = item;
            } else if (following == null || start < following.optLong("start_timestamp", 0L)) {
                following = item;
            }
        }
        JSONArray result = new JSONArray();
        JSONObject[] chosen = {current, next, following};
        // Output order is current, next, following; empty slots are skipped, so the result holds
        // zero to three entries.
        for (JSONObject item : chosen) {
            if (item == null) continue;
            // Whichever stop key was found is written back as stop_timestamp, so readers need only
            // one key.
            long chosenStop = item.optLong("stop_timestamp", item.optLong("end_timestamp", 0L));
            String title = decodeBase64Text(item.optString("title", "Program"));
            String desc = decodeBase64Text(item.optString("description", ""));
            result.put(new JSONObject()
                    .put("start_timestamp", item.optLong("start_timestamp", 0L))
                    .put("stop_timestamp", chosenStop)
                    .put("title", title.substring(0, Math.min(300, title.length())))
                    .put("description", desc.substring(0, Math.min(1800, desc.length()))));
        }
        return result;
    }

    @Override
    public final void onDetachedFromWindow() {
        setActive(false);
        // setActive(false) stops playback only when the view was active, so this call also covers
        // the inactive case and makes any posted task with the old generation outdated.
        stopPreview();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Wide previews that are not hero keep whatever frame height they already have.
        if (!heroPreview && widePreview) return;
        // Hero fills the full height; otherwise the frame is 16:9 of the width, capped at 360dp. A
        // 540px width gives 304px.
        int frameHeight = heroPreview ? height : Math.min(dp(360), Math.round(width * 9f / 16f));
        // The layout is requested only when the height changes, because onSizeChanged itself runs
        // during layout.
        if (frame.getLayoutParams().height != frameHeight) {
            frame.getLayoutParams().height = frameHeight;
            frame.requestLayout();
        }
    }

    public final void setActive(boolean value) {
        // Repeating the current value does nothing, so playback is not restarted.
        if (active == value) return;
        active = value;
        stopPreview();
        if (active && channel != null) {
            previewTask = new DeferredAction(this, generation, 1);
            // The 350 ms delay lets a quick channel change cancel this task through stopPreview
            // before playback starts.
            handler.postDelayed(previewTask, 350);
            // Not stored in previewTask, so removeCallbacks never cancels it; only the generation
            // it carries can mark it outdated.
            if (widePreview) handler.postDelayed(new LiveHistoryPreview(this, channel, generation), 10_000);
        }
    }

    public final void stopPreview() {
        heroPlayback(false);
        // The increment comes before the player is released, so tasks posted earlier already hold
        // an old generation.
        generation++;
        if (previewTask != null) {
            handler.removeCallbacks(previewTask);
            previewTask = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        previewState = "idle";
    }

    public final void updatePreviewSize() {
        // Waits until a player exists and the frame has been measured.
        if (player == null || frame.getWidth() == 0 || frame.getHeight() == 0) return;
        double aspect = player.getVideoAspectRatio();
        // An unknown aspect ratio of zero or less falls back to 16:9.
        if (aspect <= 0) aspect = 16d / 9d;
        int targetWidth = frame.getWidth();
        int targetHeight = (int) Math.round(targetWidth / aspect);
        int frameHeight = frame.getHeight();
        // Hero and wide modes force the full frame height at full width. Otherwise the view
        // letterboxes: a 640x300 frame at 16:9 gives 360 > 300, so the size becomes 533x300.
        if (heroPreview || widePreview) {
            targetHeight = frameHeight;
        } else if (targetHeight > frameHeight) {
            targetHeight = frameHeight;
            targetWidth = (int) Math.round(targetHeight * aspect);
        }
        ViewGroup.LayoutParams params = surface.getLayoutParams();
        // Layout params are set only on a real change, which avoids extra layout passes.
        if (params.width != targetWidth || params.height != targetHeight) {
            params.width = targetWidth;
            params.height = targetHeight;
            surface.setLayoutParams(params);
        }
    }

    public final void heroPlayback(boolean playing) {
        // Outside hero mode nothing changes; in hero mode the whole panel and the surface go fully
        // transparent when not playing, and the host is told.
        if (heroPreview) {
            float alpha = playing ? 1f : 0f;
            setAlpha(alpha);
            surface.setAlpha(alpha);
            host.setPreviewPlaying(playing);
        }
    }

    /**
     * Releases the player without incrementing generation, so a retry posted here carries the
     * current generation.
     */
    public final void showPreviewUnavailable() {
        heroPlayback(false);
        if (player != null) {
            player.release();
            player = null;
        }
        previewState = "unavailable";
        Translation.setText(placeholder, "Preview unavailable · OK to watch");
        placeholder.setVisibility(View.VISIBLE);
        // In hero mode only, a retry is scheduled after 5 seconds, and only when no task is
        // pending and the view is still active and attached.
        if (heroPreview && active && channel != null && previewTask == null && isAttachedToWindow()) {
            previewTask = new DeferredAction(this, generation, 1);
            handler.postDelayed(previewTask, 5_000);
        }
    }

    public final void setChannel(MediaItem value) {
        // Both calls run on every setChannel, including the early return for the same channel.
        LiveEpgPanel.begin(this, value);
        LiveLayout.select(this, value);
        // Reselecting the active channel keeps its playback; when inactive, or with a null value,
        // the preview is reset.
        if (channel != null && value != null && channel.itemId.equals(value.itemId) && active) return;
        stopPreview();
        channel = value;
        if (channel != null && widePreview) {
            // This local shadows the previewTask field, so the task is never stored and
            // stopPreview cannot remove it.
            LiveHistoryPreview previewTask = new LiveHistoryPreview(this, channel, generation);
            handler.postDelayed(previewTask, 10_000);
        }
        String channelName = value == null ? "Live TV" : LiveNames.clean(value.name);
        Translation.setText(titleText, channelName);
        titleText.setTypeface(UiHelper.pickTypeface(titleText, 500));
        Translation.setText(nowText, "");
        Translation.setText(descriptionText, "");
        Translation.setText(guideThird, "");
        Translation.setText(nextText, "");
        String placeholderText = value == null ? "Choose a folder" : "Preview";
        Translation.setText(placeholder, placeholderText);
        placeholder.setVisibility(View.VISIBLE);
        if (active && channel != null) {
            previewTask = new DeferredAction(this, generation, 1);
            handler.postDelayed(previewTask, 350);
        }
    }

    public final void loadGuide() {
        // A guide is loaded only for an active, attached view with a channel.
        if (!active || channel == null || !isAttachedToWindow()) return;
        String itemId = channel.itemId;
        TimestampedArray cached = (TimestampedArray) guideCache.get(itemId);
        // createdAt is compared in milliseconds against the wall clock.
        if (cached != null && System.currentTimeMillis() - cached.createdAt < 60_000) {
            bindGuide(cached.items);
            return;
        }
        // The loading text appears even when a fetch is already running.
        Translation.setText(nowText, "Loading guide…");
        if (!guideLoading) {
            // guideLoading blocks a second concurrent fetch; the task gets the itemId read at this
            // moment.
            guideLoading = true;
            UiHelper.fetchPool.execute(new DispatchTask(this, itemId, 9));
        }
    }

    public final void bindGuide(JSONArray programs) {
        LiveEpgPanel.update(this, programs);
        LiveLayout.update(this, programs);
        int count = programs.length();
        TextView title = nowText;
        TextView description = descriptionText;
        TextView next = nextText;
        // The third line is set before the empty check, so an empty array clears it.
        String third = thirdProgram(programs);
        Translation.setText(guideThird, third);
        // Entry 0 is treated as the current program and entry 1 as the next one.
        if (count == 0) {
            Translation.setText(title, "Guide unavailable");
            Translation.setText(description, "");
            Translation.setText(next, "");
            return;
        }
        JSONObject now = programs.optJSONObject(0);
        long start = now.optLong("start_timestamp", 0L);
        // Timestamps are in seconds; a first program that has not started yet is labelled Next
        // instead of Now.
        String prefix = start > System.currentTimeMillis() / 1000L ? "Next · " : "Now · ";
        Translation.setText(title, prefix + now.optString("title", "Program"));
        Translation.setText(description, now.optString("description", ""));
        if (programs.length() > 1) {
            JSONObject upcoming = programs.optJSONObject(1);
            long upcomingStart = upcoming.optLong("start_timestamp", 0L);
            // Times are shown as HH:mm in the device's default locale and time zone; a start of 0
            // shows "Next".
            String time = upcomingStart > 0L ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(upcomingStart * 1000L)) : "Next";
            Translation.setText(next, time + " · " + upcoming.optString("title", "Program"));
        } else {
            Translation.setText(next, "");
        }
    }

    private static String thirdProgram(JSONArray programs) {
        JSONObject upcoming = programs.optJSONObject(2);
        // Returns an empty string when there are fewer than three entries or entry 2 is not an
        // object.
        if (upcoming == null) return "";
        long start = upcoming.optLong("start_timestamp", 0L);
        String time = start > 0L ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(start * 1000L)) : "Next";
        return time + " · " + upcoming.optString("title", "Program");
    }

    public final int dp(float value) {
        return DisplayUtil.dpToPx(host, value);
    }
}
