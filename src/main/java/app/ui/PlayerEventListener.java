/*
 * Receives Media3 player events and forwards each one to one of two targets, chosen by state.mode:
 * a LivePreview for mode 0, and a PlayerActivity for any other mode. Every branch checks
 * isPreviewActive or isPlayerActive before casting state.target, so events for a target that is
 * not active are dropped. Errors are sorted by HTTP status and error code into four outcomes:
 * switching stream format, showing an error, retrying, or reconnecting. The ready state starts
 * playback only once per controller, guarded by the prepared flag. The ended state either
 * reconnects a live stream or completes on-demand playback, saves progress, and may autoplay the
 * next episode.
 */
package app.ui;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.HttpDataSource;

import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.SubtitleOverlay;
import tv.dorsavik.iptv.Translation;

public final class PlayerEventListener implements Player.Listener {
    public final PlaybackController player;
    public final PlaybackState state;

    public PlayerEventListener(PlaybackController player, PlaybackState state) {
        this.player = player;
        this.state = state;
    }

    @Override
    public final void onVideoSizeChanged(VideoSize size) {
        // The default branch is listed first but covers every mode except 0.
        switch (this.state.mode) {
            default: {
                if (this.state.isPlayerActive()) {
                    ((PlayerActivity) this.state.target).applyVideoSize();
                }
                break;
            }
            case 0: {
                if (this.state.isPreviewActive()) {
                    ((LivePreview) this.state.target).updatePreviewSize();
                }
                break;
            }
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        Throwable cause = error;
        int depth = 0;
        // retryCount ends with the responseCode of the last InvalidResponseCodeException found
        // within the first 8 causes, or 0 if there is none.
        this.player.retryCount = 0;
        // Walk a bounded number of causes looking for an HTTP status
        do {
            // The depth cap of 8 bounds the walk even when the chain of causes is very long or
            // loops back on itself.
            if (cause == null || depth >= 8) {
                break;
            }

            // A later match deeper in the chain overwrites an earlier one.
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException hse = (HttpDataSource.InvalidResponseCodeException) cause;
                this.player.retryCount = hse.responseCode;
                if (hse.responseCode >= 300 && hse.responseCode < 400) {
                    Set<Map.Entry<String, List<String>>> entries = hse.headerFields.entrySet();
                    Iterator<Map.Entry<String, List<String>>> entryIt = entries.iterator();
                    while (entryIt.hasNext()) {
                        Map.Entry<String, List<String>> entry = entryIt.next();
                        if ("location".equalsIgnoreCase(entry.getKey())) {
                            Iterator<String> valueIt = entry.getValue().iterator();
                            while (valueIt.hasNext()) {
                                String value = valueIt.next();
                                value.toLowerCase(Locale.ROOT).startsWith("http://");
                            }
                        }
                    }
                }
            }
            depth++;
            cause = cause.getCause();
        } while (true);

        // Media3 error codes are separate from the HTTP status kept in retryCount, and the
        // branches below test both.
        int code = error.errorCode;
        switch (this.state.mode) {
            default: {
                if (this.state.isPlayerActive()) {
                    ((PlayerActivity) this.state.target).lastError = code;
                    PlayerActivity activity = (PlayerActivity) this.state.target;
                    // Only when the activity is debuggable is the code saved to preferences.
                    if (activity.debuggable) {
                        activity.getSharedPreferences("example_playback_diagnostics", 0)
                            .edit().putInt("last_error", code).apply();
                    }
                    PlayerActivity activity2 = (PlayerActivity) this.state.target;
                    // The status is read back through the activity's own player, and is 0 when the
                    // activity has none.
                    int retryCount = activity2.player != null ? activity2.player.retryCount : 0;
                    PlayerActivity activity3 = (PlayerActivity) this.state.target;
                    // The checks run in order. First, a live stream that has not switched format
                    // yet, with a 404 or 415 status or code 3001 or 3003, switches format once and
                    // reconnects. Next, a 401 or 403 status shows the stream error. Then any code
                    // other than 1002 and outside 2000–2999 retries playback. Everything left,
                    // meaning 1002 or 2000–2999, reconnects. For example, code 2001 with a status
                    // of 500 reconnects, while code 4001 retries.
                    if (activity3.isLiveStream() && activity3.previousSource == null
                            && (retryCount == 404 || retryCount == 415 || code == 3001 || code == 3003)) {
                        String fmt = activity3.sourceItem.extension;
                        // "m3u8" in any case switches to "ts", and any other extension, including
                        // null, switches to "m3u8". Once previousSource is set, the first branch
                        // is no longer taken.
                        activity3.previousSource = "m3u8".equalsIgnoreCase(fmt) ? "ts" : "m3u8";
                        PlayerActivity.scheduleReconnect(activity3);
                    } else if (retryCount == 401 || retryCount == 403) {
                        ((PlayerActivity) this.state.target).showStreamError();
                    } else if (code != 1002 && (code < 2000 || code >= 3000)) {
                        ((PlayerActivity) this.state.target).retryPlayback(true);
                    } else {
                        PlayerActivity.scheduleReconnect((PlayerActivity) this.state.target);
                    }
                }
                break;
            }
            case 0: {
                if (this.state.isPreviewActive()) {
                    ((LivePreview) this.state.target).showPreviewUnavailable();
                }
                break;
            }
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        PlaybackController.logStats(this.player, "Video rendered");
        switch (this.state.mode) {
            default: {
                if (this.state.isPlayerActive()) {
                    // The time is measured from playbackStartTime.
                    if (Log.isLoggable("KestrelPlayback", Log.DEBUG)) {
                        StringBuilder sb = new StringBuilder("First frame preparation_ms=");
                        // Uses elapsedRealtime on both sides, so the figure is in milliseconds and
                        // is not affected by wall-clock changes.
                        sb.append(SystemClock.elapsedRealtime() - ((PlayerActivity) this.state.target).playbackStartTime);
                        Log.d("KestrelPlayback", sb.toString());
                    }
                    ((PlayerActivity) this.state.target).previewDirty = true;
                    ((PlayerActivity) this.state.target).lastInteraction = SystemClock.elapsedRealtime();
                    ((PlayerActivity) this.state.target).loadingSpinner.setVisibility(8);
                    ((PlayerActivity) this.state.target).applyVideoSize();
                }
                break;
            }
            case 0: {
                if (this.state.isPreviewActive()) {
                    LivePreview preview = (LivePreview) this.state.target;
                    // The value "playing" is what onPlaybackStateChanged checks before it hides
                    // the placeholder when buffering ends.
                    preview.previewState = "playing";
                    preview.heroPlayback(true);
                    preview.placeholder.setVisibility(8);
                    preview.updatePreviewSize();
                }
                break;
            }
        }
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // Only reason 1 (a seek) is acted on, and only by the full player.
        if (reason == 1) {
            switch (this.state.mode) {
                default: {
                    if (this.state.isPlayerActive()) {
                        ((PlayerActivity) this.state.target).seekPending = true;
                    }
                    break;
                }
                case 0: {
                    break;
                }
            }
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        // State 2 is Player.STATE_BUFFERING. The checks further down use 3, which is ready, and 4,
        // which is ended.
        boolean buffering = playbackState == 2;
        switch (this.state.mode) {
            default: {
                if (this.state.isPlayerActive()) {
                    ((PlayerActivity) this.state.target).bufferingShown = buffering;
                    ((PlayerActivity) this.state.target).setBufferingState(buffering);
                    ((PlayerActivity) this.state.target).loadingSpinner.setVisibility(
                            buffering ? View.VISIBLE : View.GONE);
                    if (buffering) {
                        ((PlayerActivity) this.state.target).loadingSpinner.invalidate();
                    }
                }
                break;
            }
            case 0: {
                if (this.state.isPreviewActive()) {
                    LivePreview preview = (LivePreview) this.state.target;
                    if (buffering) {
                        Translation.setText(preview.placeholder, "Loading preview…");
                        preview.placeholder.setVisibility(0);
                    } else if (preview.previewState.equals("playing")) {
                        preview.placeholder.setVisibility(8);
                    }
                }
                break;
            }
        }
        // The prepared flag means this block runs only for the controller's first ready state.
        // Becoming ready again after later buffering skips it.
        if (playbackState == 3) {
            PlaybackController playerInstance = this.player;
            if (!playerInstance.prepared) {
                playerInstance.prepared = true;
                PlaybackController.logStats(playerInstance, "Playback ready");
                switch (this.state.mode) {
                    default: {
                        if (this.state.isPlayerActive()) {
                            ((PlayerActivity) this.state.target).playerReady = true;
                            ((PlayerActivity) this.state.target).lastInteraction = SystemClock.elapsedRealtime();
                            ((PlayerActivity) this.state.target).resumeTarget = -1L;
                            ((PlayerActivity) this.state.target).statusText.setVisibility(8);
                            // Playback starts only if it was requested and audio focus is granted.
                            // Otherwise playWhenReady is cleared so the controls show a paused
                            // state.
                            if (((PlayerActivity) this.state.target).playWhenReady && ((PlayerActivity) this.state.target).requestAudioFocus()) {
                                ((PlayerActivity) this.state.target).player.play();
                            } else {
                                ((PlayerActivity) this.state.target).playWhenReady = false;
                            }
                            ((PlayerActivity) this.state.target).updatePlayState(((PlayerActivity) this.state.target).playWhenReady);
                            ((PlayerActivity) this.state.target).applyVideoSize();
                            // Controls that were already visible are shown again so they reflect
                            // the new state.
                            if (((PlayerActivity) this.state.target).controlsVisible) {
                                ((PlayerActivity) this.state.target).showControls();
                            }
                        }
                        break;
                    }
                    case 0: {
                        if (this.state.isPreviewActive()) {
                            ((LivePreview) this.state.target).player.play();
                        }
                        break;
                    }
                }
            }
        }
        if (playbackState == 4) {
            switch (this.state.mode) {
                default: {
                    // End-of-stream is ignored while a seek is in flight or seekState is paused or
                    // seeking.
                    if (this.state.isPlayerActive() && !((PlayerActivity) this.state.target).seekInFlight && !(((PlayerActivity) this.state.target).seekState.paused || ((PlayerActivity) this.state.target).seekState.seeking)) {
                        // A live stream reconnects and returns before any of the completion
                        // handling.
                        if (((PlayerActivity) this.state.target).isLiveStream()) {
                            PlayerActivity.scheduleReconnect((PlayerActivity) this.state.target);
                            return;
                        }

                        ((PlayerActivity) this.state.target).stalled = true;
                        ((PlayerActivity) this.state.target).playWhenReady = false;
                        ((PlayerActivity) this.state.target).updatePlayState(false);
                        ((PlayerActivity) this.state.target).seekBar.setProgress(10000);
                        // Position and duration both show the full duration, matching the seek bar
                        // set to its 10000 maximum.
                        Translation.setText(((PlayerActivity) this.state.target).positionText, PlayerActivity.formatTime(((PlayerActivity) this.state.target).getDuration()));
                        Translation.setText(((PlayerActivity) this.state.target).durationText, PlayerActivity.formatTime(((PlayerActivity) this.state.target).getDuration()));
                        ((PlayerActivity) this.state.target).loadingSpinner.setVisibility(8);
                        // Progress is saved with the position equal to the duration, recording the
                        // item as fully watched.
                        LibraryUtils.saveWatchProgress(((PlayerActivity) this.state.target).historyStore, ((PlayerActivity) this.state.target).currentItem, ((PlayerActivity) this.state.target).getDuration(), ((PlayerActivity) this.state.target).getDuration(), ((PlayerActivity) this.state.target).historyProfile);
                        // The autoplay setting defaults to true. If the next episode starts, the
                        // method returns before showing the completion message. playNextEpisode is
                        // not called at all when autoplay is off.
                        if (((PlayerActivity) this.state.target).getSharedPreferences("nabawy_settings", 0).getBoolean("autoplay", true) && PlayerActivity.playNextEpisode((PlayerActivity) this.state.target, false)) {
                            return;
                        }

                        ((PlayerActivity) this.state.target).showControls();
                        Translation.setText(((PlayerActivity) this.state.target).statusText, "Playback complete");
                        ((PlayerActivity) this.state.target).statusText.setVisibility(0);
                    }
                    break;
                }
                case 0: {
                    if (this.state.isPreviewActive()) {
                        ((LivePreview) this.state.target).showPreviewUnavailable();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void onCues(CueGroup cues) {
        // Subtitle cues are passed straight to SubtitleOverlay along with the shared state.
        SubtitleOverlay.update(this.state, cues);
    }
}
