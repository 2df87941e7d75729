/*
 * Replaces a player activity's top and bottom bars with an on-screen catch-up timeline for one
 * programme, whose start and end come from intent extras. attach checks that window and registers
 * an instance in a map keyed by the activity. handle sends remote keys to that instance, and the
 * panel's detach listener removes the entry and cancels every pending callback. Seek bar drags and
 * left/right keys set a pending target and mark it as selecting. A delayed commit then calls seek,
 * which either seeks the current stream or rewrites the offset extra and reloads the replay URL.
 * All callbacks run on the main looper through one Handler, so the fields they share are only
 * touched from that thread.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.CatchupGuide;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;

public final class NexaReplayControls {
    /**
     * Entries are added by attach and removed when the panel detaches; active and handle look
     * controls up here.
     */
    private static final WeakHashMap<PlayerActivity, NexaReplayControls> ACTIVE = new WeakHashMap<>();
    private static final int RED = 0xffb6283f;

    private final PlayerActivity player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long start;
    private final long end;
    /**
     * Always positive and at most 86,400,000 ms, because attach rejects any other window; render
     * divides by it.
     */
    private final long duration;
    private final FrameLayout panel;
    private final TextView startLabel;
    private final TextView positionLabel;
    private final TextView endLabel;
    private final TextView playPause;
    private final SeekBar bar;
    /**
     * Programme position, in ms, of the last committed seek, which seek floors to whole minutes;
     * currentPosition adds player progress to it.
     */
    private long offset;
    /**
     * Pending position chosen by drag or keys; it is meaningful only while selecting is true.
     */
    private long target;
    private long resyncAt;
    /**
     * Player position taken as the baseline once the settle period after a seek ends.
     */
    private long positionOrigin;
    /**
     * Starts true so the first reading also waits 1.5 s from construction before trusting the
     * player position.
     */
    private boolean resync = true;
    private boolean selecting;
    private boolean paused;

    private final Runnable hide = this::hideIfIdle;
    // Refreshes the timeline once per second while the panel is attached.
    private final Runnable update = new Runnable() {
        @Override public void run() {
            // Once the panel is detached, this loop stops rescheduling itself.
            if (!panel.isAttachedToWindow()) return;
            if (panel.getVisibility() == View.VISIBLE && !selecting) render();
            handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Checks selecting because back, setPaused or confirm may already have committed or dropped
     * the selection.
     */
    private final Runnable commit = () -> {
        if (selecting) seek();
    };

    private NexaReplayControls(PlayerActivity activity, long start, long end) {
        this.player = activity;
        this.start = start;
        this.end = end;
        this.duration = end - start;
        // Example: with a duration of 3,600,000 and an extra of 3,590,000, clamp gives 3,540,000.
        this.offset = clamp(activity.getIntent().getLongExtra("nexa_replay_offset", 0L));
        this.resyncAt = SystemClock.elapsedRealtime();

        hideOldControls();
        FrameLayout content = activity.findViewById(android.R.id.content);
        panel = new FrameLayout(activity);
        panel.setVisibility(View.GONE);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xf01a1e29);
        panelBg.setCornerRadius(dp(10));
        panel.setBackground(panelBg);
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        panelLp.setMargins(dp(30), 0, dp(30), dp(26));
        // The panel sits along the bottom of the content root and stays hidden until show.
        content.addView(panel, panelLp);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(20), dp(12), dp(20), dp(12));
        panel.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = label(activity.currentItem == null ? "Catch-up" : activity.currentItem.name, 16);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        playPause = label("❚❚  Pause", 14);
        playPause.setGravity(Gravity.CENTER);
        playPause.setPadding(dp(12), dp(6), dp(12), dp(6));
        playPause.setFocusable(true);
        playPause.setClickable(true);
        playPause.setContentDescription("Pause catch-up playback");
        GradientDrawable pauseBg = new GradientDrawable();
        pauseBg.setColor(0xff303540);
        pauseBg.setCornerRadius(dp(7));
        playPause.setBackground(pauseBg);
        // Rebuilds the background on each focus change, adding a red stroke only while focused.
        playPause.setOnFocusChangeListener((v, focused) -> {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xff303540);
            bg.setCornerRadius(dp(7));
            if (focused) bg.setStroke(dp(2), RED);
            playPause.setBackground(bg);
        });
        playPause.setOnClickListener(v -> setPaused(!paused));
        row.addView(playPause);
        TextView date = label(serverDate(), 12);
        date.setTextColor(0xffd2d5dc);
        column.addView(date);

        bar = new SeekBar(activity);
        // Progress runs from 0 to 10,000, so one step is one ten-thousandth of the programme.
        bar.setMax(10000);
        bar.setProgressTintList(ColorStateList.valueOf(RED));
        bar.setThumbTintList(ColorStateList.valueOf(RED));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff81838a));
        bar.setContentDescription("Catch-up programme timeline");
        bar.setFocusable(true);
        column.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));

        LinearLayout times = new LinearLayout(activity);
        times.setGravity(Gravity.CENTER_VERTICAL);
        column.addView(times, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        startLabel = label("", 12);
        times.addView(startLabel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        positionLabel = label("", 12);
        positionLabel.setGravity(Gravity.CENTER);
        times.addView(positionLabel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        endLabel = label("", 12);
        endLabel.setGravity(Gravity.RIGHT);
        times.addView(endLabel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The end labels are set once because start and duration never change.
        startLabel.setText(serverTime(0));
        endLabel.setText(serverTime(duration));

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                // Skips progress changes made by render, so only user moves create a selection.
                if (!user) return;
                // Example: duration 3,600,000 at progress 5000 gives 1,800,000. At progress 10000
                // it gives 3,600,000, which clamps to 3,540,000.
                target = clamp(duration * progress / 10000L);
                selecting = true;
                render();
                handler.removeCallbacks(commit);
                // Each step restarts the 600 ms timer, so only the last drag position is
                // committed.
                handler.postDelayed(commit, 600L);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(commit);
                // Release commits on the next loop turn instead of waiting out the debounce.
                handler.post(commit);
            }
        });
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                handler.removeCallbacks(update);
                handler.removeCallbacks(commit);
                handler.removeCallbacks(hide);
                ACTIVE.remove(player);
            }
        });
        // panel.post runs once the panel is attached, which starts the once-per-second update
        // loop.
        panel.post(update);
    }

    public static void attach(PlayerActivity activity) {
        Intent intent = activity.getIntent();
        long start = intent.getLongExtra("nexa_replay_start", 0L);
        long end = intent.getLongExtra("nexa_replay_end", 0L);
        // Rejects a missing start, a non-positive length and any window over 24 hours; no instance
        // is made then, and the activity's own bars stay.
        if (start <= 0L || end <= start || end - start > 24L * 60L * 60L * 1000L) return;
        ACTIVE.put(activity, new NexaReplayControls(activity, start, end));
    }

    private int dp(int value) {
        return Math.round(value * player.getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int sp) {
        TextView view = new TextView(player);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sp);
        view.setSingleLine(true);
        return view;
    }

    // Keeps a position inside the programme, at least one minute before its end.
    private long clamp(long value) {
        // Example: a 30 s programme gives max(0, -30000) = 0, so every position clamps to 0.
        return Math.max(0L, Math.min(value, Math.max(0L, duration - 60_000L)));
    }

    private String format(long millis) {
        // Negative input shows as zero. Example: 3,725,000 ms becomes "1:02:05", and 125,000 ms
        // becomes "2:05".
        long seconds = Math.max(0L, millis) / 1000L;
        if (seconds >= 3600L) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d",
                    seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60L, seconds % 60L);
    }

    private TimeZone serverZone() {
        String explicit = player.getIntent().getStringExtra("nexa_replay_zone");
        if (explicit != null && !explicit.isEmpty()) {
            TimeZone zone = TimeZone.getTimeZone(explicit);
            // An unknown zone id falls back to GMT; only accept GMT when it was asked for.
            if (!"GMT".equals(zone.getID()) || "GMT".equals(explicit) || "UTC".equals(explicit)) return zone;
        }
        // serverClock parses the wall-clock string in this same zone that serverFormat prints in,
        // so the labels repeat that string's own hours whichever zone is picked.
        String localWall = player.getIntent().getStringExtra("nexa_replay_server_start");
        return localWall != null && !localWall.isEmpty() ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
    }

    private Date serverClock(long offsetMillis) {
        String wall = player.getIntent().getStringExtra("nexa_replay_server_start");
        // Needs at least "yyyy-MM-dd HH:mm". An ISO 'T' separator is accepted and anything after
        // the minutes is dropped; a parse failure falls through to the programme start.
        if (wall != null && wall.length() >= 16) {
            try {
                SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                in.setTimeZone(serverZone());
                in.setLenient(false);
                long base = in.parse(wall.substring(0, 16).replace('T', ' ')).getTime();
                return new Date(base + offsetMillis);
            } catch (Exception ignored) {
            }
        }
        // Without a usable wall-clock string, start is read as epoch millis.
        return new Date(start + offsetMillis);
    }

    private SimpleDateFormat serverFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(serverZone());
        return format;
    }

    private String serverDate() {
        return serverFormat("d MMM yyyy").format(serverClock(0)) + "  ·  Server time";
    }

    private String serverTime(long offsetMillis) {
        return serverFormat("HH:mm").format(serverClock(offsetMillis));
    }

    // Position within the programme, measured from the player position seen after the last seek.
    private long currentPosition() {
        // Negative player positions count as zero.
        long actual = Math.max(0L, player.getPlayerPosition());
        if (resync) {
            // For 1.5 s after a seek, the player may still report the old stream, so the committed
            // offset is shown instead.
            if (SystemClock.elapsedRealtime() - resyncAt < 1500L) return offset;
            positionOrigin = actual;
            resync = false;
        }
        // A position that goes backwards, as after a reload that restarts at 0, becomes the new
        // baseline.
        if (actual < positionOrigin) positionOrigin = actual;
        // Example: with offset 600,000, origin 2,000 and actual 32,000, the result is 630,000. It
        // is capped to the duration.
        return Math.max(0L, Math.min(duration, offset + Math.max(0L, actual - positionOrigin)));
    }

    private void hideOldControls() {
        if (player.topBar != null) player.topBar.setVisibility(View.GONE);
        if (player.bottomBar != null) player.bottomBar.setVisibility(View.GONE);
    }

    private void render() {
        long shown = selecting ? target : currentPosition();
        // Example: showing 900,000 of 3,600,000 gives progress 2500.
        bar.setProgress((int) (10000L * shown / duration));
        positionLabel.setText(format(shown) + " / " + format(duration));
        playPause.setText(paused ? "▶  Play" : "❚❚  Pause");
        playPause.setContentDescription(paused ? "Play catch-up playback" : "Pause catch-up playback");
    }

    private void setPaused(boolean value) {
        if (player.player == null) {
            Toast.makeText(player, "Player is not ready", Toast.LENGTH_SHORT).show();
            return;
        }
        // Commits a pending selection first so toggling play does not discard it.
        if (selecting) {
            handler.removeCallbacks(commit);
            seek();
        }
        if (value) player.pausePlayback();
        else player.player.play();
        paused = value;
        // show also restarts the auto-hide timer.
        show();
    }

    private void show() {
        hideOldControls();
        panel.setVisibility(View.VISIBLE);
        panel.bringToFront();
        // Focus goes to the bar, so left/right D-pad input reaches the timeline.
        bar.requestFocus();
        render();
        scheduleHide();
    }

    private void hideIfIdle() {
        // The panel stays up while a selection is pending or playback is paused.
        if (!selecting && !paused) panel.setVisibility(View.GONE);
    }

    private void scheduleHide() {
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, 7000L);
    }

    private void move(int minutes) {
        // While selecting, steps start from the pending target so they add up. Example: three
        // right presses from minute 10 give a target of minute 13, committed 700 ms after the last
        // press.
        long base = selecting ? target : clamp(currentPosition());
        target = clamp(base + minutes * 60_000L);
        selecting = true;
        render();
        handler.removeCallbacks(commit);
        handler.postDelayed(commit, 700L);
        scheduleHide();
    }

    private void seek() {
        selecting = false;
        long requested = clamp(target);
        // Floors to a whole minute. Example: 754,000 becomes 720,000.
        long minute = requested / 60_000L * 60_000L;
        Account account = Account.current(player);
        // Returns without rendering; selecting is already false, so the pending target is dropped.
        if (account == null || player.player == null) {
            Toast.makeText(player, "Replay is not ready", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = player.getIntent();
        // Kept so a failed reload can restore the earlier offset extra.
        long previous = intent.getLongExtra("nexa_replay_offset", 0L);
        try {
            if (account.demo) {
                // For demo accounts, the current stream is seeked in place, with no reload.
                player.player.seekTo(minute);
            } else {
                // Reload the replay stream starting at the chosen offset.
                intent.putExtra("nexa_replay_offset", minute);
                // The offset extra is written before the URL is built; an empty URL is treated as
                // failure.
                String replay = CatchupGuide.replayUrl(player, player.sourceItem, "");
                if (replay.isEmpty()) throw new IllegalStateException("Replay URL unavailable");
                player.player.load(0L, replay, false);
                player.player.player.prepare();
            }
            // Reapplies the pause so a paused session stays paused after the seek or reload.
            if (paused) player.pausePlayback();
            offset = minute;
            // Starts a new 1.5 s settle period in currentPosition from this moment.
            resync = true;
            resyncAt = SystemClock.elapsedRealtime();
        } catch (RuntimeException ignored) {
            // On failure, offset and the extra keep their earlier values.
            intent.putExtra("nexa_replay_offset", previous);
            Toast.makeText(player, "Cannot seek this replay", Toast.LENGTH_SHORT).show();
        }
        render();
        scheduleHide();
    }

    public static boolean active(PlayerActivity player) {
        // True while controls are registered for this activity.
        return ACTIVE.containsKey(player);
    }

    /**
     * Returns true when the key is consumed here. Returns false when no controls exist or the key
     * is not one handled here.
     */
    public static boolean handle(PlayerActivity player, KeyEvent event) {
        NexaReplayControls controls = ACTIVE.get(player);
        if (controls == null) return false;
        int key = event.getKeyCode();
        boolean visible = controls.panel.getVisibility() == View.VISIBLE;
        boolean confirm = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
        boolean left = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_MEDIA_REWIND;
        boolean right = key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        boolean back = key == KeyEvent.KEYCODE_BACK;
        boolean up = key == KeyEvent.KEYCODE_DPAD_UP;
        boolean down = key == KeyEvent.KEYCODE_DPAD_DOWN;
        boolean pause = key == KeyEvent.KEYCODE_MEDIA_PAUSE;
        boolean play = key == KeyEvent.KEYCODE_MEDIA_PLAY;
        boolean playPause = key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        // Media, D-pad center and left/right keys are always claimed. Back, up and down are
        // claimed only while the panel is visible, so otherwise they reach the activity.
        if (!(confirm || left || right || pause || play || playPause
                || (visible && (back || up || down)))) return false;
        // Claimed keys that are not key-down are swallowed without acting, so each press acts
        // once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (pause || play || playPause) {
            // Pause always pauses and play always resumes; play/pause toggles from the current
            // state.
            controls.setPaused(pause || (!play && !controls.paused));
            return true;
        }
        // While hidden, left/right both open the panel and take a step, and confirm only opens it.
        if (!visible) {
            controls.show();
            if (left) controls.move(-1);
            if (right) controls.move(1);
            return true;
        }
        if (left) controls.move(-1);
        else if (right) controls.move(1);
        else if (confirm) {
            // Confirm commits a pending selection at once; otherwise it toggles pause.
            if (controls.selecting) {
                controls.handler.removeCallbacks(controls.commit);
                controls.seek();
            } else controls.setPaused(!controls.paused);
        }
        else if (up) {
            controls.playPause.requestFocus();
            controls.scheduleHide();
        }
        else if (back) {
            // Back drops any pending selection without seeking and hides the panel.
            controls.handler.removeCallbacks(controls.commit);
            controls.selecting = false;
            controls.panel.setVisibility(View.GONE);
        }
        else if (down) {
            // Down from the button returns focus to the bar; from elsewhere it hides the panel.
            if (controls.playPause.hasFocus()) {
                controls.bar.requestFocus();
                controls.scheduleHide();
            } else controls.panel.setVisibility(View.GONE);
        }
        return true;
    }
}
