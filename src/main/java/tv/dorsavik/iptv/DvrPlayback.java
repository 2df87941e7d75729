/*
 * Plays one recorded file, resolved from its id through DvrFileProvider, on either a SurfaceView
 * (public constructor) or a TextureView (fullscreen path). open() builds the PlaybackController,
 * attaches whichever surface already exists and installs a listener that turns first-frame, ended
 * and error events into the caller's three callbacks. The surface callbacks attach the surface
 * themselves when it appears after open(). showFullScreen() makes a view the activity's content,
 * records it in FULLSCREEN and drives a MediaController through the MediaPlayerControl methods.
 * release() is one-way: afterwards the listener ignores events and the player is gone.
 */
package tv.dorsavik.iptv;

import app.ui.PlaybackController;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * DVR playback view. The fullscreen variant renders into a TextureView and is
 * driven by an Android MediaController.
 */
public final class DvrPlayback extends FrameLayout implements MediaController.MediaPlayerControl {
    /**
     * An activity's entry is removed by stop() or when its view detaches. stop() looks up the view
     * shown for an activity and releases it.
     */
    private static final WeakHashMap<Activity, DvrPlayback> FULLSCREEN = new WeakHashMap<>();

    private final SurfaceView surface;
    private TextureView texture;
    private PlaybackController player;
    private MediaController controller;
    private Runnable onFirstFrame;
    private Runnable onComplete;
    private Runnable onFailure;
    /**
     * Wraps the TextureView's SurfaceTexture; it is created when the texture becomes available and
     * released when the texture is destroyed.
     */
    private Surface videoSurface;
    /**
     * When set, the first rendered frame pauses playback; start() clears it.
     */
    private boolean pauseOnFrame;
    /**
     * Set once by release() and never cleared; the listener checks it so no callback fires after
     * teardown.
     */
    private boolean released;
    private boolean ready;
    private boolean firstFrame;
    private boolean completed;
    /**
     * Kept locally by open(), start(), pause(), release() and completion, and returned as-is by
     * isPlaying().
     */
    private boolean playing;

    public DvrPlayback(Context context) {
        this(context, false);
    }

    private DvrPlayback(Context context, boolean legacyTextureSurface) {
        super(context);
        setBackgroundColor(Color.BLACK);
        if (legacyTextureSurface) {
            surface = null;
            texture = new TextureView(context);
            addView(texture, new LayoutParams(-1, -1, Gravity.CENTER));
            // The texture may become available before or after open() creates the player; both
            // paths call attachTexture(), which acts only once both exist.
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    videoSurface = new Surface(surfaceTexture);
                    attachTexture();
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {}
                // Detaches the player before releasing the Surface. Returning true lets the
                // TextureView release the SurfaceTexture itself.
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    if (player != null) {
                        player.player.setVideoSurface(null);
                    }
                    if (videoSurface != null) {
                        videoSurface.release();
                        videoSurface = null;
                    }
                    return true;
                }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
            });
            return;
        }
        surface = new SurfaceView(context);
        addView(surface, new LayoutParams(-1, -1, Gravity.CENTER));
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // Covers a surface created after open(); open() covers the opposite order.
                if (player != null) player.setVideoSurfaceHolder(holder);
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) player.setVideoSurfaceHolder(null);
            }
        });
    }

    private void attachTexture() {
        if (player != null && videoSurface != null) {
            player.player.setVideoSurface(videoSurface);
        }
    }

    /**
     * The callbacks are stored before the player exists so the listener can reach them. With
     * discoveryFrameOnly the player is prepared but not started, and the first rendered frame
     * pauses it. Otherwise it plays at once. A negative startPosition becomes 0.
     */
    public void open(String fileId, int startPosition, boolean discoveryFrameOnly,
                     Runnable firstFrameAction, Runnable completeAction, Runnable failureAction) {
        onFirstFrame = firstFrameAction;
        onComplete = completeAction;
        onFailure = failureAction;
        pauseOnFrame = discoveryFrameOnly;
        try {
        player = new PlaybackController(getContext(), null, true);
        player.addPreviewListener(new Player.Listener() {
            @Override public void onRenderedFirstFrame() {
                // firstFrame makes the first-frame action run at most once per view.
                if (released || firstFrame) return;
                firstFrame = true;
                if (pauseOnFrame) pause();
                if (onFirstFrame != null) onFirstFrame.run();
            }
            @Override public void onPlaybackStateChanged(int state) {
                // In Media3, state 3 is STATE_READY and 4 is STATE_ENDED. An ended state counts as
                // completion only after the player has been ready, and completed limits it to one
                // report.
                if (state == 3) ready = true;
                if (state == 4 && ready && !completed && !released) {
                    completed = true;
                    playing = false;
                    if (onComplete != null) onComplete.run();
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (!released && onFailure != null) {
                    // onFailure is cleared before it runs, so later errors do not call it again.
                    Runnable failure = onFailure;
                    onFailure = null;
                    failure.run();
                }
            }
        });
        // Attach the holder only if its surface already exists; otherwise surfaceCreated does it.
        if (surface != null && surface.getHolder().getSurface().isValid())
            player.setVideoSurfaceHolder(surface.getHolder());
        if (texture != null) attachTexture();
        player.load(Math.max(0, startPosition),
                DvrFileProvider.uri(fileId).toString(), false);
        player.restartPlayback();
        if (!discoveryFrameOnly) {
            player.play();
            playing = true;
        }
        } catch (RuntimeException e) {
            if (onFailure != null) onFailure.run();
        }
    }

    /**
     * Idempotent. It hides the MediaController if one is attached, then releases the player and
     * drops it.
     */
    public void release() {
        if (released) return;
        released = true;
        playing = false;
        if (controller != null) controller.hide();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override public void start() {
        if (player != null) {
            pauseOnFrame = false;
            player.play();
            playing = true;
        }
    }

    @Override public void pause() {
        if (player != null) {
            player.player.pause();
            playing = false;
        }
    }

    @Override public int getDuration() {
        if (player == null) return 0;
        long duration = player.player.getDuration();
        // A negative duration (length unknown) becomes 0, and lengths past the int range are
        // capped: 3,000,000,000 ms gives 2147483647.
        return duration < 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, duration);
    }

    @Override public int getCurrentPosition() {
        if (player == null) return 0;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, player.player.getCurrentPosition()));
    }

    @Override public void seekTo(int millis) {
        if (player != null) player.seekTo(Math.max(0, millis));
    }

    @Override public boolean isPlaying() { return playing; }
    /**
     * Fixed answers for MediaController: the file is reported fully buffered, and pausing and
     * seeking both ways are always allowed.
     */
    @Override public int getBufferPercentage() { return 100; }
    @Override public boolean canPause() { return true; }
    @Override public boolean canSeekBackward() { return true; }
    @Override public boolean canSeekForward() { return true; }
    @Override public int getAudioSessionId() { return 0; }
    /**
     * Removes whichever FULLSCREEN entry points to this view, then releases the player.
     */
    @Override protected void onDetachedFromWindow() {
        FULLSCREEN.values().remove(this);
        release();
        super.onDetachedFromWindow();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the fullscreen view has a controller. These keys show it and are consumed; other
        // keys fall through.
        if (controller != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            controller.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false without touching the activity unless the store has the item, its "file" is
     * "ts" and a playback file exists. The start position comes from the intent's "position"
     * extra, defaulting to 0.
     */
    public static boolean showFullScreen(final Activity activity, final String id) {
        final JSONObject item = DvrStore.get(activity, id);
        if (item == null || !"ts".equals(item.optString("file")) || DvrStore.playbackFile(activity, id) == null) return false;
        DvrPlayback playback = new DvrPlayback(activity, true);
        FULLSCREEN.put(activity, playback);
        activity.setContentView(playback);
        // Focus lets remote-control keys reach onKeyDown.
        playback.setFocusable(true);
        playback.setFocusableInTouchMode(true);
        playback.requestFocus();
        MediaController mediaController = new MediaController(activity);
        playback.controller = mediaController;
        mediaController.setMediaPlayer(playback);
        mediaController.setAnchorView(playback);
        mediaController.setEnabled(true);
        playback.setOnClickListener(v -> mediaController.show());
        playback.open(id, activity.getIntent().getIntExtra("position", 0), false,
                null,
                () -> {
                    // Marks the recording watched and then shows which retention applies: "keep"
                    // wins over "after24", and otherwise the recording was deleted. An exception
                    // from the store shows an error toast instead. The activity finishes either
                    // way.
                    try {
                        DvrStore.watched(activity, id);
                        String msg = item.optBoolean("keep") ? "Recording saved in DVR"
                                : item.optBoolean("after24") ? "Recording will be deleted in 24 hours"
                                : "Recording deleted after watching";
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                        Toast.makeText(activity, "Could not update the recording", Toast.LENGTH_LONG).show();
                    }
                    activity.finish();
                },
                () -> {
                    // Playback errors, including exceptions thrown inside open(), show a toast and
                    // then close the activity.
                    Toast.makeText(activity, "Unable to play this recording", Toast.LENGTH_LONG).show();
                    activity.finish();
                });
        return true;
    }

    /**
     * If this view later detaches, it finds no entry left to remove, and release() returns early.
     */
    public static void stop(Activity activity) {
        DvrPlayback playback = FULLSCREEN.remove(activity);
        if (playback != null) playback.release();
    }
}
