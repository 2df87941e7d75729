/*
 * Runs the full-screen player for live channels, movies and series episodes: it builds its whole
 * view tree in code, drives a PlaybackController over a SurfaceView, and maps remote keys and
 * touch input onto playback. Static entry points pass launch requests through parental checks to a
 * PlaybackLauncher2. Inside the screen, playItem, switchItem and switchToHd reset per-item state
 * and then call startPlayback, which releases the previous player and posts a PlaybackStarter with
 * a fresh token. Seeks are staged in the shared seekState: seekBy and beginSeekScrub move a
 * preview position, and commitSeek later issues one real seek. Failures go through retryPlayback
 * and scheduleReconnect, which escalate toward the HD item or the error menu, while the lifecycle
 * callbacks release the player and audio focus on stop and restart playback on resume or when the
 * surface returns.
 */
package tv.dorsavik.iptv;

import app.details.DispatchTask;

import app.ui.LiveHistory;
import app.ui.SeasonEpisodeDialog;
import app.ui.LibraryUtils;
import app.ui.EpisodeParser;
import app.ui.PlaybackStarter;
import app.ui.PlayerSeekListener;
import app.ui.PlayerGestureListener;
import app.ui.MediaItem;
import app.ui.SideMenuController;
import app.ui.PlaybackTicker;
import app.ui.ArtworkCache;
import app.ui.LibrarySync;
import app.ui.MediaSessionCallback;
import app.ui.MetricsBuilders;
import app.ui.FocusDispatcher;
import app.ui.ApiCompat;
import app.ui.BaseActivity;
import app.ui.TrackInfo;
import app.ui.PlaybackController;
import app.ui.PlayerAction;
import app.ui.PlayerFocusListener;
import app.ui.PlayerTouchListener;
import app.ui.DisplayUtil;
import app.ui.ChannelDrawer;
import app.ui.LayoutChangeListener;
import app.ui.InsetsListener;
import app.ui.PrefsHelper;
import app.ui.IconView;
import app.ui.PlayerLoadTask;
import app.ui.UiHelper;
import app.ui.FocusChangeDispatcher;
import app.ui.AudioFocusHandler;
import app.ui.ScopedContext;
import app.ui.DeferredTask;
import app.ui.FrameCopyListener;
import app.ui.PlaybackLauncher2;
import app.ui.PlaybackPosition;
import app.ui.CleanupTask;
import app.ui.MenuDismissListener;
import app.ui.FadeView;
import app.ui.DismissHandler;
import app.ui.FavoriteCallback;
import app.ui.CallbackAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Registers itself as the SurfaceView's holder callback, so the surface's creation and destruction
 * decide when the player is attached, detached or restarted.
 */
public class PlayerActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Static and single-threaded, so it is shared by every instance and runs launch tasks and
     * queue-file loads one at a time, in the order they were submitted.
     */
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    public SurfaceView surfaceView;
    public FrameLayout videoContainer;
    public LinearLayout topBar;
    public LinearLayout bottomBar;
    public TextView titleText;
    public TextView statusText;
    public FadeView loadingSpinner;
    public TextView bottomText;
    public SeekBar seekBar;
    public TextView positionText;
    public TextView durationText;
    public TextView resolutionText;
    public TextView playPauseLabel;
    public IconView playPauseIcon;
    public IconView qualityIcon;
    public FrameLayout playPauseButton;
    public FrameLayout subtitlesButton;
    public FrameLayout settingsButton;
    public FrameLayout pictureSizeButton;
    public FrameLayout channelsButton;
    public FrameLayout episodesButton;
    /**
     * Null whenever nothing is loaded. releasePlayer clears this field before it releases the old
     * controller, so almost every method checks for null before using it.
     */
    public PlaybackController player;
    public ScopedContext historyStore;
    /**
     * Comes from the "history_profile" intent extra, or else from the active profile. It is passed
     * with historyStore to every saved-position read and watch-progress write.
     */
    public String historyProfile;
    /**
     * The item whose title and history this screen shows. sourceItem is the stream actually
     * loaded: it equals currentItem unless switchToHd has pointed it at hdItem.
     */
    public MediaItem currentItem;
    public MediaItem sourceItem;
    /**
     * Alternate version of the item, set outside this class. It is cleared on every item change,
     * and the HD menu entry and the auto-quality fallback appear only while it is non-null.
     */
    public MediaItem hdItem;

    public boolean episodesLoading;
    /**
     * Raised by playItem and onPause, so an episode load that was started earlier and reports back
     * with an older token is dropped by onEpisodesLoaded.
     */
    public int requestToken;
    public MediaItem pendingItem;
    public Dialog sideDialog;
    public Dialog episodesDialog;
    public Dialog pictureDialog;
    public Dialog trackDialog;
    public final ArrayList<MediaItem> episodeList = new ArrayList<>();
    /**
     * Starts true. onStop clears it, and onStart, onResume and entry to picture-in-picture set it
     * again; reconnects, retries and surface-driven restarts require it.
     */
    public boolean started = true;
    public boolean playerReady;
    /**
     * The user's play intent, kept apart from what the player is doing now. It survives releases
     * and is forced true again when a new item starts.
     */
    public boolean playWhenReady = true;
    public boolean playerIdle;
    public boolean resumePending;
    public boolean reconnecting;
    public boolean stalled;
    public boolean errorShown;
    public boolean controlsVisible = true;
    public boolean debuggable;
    public boolean inPictureInPicture;
    public boolean pipPending;
    /**
     * Counts scheduled reconnects for the current item. scheduleReconnect shows the stream error
     * once it reaches 5, and item changes reset it.
     */
    public int reconnectAttempts;
    /**
     * retryCount counts soft retries and statusSecondary counts forced ones. retryPlayback uses
     * both to decide between restarting, falling back to HD and giving up.
     */
    public int retryCount;
    public int bottomInset;
    public int lastError;
    public long retryDeadline;
    /**
     * -1 means no explicit start point. Any value of 0 or more is used once by startPlayback and
     * then set back to -1.
     */
    public long startPosition = -1L;
    public long resumeTarget = -1L;
    public long lastInteraction;
    public long loadStartTime;
    public long playbackStartTime;
    /**
     * controlButtons holds only the bottom-row buttons, because onCreate clears the list after the
     * top row is built. navButtons holds the top row in left-to-right order, and key navigation
     * steps through it by index.
     */
    public final ArrayList<View> controlButtons = new ArrayList<>();
    public final ArrayList<View> navButtons = new ArrayList<>();
    public SideMenuController overlay;
    public boolean menuOpen;
    /**
     * fixedWidth and fixedHeight keep the last size passed to setFixedSize, so the surface buffer
     * is resized only when the decoded size changes. The source and HD pairs keep the size last
     * seen for each stream and feed the quality labels.
     */
    public int fixedWidth;
    public int fixedHeight;
    public int sourceWidth;
    public int sourceHeight;
    public int hdWidth;
    public int hdHeight;
    public AudioManager audioManager;
    /**
     * Typed as Object and cast back to AudioFocusRequest only inside API 26+ branches. Built once
     * and reused for every focus request and abandon.
     */
    public Object audioFocusRequest;
    public boolean audioFocusGranted;
    public android.media.session.MediaSession mediaSession;
    public boolean speedBoostActive;
    /**
     * Key code of a left or right press that may become a hold. 0 means no hold is being tracked.
     */
    public int holdKeyCode;
    public TextView speedBoostLabel;
    public boolean hasAudioFocus;
    public boolean qualitySwitched;
    public int statusSecondary;
    public String previousSource;
    /**
     * bufferStartedAt is nonzero only while a buffering interval is open. setBufferingState keeps
     * it together with the total and the event count, which are read only for diagnostics.
     */
    public long bufferStartedAt;
    public long bufferTotalMs;
    public int bufferEvents;
    /**
     * Shared seek preview. paused marks a scrub being built, seeking marks a committed seek,
     * position is the preview time with -1 for none, and flag is whether playback resumes after
     * the seek.
     */
    public final PlaybackPosition seekState = new PlaybackPosition();

    /**
     * Advanced on every releasePlayer. startPlayback reads it after releasing, so each
     * PlaybackStarter gets a value that no earlier start request had.
     */
    public int pendingSeekTarget;
    /**
     * seekInFlight stops commitSeek from issuing a second seek while one is outstanding. The other
     * seek fields record each commit and are written to diagnostics.
     */
    public boolean seekInFlight;
    public boolean seekPending;
    public long seekTarget;
    public int seekCommits;
    public long seekBase;
    public long seekStartedAt;
    public boolean previewDirty;
    public boolean bufferingShown;

    /**
     * Raised by switchItem, switchChannel and onDestroy, and handed to PlayerLoadTask as its
     * token.
     */
    public int generation;
    /**
     * Category folder used for channel up and down and for the channel drawer. Never null after
     * onCreate, because switchItem maps null to "".
     */
    public String liveFolder = "";

    /**
     * Main-looper handler. Every delayed task and focus callback runs here, so field updates from
     * those tasks are serialised with the UI code, and onDestroy clears all of them at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public View focusReturnView;
    /**
     * Each task is kept as one fixed instance so that removeCallbacks can find and cancel exactly
     * the Runnable that was posted earlier.
     */
    public final PlayerAction autoHideTask = new PlayerAction(this, 14);
    public final PlayerAction reconnectTask = new PlayerAction(this, 12);
    public final PlayerAction holdSpeedTask = new PlayerAction(this, 13);
    public boolean scrubbing;
    public final PlayerAction hideSeekTask = new PlayerAction(this, 11);
    public long lastScrubTime;
    public final PlaybackTicker startupTask = new PlaybackTicker(0, this);
    /**
     * Only written to diagnostics.
     */
    public String decoderMode = "hardware";

    public final AudioFocusHandler audioFocusListener = new AudioFocusHandler(0, this);

    /**
     * -1 marks "no preview position", which every seek path treats as empty.
     */
    public PlayerActivity() {
        seekState.position = -1L;
    }

    /**
     * Live items carry their own category as the folder. For example, a "live" item in category
     * "News" opens with folder "News", while any other type opens with "".
     */
    public static void openItem(Context context, MediaItem item, List<MediaItem> queue) {
        String folder = "live".equals(item.type) ? item.category : "";
        openItemInFolder(context, item, queue, folder);
    }

    /**
     * Parental control can take over the request, in which case nothing else happens. The profile
     * id is read on the caller's thread before the launch is handed off.
     */
    public static void openItemInFolder(Context context, MediaItem item, List<MediaItem> queue, String folder) {
        if (ParentalControl.interceptPlayback(context, item, queue, folder)) {
            return;
        }
        LiveHistory.save(context, item);
        if (Log.isLoggable("ExamplePlayback", Log.DEBUG)) {
            Log.d("ExamplePlayback", "Open request");
        }
        String historyProfile = PrefsHelper.getActiveId(context);
        // A non-empty queue is launched on backgroundExecutor. Without one, the context is cast to
        // Activity and the launcher runs on its UI thread with "" in place of a queue.
        if (queue != null && !queue.isEmpty()) {
            Runnable openTask = new PlaybackLauncher2(queue, context, item, folder, historyProfile);
            backgroundExecutor.execute(openTask);
            return;
        }
        Activity activity = (Activity) context;
        activity.runOnUiThread(new PlaybackLauncher2(activity, item, "", folder, historyProfile));
    }

    /**
     * The first threshold met on either axis wins. For example, 1920x800 gives "1080p" because of
     * its width, 1280x536 gives "720p", 854x480 gives "480p", and 0x0 gives "Original quality".
     */
    public static String qualityLabel(int width, int height) {
        if (width >= 3800 || height >= 2160) return "4K";
        if (width >= 2560 || height >= 1440) return "1440p";
        if (width >= 1920 || height >= 1080) return "1080p";
        if (width >= 1280 || height >= 720) return "720p";
        return height > 0 ? height + "p" : "Original quality";
    }

    /**
     * Returns early while the dialog is showing, so repeated presses cannot stack dialogs. The
     * stored reference also lets onPause dismiss it.
     */
    public static void showPictureSizeMenu(PlayerActivity activity) {
        Dialog dialog = activity.pictureDialog;
        if (dialog != null && dialog.isShowing()) return;
        activity.menuOpen = true;
        activity.handler.removeCallbacks(activity.autoHideTask);
        activity.playPauseLabel.setVisibility(4);
        String[] values = {"fit", "zoom", "stretch"};
        String[] labels = {"Fit", "Zoom", "Stretch"};
        // indexOf gives -1 when the stored setting, after normalizeScaleMode, is not one of the
        // three values, so the dialog then opens with no row selected.
        int selected = Arrays.asList(values).indexOf(
                LibraryUtils.normalizeScaleMode(activity.getSharedPreferences("nabawy_settings", 0)
                        .getString("picture", "fit")));
        // Each DeferredTask receives its own value together with both arrays. Index i in values,
        // labels and actions must describe the same choice.
        Runnable[] actions = new Runnable[3];
        for (int index = 0; index < 3; index++) {
            actions[index] = new DeferredTask(activity, values[index], labels, values, 2);
        }
        activity.pictureDialog = LibraryUtils.showChoiceDialog(
                activity, activity.pictureSizeButton, "Picture size", null, labels, null, selected, actions, 230);
        activity.pictureDialog.setOnDismissListener(new DismissHandler(activity, 0));
    }

    /**
     * Builds the rows as Auto, then the source quality, then an optional HD row. The three lists
     * must stay the same length and in the same order.
     */
    public static void showQualityMenu(PlayerActivity activity) {
        activity.menuOpen = true;
        activity.handler.removeCallbacks(activity.autoHideTask);
        activity.playPauseLabel.setVisibility(4);
        // Anchors on the button that holds qualityIcon, or falls back to the play/pause button
        // when the icon is missing.
        View anchor = activity.qualityIcon == null
                ? activity.playPauseButton : (View) activity.qualityIcon.getParent();
        String mode = activity.getQualityMode();
        ArrayList<String> title = new ArrayList<>(Arrays.asList("Auto",
                qualityLabel(activity.sourceWidth, activity.sourceHeight)));
        ArrayList<String> help = new ArrayList<>(Arrays.asList(
                "Adjust when playback buffers", "Keep original quality"));
        ArrayList<Runnable> actions = new ArrayList<>();
        actions.add(new PlayerAction(activity, 17));
        actions.add(new PlayerAction(activity, 18));
        // "auto" selects row 0 and anything else selects row 1. "hd" moves the selection to row 2
        // only when an HD item exists; without one it stays on row 1.
        int selected = mode.equals("auto") ? 0 : 1;
        if (activity.hdItem != null) {
            int hdWidth = activity.hdWidth;
            title.add(hdWidth > 0 ? qualityLabel(hdWidth, activity.hdHeight) : "HD version");
            help.add("Use less data");
            actions.add(new PlayerAction(activity, 19));
            if (mode.equals("hd")) selected = 2;
        }
        Dialog dialog = LibraryUtils.showChoiceDialog(activity, anchor, "Video quality", null,
                title.toArray(new String[0]), help.toArray(new String[0]), selected,
                actions.toArray(new Runnable[0]), 235);
        dialog.setOnDismissListener(new MenuDismissListener(activity, anchor, 0));
    }

    /**
     * Finds the current itemId and plays the entry after it. The loop stops one short of the end,
     * so the last episode, or an id not in the list, returns false.
     */
    public static boolean playNextEpisode(PlayerActivity activity, boolean showMessage) {
        ArrayList<MediaItem> episodes = activity.episodeList;
        for (int index = 0; index < episodes.size() - 1; index++) {
            if (episodes.get(index).itemId.equals(activity.currentItem.itemId)) {
                // Passes a copy because playItem clears episodeList before adding the list it was
                // given. Passing episodeList itself would leave the queue empty.
                activity.playItem(episodes.get(index + 1), new ArrayList<>(episodes));
                return true;
            }
        }
        if (showMessage) {
            Toast.makeText(activity, "No next episode in this season", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Skipped while a reconnect is already pending, after the error is shown, when the screen is
     * stopped, or while it is finishing.
     */
    public static void scheduleReconnect(PlayerActivity activity) {
        if (!activity.reconnecting && !activity.errorShown && activity.started && !activity.isFinishing()) {
            if (activity.reconnectAttempts >= 5) {
                activity.showStreamError();
                return;
            }
            // Reads the position before releasePlayer, because the release nulls the player and
            // clears playerReady, after which getPlayerPosition would return 0.
            long position = activity.playerReady
                    ? activity.getPlayerPosition()
                    : LibraryUtils.getSavedPosition(activity.historyStore, activity.currentItem, activity.historyProfile);
            activity.releasePlayer();
            // Live streams restart at the live edge (0), and anything else resumes where it
            // stopped.
            activity.startPosition = activity.isLiveStream() ? 0L : position;
            activity.retryDeadline = 0L;
            activity.reconnecting = true;
            Translation.setText(activity.statusText, "Reconnecting\u2026");
            activity.statusText.setVisibility(View.VISIBLE);
            // The delay comes from the count before it is incremented. Attempts 0, 1, 2, 3 and 4
            // wait 1000, 2000, 4000, 8000 and 8000 ms, and a sixth call finds the count at 5 and
            // shows the error.
            activity.loadingSpinner.setVisibility(View.VISIBLE);
            // Back off 1s, 2s, 4s, then 8s between attempts
            activity.handler.postDelayed(activity.reconnectTask,
                    Math.min(8000L, 1000L << Math.min(3, Math.max(0, activity.reconnectAttempts++))));
        }
    }

    /**
     * Drops the leftover milliseconds. For example, 3725000 ms becomes "1:02:05" and 65000 ms
     * becomes "1:05"; under an hour the minutes are not zero-padded.
     */
    public static String formatTime(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        if (totalSeconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d",
                    totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Does nothing when no player exists.
     */
    public final void pausePlayback() {
        PlaybackController player = this.player;
        if (player != null) {
            ExoPlayer exoPlayer = player.player;
            exoPlayer.pause();
        }
    }

    /**
     * Picture-in-picture is offered only while something is loaded, meant to be playing, not
     * stalled and not in error.
     */
    public final boolean canEnterPip() {
        return supportsPip() && player != null && playWhenReady && !stalled && !errorShown && !isFinishing();
    }

    /**
     * Order matters here: releasePlayer saves progress for the old currentItem, so it runs before
     * currentItem is replaced.
     */
    public final void playItem(MediaItem item, ArrayList<MediaItem> episodes) {
        LiveHistory.save(this, item);
        releasePlayer();
        // Invalidates any episode load still running for the previous item.
        requestToken++;
        episodesLoading = false;
        currentItem = item;
        sourceItem = item;
        episodeList.clear();
        episodeList.addAll(episodes);
        hdItem = null;
        qualitySwitched = false;
        sourceWidth = sourceHeight = hdWidth = hdHeight = fixedWidth = fixedHeight = 0;
        reconnectAttempts = retryCount = statusSecondary = 0;
        playWhenReady = true;
        // Unlike switchItem, this resumes from the saved watch position for the new item and
        // profile.
        startPosition = LibraryUtils.getSavedPosition(historyStore, currentItem, historyProfile);
        // onCreate reads the "item" extra, so rewriting it makes a recreated activity rebuild
        // around the item now playing.
        getIntent().putExtra("item", currentItem.toJson().toString());
        Translation.setText(titleText, UiHelper.stripYear(currentItem.name));
        titleText.setTypeface(UiHelper.pickTypeface(titleText, 500));
        Translation.setText(resolutionText, "");
        startPlayback();
    }

    public final boolean isPlaying() {
        PlaybackController player = this.player;
        return player != null && player.player.isPlaying();
    }

    /**
     * Returns 0 with no player, and clamps negative positions to 0.
     */
    public final long getPlayerPosition() {
        PlaybackController player = this.player;
        if (player == null) {
            return 0L;
        }
        return Math.max(0L, player.player.getCurrentPosition());
    }

    /**
     * Scales the preview onto the 0–10000 seek bar. For example, 30 minutes into a 2-hour item
     * gives 1800000 × 10000 / 7200000 = 2500; the multiplication is done in long. Does nothing
     * when no scrub is active or the duration is unknown.
     */
    public final void showSeekPreview(boolean immediate) {
        PlaybackPosition snapshot = seekState;
        if (!snapshot.isBusy() || getDuration() <= 0) return;
        int progress = (int) (snapshot.position * 10000L / getDuration());
        seekBar.setProgress(progress, immediate);
        Translation.setText(positionText, formatTime(snapshot.position));
        Translation.setText(playPauseLabel, "");
        statusText.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        // Shows the controls but then cancels their auto-hide, so they stay up while a preview is
        // on screen.
        showControls();
        Translation.setText(playPauseLabel, "");
        handler.removeCallbacks(autoHideTask);
    }

    /**
     * Quality mode is stored per item, for example "quality:vod:42". getQualityMode defaults to
     * "original" when no value is stored.
     */
    public final String qualityKey() {
        return "quality:" + currentItem.type + ':' + currentItem.itemId;
    }

    public final String getQualityMode() {
        return getSharedPreferences("nabawy_settings", 0).getString(qualityKey(), "original");
    }

    public final void setQualityMode(String mode) {
        getSharedPreferences("nabawy_settings", 0).edit().putString(qualityKey(), mode).apply();
    }

    /**
     * Escalates step by step. The first soft call restarts, and the second soft call turns into a
     * forced one. Forced calls restart twice, counting statusSecondary 0 to 2, and the third shows
     * the error. In auto mode the second forced call switches to HD instead.
     */
    public final void retryPlayback(boolean force) {
        if (errorShown || !started || isFinishing()) return;
        PlaybackPosition seek = seekState;
        // Resume point: the preview position while a scrub is active, else the live position when
        // ready, else the saved position.
        long resumePosition = seek.isBusy() ? seek.position : playerReady
                ? getPlayerPosition()
                : LibraryUtils.getSavedPosition(historyStore, currentItem, historyProfile);
        // In auto quality mode, fall back to the HD version after a failed retry
        if (force && statusSecondary >= 1 && !qualitySwitched && hdItem != null
                && getQualityMode().equals("auto")) {
            switchToHd(true);
            return;
        }
        if (force) {
            if (statusSecondary >= 2) {
                showStreamError();
                return;
            }
            statusSecondary++;
        } else {
            if (retryCount++ >= 1) {
                retryPlayback(true);
                return;
            }
        }
        // Clamped to at least 0, so startPlayback treats the value as an explicit start point.
        startPosition = Math.max(0, resumePosition);
        startPlayback();
    }

    /**
     * Also works with no player loaded: it still cancels pending tasks, advances the start token
     * and resets every seek flag.
     */
    public final void releasePlayer() {
        cancelSpeedBoost();
        handler.removeCallbacks(reconnectTask);
        reconnecting = false;
        pendingSeekTarget++;
        handler.removeCallbacks(hideSeekTask);
        if (player != null) {
            // Progress is saved only while the player is ready. A pending preview position wins
            // over the player's own position, so a scrub that was never committed is still
            // remembered.
            if (playerReady) {
                long position = seekState.isBusy() ? seekState.position : getPlayerPosition();
                LibraryUtils.saveWatchProgress(historyStore, currentItem, position, getDuration(),
                        historyProfile);
            }
            PlaybackController released = player;
            // The field is nulled before release(), so anything that runs during the release sees
            // no player.
            player = null;
            released.release();
        }
        seekState.paused = seekState.seeking = false;
        seekState.position = -1;
        seekPending = seekInFlight = scrubbing = false;
        playerReady = false;
        playerIdle = true;
    }

    /**
     * Returns at once while focus is held. Focus change callbacks are delivered on handler. The
     * result is cached in hasAudioFocus, which releaseAudioFocus clears.
     */
    public final boolean requestAudioFocus() {
        if (hasAudioFocus) return true;
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                audioFocusRequest = ApiCompat.newDefaultAudioFocusBuilder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build())
                        .setOnAudioFocusChangeListener(audioFocusListener, handler)
                        .build();
            }
            hasAudioFocus = audioManager.requestAudioFocus((AudioFocusRequest) audioFocusRequest)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            hasAudioFocus = audioManager.requestAudioFocus(
                    audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return hasAudioFocus;
    }

    /**
     * Runs only in debuggable builds and overwrites one preferences snapshot each time.
     */
    public final void logDiagnostics() {
        if (!debuggable) return;
        getSharedPreferences("example_playback_diagnostics", MODE_PRIVATE).edit()
                .putLong("position", getPlayerPosition())
                .putLong("duration", getDuration())
                .putBoolean("playing", isPlaying())
                .putLong("preview_position", seekState.position)
                .putBoolean("seek_active", seekState.paused)
                .putBoolean("seek_pending", seekState.seeking)
                .putString("source_item_id", (sourceItem == null ? currentItem : sourceItem).itemId)
                .putBoolean("quality_switched", qualitySwitched)
                .putString("decoder", decoderMode)
                .putInt("decoder_attempt", statusSecondary)
                .putInt("recoveries", retryCount)
                .putBoolean("seek_in_flight", seekInFlight)
                .putString("quality_mode", getQualityMode())
                .putInt("surface_width", surfaceView.getHolder().getSurfaceFrame().width())
                .putInt("surface_height", surfaceView.getHolder().getSurfaceFrame().height())
                .putInt("video_width", (int) getVideoInfo("getVideoWidth"))
                .putInt("video_height", (int) getVideoInfo("getVideoHeight"))
                .putLong("video_cached_ms", getVideoInfo("getVideoCachedDuration"))
                .putInt("last_error", lastError)
                .putLong("issued_seek_target", seekTarget)
                .putInt("seek_commits", seekCommits)
                .putInt("bar_progress", seekBar != null ? seekBar.getProgress() : 0)
                .putInt("buffer_events", bufferEvents)
                .putLong("buffer_ms", bufferTotalMs
                        + (bufferStartedAt > 0 ? SystemClock.elapsedRealtime() - bufferStartedAt : 0))
                .putInt("artwork_downloads", ArtworkCache.keyCache.size())
                .putBoolean("library_downloading", LibrarySync.running.get())
                .putLong("tcp_bytes_per_second", getVideoInfo("getTcpSpeed"))
                .putLong("bit_rate", getVideoInfo("getBitRate"))
                .putFloat("output_fps", -1)
                .putFloat("decode_fps", -1)
                .putString("item_id", currentItem.itemId)
                .putString("item_type", currentItem.type)
                .putLong("sample_time", System.currentTimeMillis()).apply();
    }

    /**
     * Live items are never seekable. Other items become seekable only once the player reports a
     * positive duration.
     */
    public final boolean isSeekable() {
        return !currentItem.type.equals("live") && getDuration() > 0;
    }

    /**
     * The folder and pendingItem are recorded even when the same item is picked again, so channel
     * stepping continues from it. A repeated itemId then returns without restarting.
     */
    public final void switchItem(MediaItem item, String folder) {
        if (ParentalControl.interceptSwitch(this, item, folder)) return;
        LiveHistory.save(this, item);
        liveFolder = folder == null ? "" : folder;
        pendingItem = item;
        if (item.itemId.equals(currentItem.itemId)) return;
        // Invalidates channel lookups still running for the previous selection.
        generation++;
        // Releases before swapping currentItem, so progress is saved against the outgoing item.
        releasePlayer();
        currentItem = sourceItem = item;
        previousSource = null;
        reconnectAttempts = 0;
        hdItem = null;
        qualitySwitched = false;
        statusSecondary = 0;
        retryCount = 0;
        sourceHeight = sourceWidth = hdHeight = hdWidth = fixedHeight = fixedWidth = 0;
        // Starts from the beginning instead of the saved position, unlike playItem.
        startPosition = 0;
        playWhenReady = true;
        bufferEvents = 0;
        bufferStartedAt = bufferTotalMs = 0;
        Translation.setText(bottomText, "");
        Translation.setText(titleText, item.name);
        titleText.setTypeface(UiHelper.pickTypeface(titleText, 500));
        Translation.setText(resolutionText, "");
        updateMediaSession(false);
        startPlayback();
        showControls();
    }

    /**
     * Returns without showing anything in picture-in-picture, behind an open side dialog or
     * overlay menu, or while NexaReplayControls is active.
     */
    public final void showControls() {
        if (NexaReplayControls.active(this)) return;
        if (inPictureInPicture || pipPending || isInPictureInPictureMode()) return;
        if (sideDialog != null && sideDialog.isShowing()) return;
        if (overlay != null && overlay.isMenuShowing()) return;
        boolean wasVisible = controlsVisible;
        controlsVisible = true;
        updateBottomOffset(true);
        if (playPauseLabel != null) playPauseLabel.setVisibility(View.VISIBLE);
        topBar.animate().cancel();
        bottomBar.animate().cancel();
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        // Focus and relayout happen only when the controls were hidden, so repeated calls while
        // visible only restart the 8 s auto-hide.
        if (!wasVisible) {
            topBar.invalidate();
            bottomBar.invalidate();
            bottomBar.requestLayout();
            videoContainer.invalidate();
            videoContainer.requestLayout();
            View defaultButton = PlayerControls.defaultButton(this);
            if (defaultButton != null) defaultButton.requestFocus();
        }
        topBar.setAlpha(1f);
        bottomBar.setAlpha(1f);
        handler.removeCallbacks(autoHideTask);
        handler.postDelayed(autoHideTask, 8000);
    }

    /**
     * Drops results from a superseded request, from one cancelled by onPause, and those arriving
     * after the screen has closed.
     */
    public final void onEpisodesLoaded(int loadToken, MediaItem seriesItem, EpisodeParser seriesInfo) {
        LinkedHashMap seasons = seriesInfo.episodesBySeason;
        if (loadToken != requestToken || !episodesLoading || isFinishing() || isDestroyed()) {
            return;
        }
        episodesLoading = false;
        episodesButton.setAlpha(1f);
        // An empty season map clears menuOpen and shows the controls again instead of opening an
        // empty dialog.
        if (seasons.isEmpty()) {
            menuOpen = false;
            showControls();
            Toast.makeText(this, "Episodes unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        // Opens on the season of the current episode with that episode marked; the dialog
        // reference is kept so onPause can dismiss it.
        Dialog popup = (Dialog) new SeasonEpisodeDialog(
                this, episodesButton, seriesItem.name, seasons, seriesInfo.episodesById,
                EpisodeParser.getSeasonNumber(currentItem), currentItem.itemId,
                new FavoriteCallback(this, seriesInfo, 4)).dialog;
        episodesDialog = popup;
        popup.setOnDismissListener(new DismissHandler(this, 1));
    }

    /**
     * Any pending reconnect is cancelled by marking it done, and releasePlayer also removes
     * reconnectTask.
     */
    public final void startPlayback() {
        reconnecting = false;
        // Position is chosen before the release clears playerReady: 0 for live, else an explicit
        // startPosition, else the live position, else the saved one. For example, startPosition
        // 90000 starts at 90 s and is reset to -1.
        long position = isLiveStream()
                ? 0
                : startPosition >= 0 ? startPosition : playerReady
                ? getPlayerPosition() : LibraryUtils.getSavedPosition(historyStore, currentItem, historyProfile);
        startPosition = -1;
        releasePlayer();
        // Read after releasePlayer has advanced it, so this start carries the newest token.
        int token = pendingSeekTarget;
        lastInteraction = loadStartTime = SystemClock.elapsedRealtime();
        resumeTarget = -1;
        retryDeadline = 0;
        bufferingShown = previewDirty = stalled = playerIdle = errorShown = seekPending = false;
        statusText.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingSpinner.invalidate();
        if (debuggable) {
            getSharedPreferences("example_playback_diagnostics", MODE_PRIVATE).edit()
                    .putBoolean("playing", false).putBoolean("seek_pending", false)
                    .putBoolean("seek_in_flight", false).putString("item_id", currentItem.itemId)
                    .putLong("first_frame", 0).apply();
        }
        Runnable startup = new PlaybackStarter(this, token, position);
        // The start is posted rather than run inline, so it runs after the current event handler
        // returns.
        handler.post(startup);
    }

    /**
     * TV devices never get picture-in-picture here, and neither do devices below API 26 or without
     * the system feature.
     */
    public final boolean supportsPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isTvMode()) {
            return false;
        }
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * Does nothing without an HD item or when already on it. currentItem is left unchanged, so the
     * title and history stay with the original item.
     */
    public final void switchToHd(boolean toast) {
        if (hdItem == null || sourceItem == hdItem) return;
        long resumeAt = seekState.isBusy() ? seekState.position : getPlayerPosition();
        startPosition = resumeAt;
        sourceItem = hdItem;
        qualitySwitched = true;
        // Resets both retry counters, so the HD stream starts a full retry cycle of its own.
        statusSecondary = 0;
        retryCount = 0;
        if (toast) {
            Toast.makeText(this, "Switching to HD for smoother playback", Toast.LENGTH_SHORT).show();
        }
        startPlayback();
    }

    public final boolean isTvMode() {
        UiModeManager modeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        return modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Does nothing before the player is ready. During a scrub it only flips the post-seek play
     * flag and commits the preview.
     */
    public final void togglePlayPause() {
        cancelSpeedBoost();
        if (!playerReady) return;
        PlaybackPosition snapshot = seekState;
        if (snapshot.paused) {
            snapshot.flag = !snapshot.flag;
            playWhenReady = snapshot.flag;
            updatePlayState(playWhenReady);
            commitSeek();
            return;
        }
        boolean shouldPlay = !playWhenReady;
        playWhenReady = shouldPlay;
        // If focus is refused, the request to play is turned back into a pause.
        if (shouldPlay && !requestAudioFocus()) {
            playWhenReady = false;
        }
        if (playWhenReady) {
            stalled = false;
            if (player != null) player.play();
            lastInteraction = SystemClock.elapsedRealtime();
        } else {
            pausePlayback();
        }
        updatePlayState(playWhenReady);
        showControls();
    }

    /**
     * Collects tracks from the player's groups whose kind matches the request and whose per-track
     * support equals 4 (C.FORMAT_HANDLED). Each match becomes one menu row.
     */
    public final void showAudioTrackMenu(boolean subtitles) {
        if (!playerReady || player == null) return;
        ArrayList<TrackInfo> tracks = new ArrayList<>();
        int type = subtitles ? 3 : 1;
        ExoPlayer exoPlayer = player.player;
        Iterator<Tracks.Group> groups = exoPlayer.getCurrentTracks().getGroups().iterator();
        while (groups.hasNext()) {
            Tracks.Group group = groups.next();
            if (group.getType() == type) {
                for (int track = 0; track < group.length; track++) {
                    if (group.getTrackSupport(track) == C.FORMAT_HANDLED) tracks.add(new TrackInfo(group, track));
                }
            }
        }
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if (subtitles) {
            names.add("Off");
            actions.add(new PlayerAction(this, 20));
        }
        for (TrackInfo track : tracks) {
            // Unlabelled tracks are numbered by position in the menu. With subtitles the "Off" row
            // comes first, so the first unlabelled subtitle becomes "Track 2".
            String language = track.language.equals("und")
                    ? "Track " + (names.size() + 1)
                    : new Locale(track.language).getDisplayLanguage();
            names.add(language);
            actions.add(new DispatchTask(this, track, 16));
        }
        if (subtitles) SubtitleSearch.append(this, names, actions);
        // For subtitles the list always holds "Off", so this toast can appear only for audio.
        if (names.isEmpty()) {
            Toast.makeText(this, "No alternate audio tracks", Toast.LENGTH_SHORT).show();
            return;
        }
        // TV uses a full track menu. Other devices get a dialog anchored to the pressed button.
        if (isTvMode()) {
            UiHelper.trackMenu(this, subtitles ? "Subtitles" : "Audio", null, names.toArray(new String[0]),
                    actions.toArray(new Runnable[0]));
            showControls();
        } else {
            showTrackDialog(subtitles ? subtitlesButton : settingsButton, subtitles ? "Subtitles" : "Audio",
                    names.toArray(new String[0]), actions.toArray(new Runnable[0]));
        }
    }

    /**
     * Back first closes the overlay menu. Without a scrub it hides visible controls, or finishes
     * if they are already hidden. With a scrub it discards the preview without seeking and
     * restores the play intent saved when the scrub began.
     */
    @Override
    public final void closeScreen() {
        if (overlay != null && overlay.isMenuShowing()) {
            overlay.closeMenu();
            showControls();
            return;
        }
        PlaybackPosition snapshot = seekState;
        if (!snapshot.paused) {
            if (controlsVisible) hideControls();
            else {
                handler.removeCallbacks(hideSeekTask);
                handler.removeCallbacks(autoHideTask);
                finish();
            }
            return;
        }
        handler.removeCallbacks(hideSeekTask);
        boolean shouldPlay = snapshot.flag;
        snapshot.paused = snapshot.seeking = false;
        snapshot.position = -1;
        scrubbing = seekInFlight;
        playWhenReady = shouldPlay;
        statusText.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        if (shouldPlay && player != null) player.play();
        updatePlayState(shouldPlay);
        showControls();
        hideControls();
    }

    /**
     * Live sessions offer previous and next with no seek, and other items offer seek. Next is
     * added only for non-live items with an episode list.
     */
    public final void updateMediaSession(boolean playing) {
        if (mediaSession == null || currentItem == null) return;
        mediaSession.setMetadata(new android.media.MediaMetadata.Builder()
                .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, currentItem.name)
                .putString(android.media.MediaMetadata.METADATA_KEY_DISPLAY_TITLE, currentItem.name)
                .build());
        long actions;
        if (isLiveStream()) {
            actions = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE;
        } else {
            actions = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO
                    | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;
        }
        if (!episodeList.isEmpty() && !isLiveStream()) {
            actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        }
        // Reports speed 1 while playing and 0 when paused, at the current player position.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        getPlayerPosition(), playing ? 1f : 0f)
                .build());
        // The session stays active only while the screen is started and a player exists.
        mediaSession.setActive(started && player != null);
    }

    /**
     * Exceptions from the system are ignored, so a rejected parameter set leaves the previous one
     * in place.
     */
    public final void updatePipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !supportsPip() || videoContainer == null) return;
        try {
            setPictureInPictureParams(LibraryUtils.buildPipParams(this));
        } catch (IllegalArgumentException | IllegalStateException ignored) {}
    }

    public final void updatePlayState(boolean playing) {
        updateMediaSession(playing);
        updatePipParams();
        if (playPauseIcon != null) {
            playPauseIcon.iconName = playing
                    ? "pause" : "play";
            playPauseIcon.invalidate();
        }
        if (playPauseButton != null) playPauseButton.setContentDescription(playing
                ? "Pause" : "Play");
        // The text label changes only when the play/pause button has focus or is the saved focus
        // target.
        if ((focusReturnView == playPauseButton
                || getCurrentFocus() == playPauseButton)) {
            if (playPauseLabel != null) {
                Translation.setText(playPauseLabel, playing ? "Pause" : "Play");
            }
        }
    }

    /**
     * For example, on a phone with controls visible and no compact mode, target is max(18dp, 8dp +
     * bottomInset). With offset 0 and a 108dp bar, the text rises by about 108 + 8 − 18 = 98dp
     * to clear the bar.
     */
    public final void updateBottomOffset(boolean animate) {
        if (bottomText == null || bottomBar == null) return;
        boolean compact = inPictureInPicture || pipPending;
        float bottom = compact ? 4 : isTvMode() ? 30 : 18;
        int base = DisplayUtil.dpToPx(this, bottom);
        int target = Math.max(base, DisplayUtil.dpToPx(this, compact ? 2 : 8) + bottomInset);
        FrameLayout.LayoutParams subtitleParams = (FrameLayout.LayoutParams) bottomText.getLayoutParams();
        if (subtitleParams.bottomMargin != target) {
            subtitleParams.bottomMargin = target;
            bottomText.setLayoutParams(subtitleParams);
        }
        // Uses the measured height once laid out, and the layout height before the first layout
        // pass.
        int controlHeight = bottomBar.getHeight() > 0
                ? bottomBar.getHeight() : bottomBar.getLayoutParams().height;
        float translation = 0;
        if (controlsVisible && !compact) {
            translation = -Math.max(0, controlHeight + DisplayUtil.dpToPx(this, 8) - target);
        }
        bottomText.animate().cancel();
        if (animate) {
            bottomText.animate().translationY(translation).setDuration(160).start();
        } else {
            bottomText.setTranslationY(translation);
        }
    }

    /**
     * Handlers run in priority order and the first one that consumes the event ends dispatch.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (NexaReplayControls.handle(this, event)) return true;
        if (overlay != null && overlay.onKey(event)) return true;
        if (PlayerControls.navigate(this, event)) return true;
        int keyCode = event.getKeyCode();
        boolean sideKey = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        // Releasing the held key ends the boost. A short press turns into a 10 s seek in the held
        // direction; a cancelled event does not seek.
        if (holdKeyCode != 0 && keyCode == holdKeyCode && event.getAction() == KeyEvent.ACTION_UP) {
            boolean wasBoosting = speedBoostActive;
            int holdDirection = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
            cancelSpeedBoost();
            // A short press seeks; releasing after a hold only ends the speed boost
            if (!wasBoosting && !event.isCanceled()) seekBy(holdDirection * 10000L);
            return true;
        }
        // Left or right with controls hidden during VOD playback starts hold detection, and the
        // hold becomes a boost after 550 ms. Every event of that key, repeats included, is
        // consumed so it does not also seek.
        if (sideKey && !controlsVisible && !isLiveStream() && playerReady && playWhenReady
                && (overlay == null || !overlay.isMenuShowing())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                holdKeyCode = keyCode;
                handler.postDelayed(holdSpeedTask, 550);
            }
            return true;
        }
        // Any other key drops a pending hold or an active boost.
        if (holdKeyCode != 0 || speedBoostActive) cancelSpeedBoost();
        // While the overlay menu is open only MENU is handled here; everything else goes to the
        // framework.
        if (overlay != null && overlay.isMenuShowing()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_MENU) {
                handleMenuKey();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // onTopButton is true when focus is in the top row, so the left/right seek below does not
        // fire there.
        boolean onTopButton = controlsVisible && navButtons.contains(getCurrentFocus());
        // From the episodes button, up or left returns to play/pause and right or down is
        // swallowed. Down from any bottom button jumps to episodes.
        if (episodesButton != null && event.getAction() == KeyEvent.ACTION_DOWN && controlsVisible) {
            if (getCurrentFocus() == episodesButton) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    playPauseButton.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    return true;
                }
            } else if (controlButtons.contains(getCurrentFocus())
                    && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                episodesButton.requestFocus();
                return true;
            }
        }
        // Live-only mapping: channel and media next/previous keys change channel once per press,
        // and repeats are consumed but ignored.
        if (isLiveStream() && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                if (event.getRepeatCount() == 0) switchChannel(1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                if (event.getRepeatCount() == 0) switchChannel(-1);
                return true;
            }
            // With controls hidden, up and down show the controls on TV but change channel
            // elsewhere.
            if (!controlsVisible && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                if (isTvMode()) {
                    showControls();
                    return true;
                }
                if (event.getRepeatCount() == 0) switchChannel(keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1);
                return true;
            }
            if (!controlsVisible && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                if (event.getRepeatCount() == 0) showInfoDialog();
                return true;
            }
            if (!controlsVisible && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (isTvMode()) {
                    showInfoDialog();
                } else {
                    showControls();
                    PlayerControls.defaultButton(this).requestFocus();
                }
                return true;
            }
        }
        // Left and right move focus through the bottom row, clamped at both ends with no
        // wrap-around.
        if (sideKey && controlsVisible && !seekState.isBusy() && !onTopButton
                && controlButtons.contains(getCurrentFocus())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int focusedButton = controlButtons.indexOf(getCurrentFocus());
                if (focusedButton >= 0) {
                    int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                    focusedButton = Math.max(0, Math.min(
                            controlButtons.size() - 1, focusedButton + direction));
                    controlButtons.get(focusedButton).requestFocus();
                }
            }
            return true;
        }
        // Seeks speed up while the key is held: repeats 0–3 step 10 s, 4–10 step 30 s, and over 10
        // step 60 s. Live streams skip this block.
        if (sideKey && !onTopButton && !isLiveStream()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                long amount = event.getRepeatCount() > 10 ? 60000
                        : event.getRepeatCount() > 3 ? 30000 : 10000;
                seekBy(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -amount : amount);
                return true;
            }
            // Releasing the key during a scrub re-arms hideSeekTask for 420 ms.
            if (event.getAction() == KeyEvent.ACTION_UP && seekState.paused) {
                handler.removeCallbacks(hideSeekTask);
                handler.postDelayed(hideSeekTask, 420);
                return true;
            }
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                handleMenuKey();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                    || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                long skipAmount = keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                        ? -10000 : +10000;
                seekBy(skipAmount);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                togglePlayPause();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!playWhenReady) {
                    togglePlayPause();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (playWhenReady) {
                    togglePlayPause();
                }
                return true;
            }
            // Centre or Enter during a scrub commits the preview and plays afterwards.
            if (seekState.paused && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER)) {
                PlaybackPosition action1 = seekState;
                action1.flag = true;
                playWhenReady = true;
                commitSeek();
                return true;
            }
            if (!controlsVisible && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER)) {
                togglePlayPause();
                showControls();
                playPauseButton.requestFocus();
                return true;
            }
            if (!controlsVisible && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                showControls();
                playPauseButton.requestFocus();
                return true;
            }
            // In the bottom row, up moves to the seek bar, or to the first top button when the bar
            // is hidden, committing any scrub first. Down hides the controls unless scrubbing.
            if (controlButtons.indexOf(getCurrentFocus()) >= 0) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (seekState.paused) commitSeek();
                    if (seekBar.getVisibility() == View.VISIBLE) {
                        seekBar.requestFocus();
                        return true;
                    }
                    navButtons.get(0).requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (!scrubbing) hideControls();
                    return true;
                }
            }
            // Top-row focus moves left and right with clamping. Down goes to play/pause, and up is
            // swallowed.
            int focusedNav = navButtons.indexOf(getCurrentFocus());
            if (focusedNav >= 0) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusedNav = Math.max(0, focusedNav - 1);
                    navButtons.get(focusedNav).requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusedNav = Math.min(navButtons.size() - 1, focusedNav + 1);
                    navButtons.get(focusedNav).requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    playPauseButton.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
            }
            if (getCurrentFocus() == seekBar) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    playPauseButton.requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (seekState.paused) commitSeek();
                    navButtons.get(0).requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    togglePlayPause();
                    return true;
                }
            }
            // Every other key-down restarts auto-hide at 4.2 s, shorter than the 8 s set by
            // showControls.
            handler.removeCallbacks(autoHideTask);
            handler.postDelayed(autoHideTask, 4200);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Uses the same request object on API 26+ and the listener form otherwise, so the abandon
     * matches how focus was requested.
     */
    public final void releaseAudioFocus() {
        audioFocusGranted = false;
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                ApiCompat.abandonAudioFocusCompat(audioManager,
                        (AudioFocusRequest) audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
        hasAudioFocus = false;
    }

    /**
     * TV buttons are at least 40dp and others are a fixed 48dp. For example, on TV size 34 gives a
     * 40dp button with a 23dp icon, and size 52 gives 52dp with a 28dp icon.
     */
    public final FrameLayout addControlButton(LinearLayout row, String iconName, String description, Runnable actionHandler, int size) {
        int buttonSize = isTvMode() ? Math.max(40, size) : 48;
        FrameLayout button = UiHelper.createIconButton(this, iconName, description, actionHandler);
        int iconSize = DisplayUtil.dpToPx(this, isTvMode()
                ? buttonSize >= 50 ? 28 : 23 : 20);
        button.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        StateListDrawable background = new StateListDrawable();
        // The white rounded background is shown only while the button has focus; otherwise it is
        // transparent.
        background.addState(new int[]{android.R.attr.state_focused},
                UiHelper.createSolidBackground(this, 25, 0xFFFFFFFF));
        background.addState(new int[0], new ColorDrawable(0));
        button.setBackground(background);
        button.setSelected(false);
        button.setActivated(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.disableFrameFocusHighlight(button);
        }
        button.setOnFocusChangeListener(new FocusDispatcher(button, 1));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                DisplayUtil.dpToPx(this, buttonSize), DisplayUtil.dpToPx(this, buttonSize));
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        buttonParams.leftMargin = DisplayUtil.dpToPx(this, isTvMode() ? 9 : 2);
        buttonParams.rightMargin = DisplayUtil.dpToPx(this, isTvMode() ? 9 : 2);
        row.addView(button, buttonParams);
        // Every button is added to controlButtons, which is why onCreate clears the list after the
        // top row.
        controlButtons.add(button);
        button.setId(View.generateViewId());
        return button;
    }

    /**
     * Boosts only during non-live playback the user wants, with no scrub, and cancels auto-hide so
     * the controls do not hide during the hold.
     */
    public final void beginSpeedBoost() {
        if (!isLiveStream() && playerReady && playWhenReady && started
                && !seekState.isBusy() && player != null) {
            speedBoostActive = true;
            player.setPlaybackSpeed(2f);
            videoContainer.bringChildToFront(speedBoostLabel);
            speedBoostLabel.setVisibility(View.VISIBLE);
            handler.removeCallbacks(autoHideTask);
        }
    }

    /**
     * The starting position is taken from the player only when no scrub or commit is already
     * pending, so repeated steps keep building on the preview.
     */
    public final void beginSeekScrub() {
        if (!playerReady || !isSeekable()) return;
        handler.removeCallbacks(hideSeekTask);
        long nativePosition = getPlayerPosition();
        long nativeDuration = getDuration();
        boolean shouldPlay = playWhenReady;
        PlaybackPosition snapshot = seekState;
        snapshot.length = nativeDuration;
        if (!snapshot.paused && !snapshot.seeking) {
            snapshot.position = snapshot.clampPosition(nativePosition);
            // Saves the play intent at the start of the scrub; commitSeek and closeScreen restore
            // it.
            snapshot.flag = shouldPlay;
        }
        snapshot.paused = true;
        snapshot.seeking = false;
        scrubbing = true;
        statusText.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        showControls();
        Translation.setText(playPauseLabel, "");
        handler.removeCallbacks(autoHideTask);
    }

    /**
     * pendingItem is used so quick repeated presses step from the last requested channel, not the
     * one still loading.
     */
    public final void switchChannel(int direction) {
        if (!isLiveStream()) return;
        int token = ++generation;
        String folder = liveFolder;
        MediaItem activeItem = pendingItem != null ? pendingItem : currentItem;
        String currentIdentifier = activeItem.itemId;
        UiHelper.loaderPool.execute(new PlayerLoadTask(this, currentIdentifier, folder, direction, token));
    }

    /**
     * Live only, and not in picture-in-picture or when a side dialog is already up. On TV the
     * controls hide and the drawer takes over; elsewhere they stay visible.
     */
    public final void showInfoDialog() {
        if (!isLiveStream() || inPictureInPicture || pipPending) return;
        if (sideDialog != null && sideDialog.isShowing()) return;
        handler.removeCallbacks(autoHideTask);
        if (isTvMode()) hideControls(); else showControls();
        FrameLayout anchor = channelsButton;
        MediaItem item = currentItem;
        String category = liveFolder;
        // The item's own category, when it has one, wins over liveFolder.
        if (item != null && item.category != null && !item.category.isEmpty()) category = item.category;
        sideDialog = new ChannelDrawer(this, anchor, item, category, new CallbackAdapter(5, this), new PlayerAction(this, 23)).dialog;
    }

    /**
     * Issues at most one real seek: it needs a ready player, no seek in flight, and an active
     * scrub with a position of 0 or more.
     */
    public final void commitSeek() {
        handler.removeCallbacks(hideSeekTask);
        PlaybackPosition s = seekState;
        if (!playerReady) {
            return;
        }
        if (seekInFlight) {
            return;
        }
        long target = -1;
        if (s.paused) {
            s.paused = false;
            s.seeking = true;
            target = s.position;
        }
        if (target < 0) {
            return;
        }
        seekInFlight = true;
        previewDirty = false;
        seekTarget = target;
        seekBase = getPlayerPosition();
        seekCommits++;
        seekStartedAt = SystemClock.elapsedRealtime();
        lastInteraction = seekStartedAt;
        // Closes any open buffering interval before the seek starts.
        setBufferingState(false);
        seekPending = false;
        try {
            player.seekTo(target);
            if (s.flag) {
                if (player != null) player.play();
            } else {
                pausePlayback();
            }
        } catch (Exception failure) {
            retryPlayback(false);
            return;
        }
        updatePlayState(s.flag);
        // Schedules a follow-up task 900 ms after the seek.
        handler.postDelayed(new PlayerAction(this, 24), 900);
        logDiagnostics();
    }

    /**
     * One reserved value from the player is reported as 0, as is the case with no player; other
     * values are clamped to at least 0.
     */
    public final long getDuration() {
        if (player != null) {
            ExoPlayer exoPlayer = player.player;
            if (exoPlayer.getDuration() != C.TIME_UNSET) {
                return Math.max(0, exoPlayer.getDuration());
            }
        }
        return 0;
    }

    /**
     * Playback speed is reset only if a boost was actually applied.
     */
    public final void cancelSpeedBoost() {
        handler.removeCallbacks(holdSpeedTask);
        holdKeyCode = 0;
        if (speedBoostActive && player != null) player.setPlaybackSpeed(1f);
        speedBoostActive = false;
        if (speedBoostLabel != null) speedBoostLabel.setVisibility(View.GONE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable("ExamplePlayback", Log.DEBUG)) {
            Log.d("ExamplePlayback", "Activity created");
        }
        historyProfile = getIntent().getStringExtra("history_profile");
        if (historyProfile == null) {
            historyProfile = PrefsHelper.getActiveId(this);
        }
        String provider = LibraryUtils.getActiveProvider(this);
        historyStore = new ScopedContext(getApplicationContext(), provider);

        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Defer artwork loading while the player is open
        ArtworkCache.deferLoads = true;
        ArtworkCache.diskExecutor.execute(new CleanupTask(0));

        try {
            String itemJsonString = getIntent().getStringExtra("item");
            // A missing or malformed "item" extra closes the screen before any view is built.
            currentItem = MediaItem.fromJson(new JSONObject(itemJsonString));

            String queueFilePath = getIntent().getStringExtra("queue");
            if (queueFilePath != null && !queueFilePath.isEmpty()) {
                // Only the file-name part of the extra is used, resolved inside the app cache
                // directory.
                File queueFile = new File(getCacheDir(), new File(queueFilePath).getName());
                Runnable loadQueue = new DispatchTask(this, queueFile, 17);
                backgroundExecutor.execute(loadQueue);
            }

        } catch (Exception exception) {
            finish();
            return;
        }

        liveFolder = getIntent().getStringExtra("live_folder");
        // Without an extra, live items use their own category and others use "".
        if (liveFolder == null) {
            liveFolder = isLiveStream() ? currentItem.category : "";
        }

        sourceItem = currentItem;

        // Only "vod" items ask for quality information in the background.
        if (currentItem.type.equals("vod")) {
            String itemIdentifier = currentItem.itemId;
            Runnable fetchQualityInfo = new DispatchTask(this, itemIdentifier, 15);
            UiHelper.loaderPool.execute(fetchQualityInfo);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        videoContainer = new FrameLayout(this);
        videoContainer.setBackgroundColor(0xFF000000);
        videoContainer.setFocusableInTouchMode(true);

        surfaceView = new SurfaceView(this);
        videoContainer.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        setContentView(videoContainer);

        speedBoostLabel = UiHelper.createTextView(this, "2× speed", 16, 0xFFF2F6FB);
        speedBoostLabel.setTag("playback-speed-boost");
        speedBoostLabel.setPadding(DisplayUtil.dpToPx(this, 18), DisplayUtil.dpToPx(this, 8),
                DisplayUtil.dpToPx(this, 18), DisplayUtil.dpToPx(this, 8));
        speedBoostLabel.setBackground(UiHelper.createSolidBackground(this, 20, 0xCC18212D));
        speedBoostLabel.setVisibility(View.GONE);
        FrameLayout.LayoutParams speedParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        speedParams.topMargin = DisplayUtil.dpToPx(this, 25);
        videoContainer.addView(speedBoostLabel, speedParams);

        // The callback is added after the surface is in the hierarchy, and surfaceCreated then
        // starts playback while started is true.
        surfaceView.getHolder().addCallback(this);

        topBar = new LinearLayout(this);
        topBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(DisplayUtil.dpToPx(this, isTvMode() ? 52 : 20), DisplayUtil.dpToPx(this, isTvMode() ? 12 : 0), DisplayUtil.dpToPx(this, isTvMode() ? 43 : 16), 0);
        topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xA6000000, 0x00000000}));
        videoContainer.addView(topBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, isTvMode() ? 100 : 64), Gravity.TOP));

        titleText = UiHelper.createTextView(this, UiHelper.stripYear(currentItem.name), 18, 0xFFF2F6FB);
        titleText.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        titleText.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        titleText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        titleText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleText.setMaxLines(isTvMode() ? 2 : 1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setShadowLayer(5f, 0, 1f, 0xFF000000);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.rightMargin = DisplayUtil.dpToPx(this, isTvMode() ? 36 : 24);
        topBar.addView(titleText, titleParams);

        resolutionText = UiHelper.createTextView(this, "", 11, 0xFFE2EDF6);
        resolutionText.setGravity(Gravity.CENTER);
        resolutionText.setPadding(DisplayUtil.dpToPx(this, 7), DisplayUtil.dpToPx(this, 5),
                DisplayUtil.dpToPx(this, 7), DisplayUtil.dpToPx(this, 5));
        if (!isTvMode()) resolutionText.setVisibility(View.GONE);
        topBar.addView(resolutionText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dpToPx(this, 40)));

        LinearLayout topButtonRow = new LinearLayout(this);
        topButtonRow.setGravity(Gravity.CENTER_VERTICAL);
        topBar.addView(topButtonRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dpToPx(this, isTvMode() ? 40 : 48)));

        // Buttons are added to navButtons in the same order as on screen, which sets left/right
        // focus order. The live channels button comes first, and restart appears only for non-live
        // items.
        if (isLiveStream()) {
            channelsButton = addControlButton(topButtonRow, "channels", "Channels",
                    new PlayerAction(this, 3), isTvMode() ? 34 : 44);
            navButtons.add(channelsButton);
        }
        if (supportsPip()) {
            navButtons.add(addControlButton(topButtonRow, "pip", "Picture in picture",
                    new PlayerAction(this, 4), 44));
        }
        if (!currentItem.type.equals("live")) {
            navButtons.add(addControlButton(topButtonRow, "restart", "Start over",
                    new PlayerAction(this, 5), 34));
        }
        FrameLayout qualityButton = addControlButton(topButtonRow, "qualityhd",
                "Video quality", new PlayerAction(this, 6), 34);
        qualityIcon = (IconView) qualityButton.getChildAt(0);
        navButtons.add(qualityButton);
        navButtons.add(pictureSizeButton = addControlButton(topButtonRow, "picture",
                "Picture size", new PlayerAction(this, 7), isTvMode() ? 34 : 44));
        subtitlesButton = addControlButton(topButtonRow, "subtitles", "Subtitles",
                new PlayerAction(this, 8), 34);
        settingsButton = addControlButton(topButtonRow, "settings", "Playback settings",
                new PlayerAction(this, 9), 34);
        navButtons.add(subtitlesButton);
        navButtons.add(settingsButton);
        // Removes the top-row buttons that addControlButton had added, so controlButtons holds the
        // bottom row only.
        controlButtons.clear();

        statusText = UiHelper.createTextView(this, "", 17, 0xFFF2F6FB);
        statusText.setGravity(Gravity.CENTER);
        videoContainer.addView(statusText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        loadingSpinner = new FadeView(this, 2);
        videoContainer.addView(loadingSpinner, new FrameLayout.LayoutParams(
                DisplayUtil.dpToPx(this, 54),
                DisplayUtil.dpToPx(this, 28),
                Gravity.CENTER));

        bottomText = UiHelper.createTextView(this, "", 21, 0xFFF2F6FB);
        bottomText.setGravity(Gravity.CENTER);
        bottomText.setShadowLayer(4f, 0, 1f, 0xFF000000);
        bottomText.setIncludeFontPadding(false);
        bottomText.setLineSpacing(DisplayUtil.dpToPx(this, 3), 1f);
        bottomText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        bottomParams.setMargins(
                DisplayUtil.dpToPx(this, isTvMode() ? 48 : 24),
                0,
                DisplayUtil.dpToPx(this, isTvMode() ? 48 : 24),
                DisplayUtil.dpToPx(this, isTvMode() ? 30 : 18));
        videoContainer.addView(bottomText, bottomParams);

        bottomBar = UiHelper.createColumn(this);
        bottomBar.setPadding(
                DisplayUtil.dpToPx(this, isTvMode() ? 53 : 24),
                DisplayUtil.dpToPx(this, isTvMode() ? 14 : 4),
                DisplayUtil.dpToPx(this, isTvMode() ? 53 : 20),
                DisplayUtil.dpToPx(this, isTvMode() ? 9 : 4));
        bottomBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0xB3000000}));
        videoContainer.addView(bottomBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(this, isTvMode() ? 156 : 108),
                Gravity.BOTTOM));

        seekBar = new SeekBar(this);
        // A maximum of 10000 gives 0.01% resolution, matching the scaling in showSeekPreview.
        seekBar.setMax(10000);
        seekBar.setContentDescription("Video progress");
        seekBar.setPadding(DisplayUtil.dpToPx(this, 2), 0, DisplayUtil.dpToPx(this, 2), 0);
        seekBar.setProgressTintList(ColorStateList.valueOf(0xFFA8E6EE));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x88F0F5F9));
        GradientDrawable seekThumb = UiHelper.createSolidBackground(this, 8, 0xFFA8EDF1);
        seekThumb.setSize(DisplayUtil.dpToPx(this, 14), DisplayUtil.dpToPx(this, 14));
        seekBar.setThumb(seekThumb);
        seekBar.setMinimumHeight(DisplayUtil.dpToPx(this, 3));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            seekBar.setMaxHeight(DisplayUtil.dpToPx(this, 3));
        }
        bottomBar.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 32)));

        LinearLayout timeRow = new LinearLayout(this);
        positionText = UiHelper.createTextView(this, "0:00", 13, 0xFFFFFFFF);
        positionText.setShadowLayer(4f, 0, 1f, 0xFF000000);
        timeRow.addView(positionText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        durationText = UiHelper.createTextView(this, "", 13, 0xFFFFFFFF);
        durationText.setShadowLayer(4f, 0, 1f, 0xFF000000);
        timeRow.addView(durationText);
        bottomBar.addView(timeRow);

        LinearLayout mainControlsRow = new LinearLayout(this);
        mainControlsRow.setGravity(Gravity.CENTER);
        FrameLayout controlCanvas = new FrameLayout(this);
        bottomBar.addView(controlCanvas, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(this, isTvMode() ? 56 : 48)));
        controlCanvas.addView(mainControlsRow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Bottom row order is back/previous, play/pause, forward/next. The two side buttons change
        // meaning for live streams.
        addControlButton(mainControlsRow, isLiveStream() ? "previous" : "rewind",
                isLiveStream() ? "Previous channel" : "Back 10 seconds",
                new PlayerAction(this, 10), isTvMode() ? 34 : 44);
        playPauseButton = addControlButton(mainControlsRow, "pause", "Pause",
                new PlayerAction(this, 0), 52);
        playPauseIcon = (IconView) playPauseButton.getChildAt(0);
        addControlButton(mainControlsRow, isLiveStream() ? "next" : "forward",
                isLiveStream() ? "Next channel" : "Forward 10 seconds",
                new PlayerAction(this, 1), isTvMode() ? 34 : 44);

        // Only series get an episodes button, placed at the right of the control area.
        if (currentItem.type.equals("series")) {
            LinearLayout episodesRow = new LinearLayout(this);
            episodesRow.setGravity(Gravity.CENTER_VERTICAL);
            controlCanvas.addView(episodesRow, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.RIGHT));
            episodesButton = addControlButton(episodesRow, "episodes", "Episodes",
                    new PlayerAction(this, 2), isTvMode() ? 34 : 44);
        }

        playPauseLabel = UiHelper.createTextView(this, "Pause", 12, 0xFFE5F0F5);
        playPauseLabel.setGravity(Gravity.CENTER);
        bottomBar.addView(playPauseLabel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(this, isTvMode() ? 20 : 0)));
        if (!isTvMode()) {
            playPauseLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        PlayerControls.moveToBottom(this);
        // Catch-up items are treated as live for the overlay, and anything that is not live,
        // catchup or series is treated as vod.
        String kind = currentItem.type.equals("live") || currentItem.type.equals("catchup")
                ? "live"
                : currentItem.type.equals("series") ? "series" : "vod";
        overlay = new SideMenuController(this, videoContainer, kind);

        seekBar.setOnSeekBarChangeListener(new PlayerSeekListener(this));
        seekBar.setOnFocusChangeListener(new FocusChangeDispatcher(11, this));
        // Live items hide the seek bar and show a live marker in place of the position.
        if (currentItem.type.equals("live")) {
            seekBar.setVisibility(View.GONE);
            Translation.setText(positionText, "\u25cf  LIVE");
        }

        videoContainer.getViewTreeObserver().addOnGlobalFocusChangeListener(new PlayerFocusListener(this));
        PlayerControls.defaultButton(this).requestFocus();
        PlayerGestureListener gestureListener = new PlayerGestureListener(this);
        GestureDetector gestureDetector = new GestureDetector(this, gestureListener);
        surfaceView.setOnTouchListener(new PlayerTouchListener(this, gestureDetector));

        videoContainer.addOnLayoutChangeListener(new LayoutChangeListener(this, 0));
        bottomBar.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        videoContainer.setOnApplyWindowInsetsListener(new InsetsListener(this, 0));
        videoContainer.requestApplyInsets();
        updateBottomOffset(false);
        mediaSession = new android.media.session.MediaSession(this, "Example TV");
        mediaSession.setFlags(android.media.session.MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | android.media.session.MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCallback(this), handler);
        updateMediaSession(false);
        updatePipParams();
        // On TV, live channels open with controls hidden.
        if (isLiveStream() && isTvMode()) {
            hideControls();
        }
        NexaReplayControls.attach(this);
        // Posted last, so it runs after every view, listener and the media session are set up.
        handler.post(startupTask);
    }

    /**
     * Invalidates pending channel loads and clears every posted task before releasing, so no
     * delayed task runs against a released player.
     */
    @Override
    public final void onDestroy() {
        generation++;
        if (sideDialog != null) sideDialog.dismiss();
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        releaseAudioFocus();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (debuggable) {
            getSharedPreferences("example_playback_diagnostics", MODE_PRIVATE).edit()
                    .putBoolean("playing", false).apply();
        }
        super.onDestroy();
    }

    /**
     * On API 31+ auto-entry into picture-in-picture is switched off first. recreate then rebuilds
     * the whole screen from the new intent.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (supportsPip() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setPictureInPictureParams(MetricsBuilders.disableAutoEnter(
                    ApiCompat.newPipParamsBuilder()).build());
        }
        recreate();
    }

    /**
     * Keeps the player loaded, since only onStop releases it; it records whether playback must
     * restart and closes menus and pending episode loads.
     */
    @Override
    public final void onPause() {
        cancelSpeedBoost();
        resumePending |= player != null || !playerIdle;
        requestToken++;
        episodesLoading = false;
        if (episodesButton != null) episodesButton.setAlpha(1f);
        menuOpen = false;
        if (episodesDialog != null) episodesDialog.dismiss();
        if (pictureDialog != null) pictureDialog.dismiss();
        if (trackDialog != null) trackDialog.dismiss();
        super.onPause();
    }

    /**
     * Entering picture-in-picture marks the screen as started and strips the UI. Leaving it
     * restores the controls unless the screen is finishing. The video is re-fitted either way.
     */
    @Override
    public final void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) super.onPictureInPictureModeChanged(isInPip, newConfig);
        inPictureInPicture = isInPip;
        pipPending = false;
        if (isInPip) {
            started = true;
            prepareForPip();
        } else if (!isFinishing()) {
            showControls();
        }
        applyVideoSize();
        updatePipParams();
    }

    /**
     * Restarts only if playback was interrupted, no player exists and the surface is valid;
     * otherwise surfaceCreated handles the start.
     */
    @Override
    public final void onResume() {
        super.onResume();
        started = true;
        pipPending = false;
        if (resumePending && player == null && surfaceView != null
                && surfaceView.getHolder().getSurface().isValid()) startPlayback();
        resumePending = false;
        updatePipParams();
    }

    @Override
    public final void onStart() {
        super.onStart();
        started = true;
    }

    /**
     * Releasing here saves progress and frees the player, and resumePending records whether
     * onResume should start it again.
     */
    @Override
    public final void onStop() {
        started = false;
        resumePending |= player != null || !playerIdle;
        releasePlayer();
        releaseAudioFocus();
        if (mediaSession != null) mediaSession.setActive(false);
        if (debuggable) {
            getSharedPreferences("example_playback_diagnostics", MODE_PRIVATE).edit()
                    .putBoolean("playing", false).apply();
        }
        super.onStop();
    }

    /**
     * Before API 31, leaving the app enters picture-in-picture through this hint.
     */
    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && canEnterPip()) enterPip();
    }

    /**
     * pipPending hides the UI before the transition. A refusal or an exception brings the controls
     * back.
     */
    public final void enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !canEnterPip() || inPictureInPicture) return;
        pipPending = true;
        prepareForPip();
        try {
            if (!enterPictureInPictureMode(LibraryUtils.buildPipParams(this))) {
                pipPending = false;
                showControls();
            }
        } catch (IllegalStateException | IllegalArgumentException failure) {
            pipPending = false;
            showControls();
            Toast.makeText(this, "Picture in picture is unavailable in device settings", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * errorShown blocks reconnects, retries and repeat dialogs until startPlayback clears it.
     */
    public final void showStreamError() {
        if (errorShown) return;
        errorShown = true;
        playerReady = false;
        loadingSpinner.setVisibility(View.GONE);
        Translation.setText(statusText, "Could not play this stream");
        statusText.setVisibility(View.VISIBLE);
        releasePlayer();
        showControls();
        String[] labels = {"Retry", "Back"};
        Runnable[] actions = {new PlayerAction(this, 21), new PlayerAction(this, 22)};
        UiHelper.showMenu(this, "Stream unavailable",
                "The stream or connection is unavailable. Check your connection and provider, then retry.",
                labels, actions);
    }

    /**
     * Needs a player, a decoded size and a laid-out container. The size is recorded under
     * whichever stream, source or HD, is loaded.
     */
    public final void applyVideoSize() {
        if (player == null) return;
        Number widthValue = getVideoInfo("getVideoWidth");
        Number heightValue = getVideoInfo("getVideoHeight");
        int videoWidth = widthValue.intValue();
        int videoHeight = heightValue.intValue();
        if (videoWidth <= 0 || videoHeight <= 0 || videoContainer.getWidth() == 0) return;
        if (sourceItem == currentItem) {
            sourceWidth = videoWidth;
            sourceHeight = videoHeight;
        } else if (sourceItem == hdItem) {
            hdWidth = videoWidth;
            hdHeight = videoHeight;
        }
        if (fixedWidth != videoWidth || fixedHeight != videoHeight) {
            fixedWidth = videoWidth;
            fixedHeight = videoHeight;
            surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);
        }
        if (qualityIcon != null) {
            // The icon follows width only: 3800 and above is 4K, 1280 and above is HD, anything
            // smaller is SD.
            qualityIcon.iconName = videoWidth >= 3800 ? "quality4k"
                    : videoWidth >= 1280 ? "qualityhd" : "qualitysd";
            qualityIcon.invalidate();
        }
        if (resolutionText != null) {
            Translation.setText(resolutionText, videoWidth + " × " + videoHeight
                    + (qualitySwitched && videoWidth <= 1920 ? " · HD" : ""));
        }
        updatePipParams();
        String mode = "fit";
        // Picture-in-picture always uses fit, whatever the saved setting.
        if (!inPictureInPicture && !pipPending) {
            mode = LibraryUtils.normalizeScaleMode(
                    getSharedPreferences("nabawy_settings", 0).getString("picture", "fit"));
        }
        int containerWidth = videoContainer.getWidth();
        int containerHeight = videoContainer.getHeight();
        double aspectRatio = player.getVideoAspectRatio();
        int targetWidth = Math.max(1, containerWidth);
        int targetHeight = Math.max(1, containerHeight);
        int[] size;
        if ("stretch".equals(LibraryUtils.normalizeScaleMode(mode))) {
            size = new int[]{targetWidth, targetHeight};
        } else {
            // A missing or invalid ratio falls back to 16:9.
            if (!Double.isFinite(aspectRatio) || aspectRatio <= 0.0) {
                aspectRatio = 1.7777777777777777;
            }
            double width = targetWidth;
            double height = targetHeight;
            // Zoom fills the container on the wider axis, fit letterboxes on it
            if (aspectRatio > width / height == "zoom".equals(LibraryUtils.normalizeScaleMode(mode))) {
                targetWidth = Math.max(1, (int) Math.round(height * aspectRatio));
            } else {
                targetHeight = Math.max(1, (int) Math.round(width / aspectRatio));
            }
            size = new int[]{targetWidth, targetHeight};
        }
        ViewGroup.LayoutParams layout = surfaceView.getLayoutParams();
        if (layout.width != size[0] || layout.height != size[1]) {
            surfaceView.setLayoutParams(new FrameLayout.LayoutParams(size[0], size[1], Gravity.CENTER));
        }
    }

    /**
     * Focus moves to the container so that key events still reach dispatchKeyEvent while the bars
     * fade out over 160 ms.
     */
    public final void hideControls() {
        controlsVisible = false;
        videoContainer.requestFocus();
        updateBottomOffset(true);
        handler.removeCallbacks(autoHideTask);
        topBar.animate().alpha(0f).setDuration(160).withEndAction(new PlayerAction(this, 25)).start();
        bottomBar.animate().alpha(0f).setDuration(160).withEndAction(new PlayerAction(this, 26)).start();
        if (playPauseLabel != null) playPauseLabel.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        applyVideoSize();
    }

    /**
     * Reattaches an existing player to the new surface, or starts one when the screen is started.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setVideoSurfaceHolder(holder);
            applyVideoSize();
        } else if (started) {
            startPlayback();
        }
    }

    /**
     * While the screen is started and not finishing, the player only loses its surface and keeps
     * its state; otherwise it is released.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null && started && !isFinishing()) player.setVideoSurfaceHolder(null);
        else releasePlayer();
    }

    /**
     * Hides everything at once, without animation, and dismisses side dialogs and the overlay
     * menu.
     */
    public final void prepareForPip() {
        controlsVisible = false;
        updateBottomOffset(false);
        handler.removeCallbacks(autoHideTask);
        if (sideDialog != null) sideDialog.dismiss();
        if (overlay != null && overlay.isMenuShowing()) overlay.closeMenu();
        topBar.animate().cancel();
        bottomBar.animate().cancel();
        topBar.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        playPauseLabel.setVisibility(View.INVISIBLE);
        statusText.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Each step moves the preview, limited by clampPosition to the length set in beginSeekScrub.
     * For example, a preview at 100 s plus 10000 gives 110 s. hideSeekTask is re-armed 450 ms
     * after the latest step.
     */
    public final void seekBy(long amount) {
        if (!playerReady || !isSeekable()) return;
        PlaybackPosition snapshot = seekState;
        if (!snapshot.paused) beginSeekScrub();
        snapshot.position = snapshot.clampPosition(snapshot.position + amount);
        lastScrubTime = SystemClock.elapsedRealtime();
        showSeekPreview(true);
        handler.removeCallbacks(hideSeekTask);
        handler.postDelayed(hideSeekTask, 450);
    }

    public final boolean isLiveStream() {
        return currentItem != null && "live".equals(currentItem.type);
    }

    /**
     * Repeated true calls do not reopen an interval. For example, an interval that opens at 1000
     * ms and closes at 3500 ms adds 2500 ms and counts one event.
     */
    public final void setBufferingState(boolean buffering) {
        if (buffering) {
            if (bufferStartedAt == 0) {
                bufferStartedAt = SystemClock.elapsedRealtime();
                bufferEvents++;
            }
        } else if (bufferStartedAt > 0) {
            bufferTotalMs += SystemClock.elapsedRealtime() - bufferStartedAt;
            bufferStartedAt = 0;
        }
    }

    /**
     * A pending scrub is committed first. Opening the menu grabs a 320x180 frame through
     * PixelCopy, and any failure is ignored.
     */
    public final void handleMenuKey() {
        if (seekState.paused) commitSeek();
        if (overlay.isMenuShowing()) {
            overlay.closeMenu();
            showControls();
            if (focusReturnView != null) focusReturnView.requestFocus();
        } else {
            if (surfaceView.getHolder().getSurface().isValid()) {
                try {
                    Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
                    PixelCopy.request(surfaceView, frame, new FrameCopyListener(frame), handler);
                } catch (Exception ignored) {}
            }
            overlay.showMenu();
            hideControls();
            handler.removeCallbacks(autoHideTask);
        }
    }

    /**
     * Handles only width, height and cached duration; any other name, or no player, returns -1.
     */
    public final long getVideoInfo(String methodName) {
        if (player != null) {
            if (methodName.equals("getVideoWidth")) {
                ExoPlayer exo = player.player;
                return exo.getVideoSize().width;
            } else if (methodName.equals("getVideoHeight")) {
                ExoPlayer exo = player.player;
                return exo.getVideoSize().height;
            } else if (methodName.equals("getVideoCachedDuration")) {
                ExoPlayer exo = player.player;
                return exo.getTotalBufferedDuration();
            }
        }
        return -1L;
    }

    /**
     * Passes -1 as the selected row, so the dialog opens with no row highlighted.
     */
    public final void showTrackDialog(FrameLayout anchorView, String menuTitle, String[] optionNames, Runnable[] optionActions) {
        menuOpen = true;
        handler.removeCallbacks(autoHideTask);
        trackDialog = LibraryUtils.showChoiceDialog(this, anchorView, menuTitle, null, optionNames, null, -1, optionActions, 260);
        trackDialog.setOnDismissListener(new MenuDismissListener(this, anchorView, 1));
    }
}
