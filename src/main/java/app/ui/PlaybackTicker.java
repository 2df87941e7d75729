/*
 * Drives the player's periodic tick: each run reads the player state of a PlayerActivity and
 * reposts itself on that activity's handler, so the loop continues until the handler drops it.
 * While playback is ready, it tracks whether the position moved since the last tick. From that it
 * resets retry counters, settles finished seeks, hides buffering UI, records the first frame and
 * decides on reconnects, retries or a quality switch. It also refreshes the seek bar and time
 * labels and saves watch progress every few seconds. While the player exists but is not ready, it
 * only watches for a stuck start and schedules a reconnect.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;

import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.Translation;

/**
 * Runs on kind: 0 is the player tick, which expects a PlayerActivity target and reposts itself
 * every 300 ms. (Other kinds, a library PendingAction call, are left out.)
 */
public final class PlaybackTicker implements Runnable {
    /**
     * Selects the behaviour in run; only kind 0 does anything there.
     */
    public final int kind;
    /**
     * For kind 0 this must be a PlayerActivity; it is cast on every access.
     */
    public final Object target;

    public PlaybackTicker(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // One timestamp is taken per tick and reused, so every threshold in this pass compares
            // against the same moment.
            case 0: {
                long elapsedRealtime = android.os.SystemClock.elapsedRealtime();
                // No checks run while the player is not started, shows an error, is stalled or is
                // reconnecting, but the tick still reposts below.
                if (((PlayerActivity) this.target).started && !((PlayerActivity) this.target).errorShown && !((PlayerActivity) this.target).stalled && !((PlayerActivity) this.target).reconnecting) {
                    if (((PlayerActivity) this.target).playerReady) {
                        long position = ((PlayerActivity) this.target).getPlayerPosition();
                        long duration = ((PlayerActivity) this.target).getDuration();
                        // The position moved since the last tick, so playback is advancing
                        boolean z = ((PlayerActivity) this.target).resumeTarget >= 0 && Math.abs(position - ((PlayerActivity) this.target).resumeTarget) > 100;
                        // A moving position counts as interaction, which pushes back the stall
                        // checks further down.
                        if (z) {
                            PlayerActivity tick = (PlayerActivity) this.target;
                            tick.lastInteraction = elapsedRealtime;
                            // retryDeadline marks when continuous progress began. Example:
                            // progress starts at 10000 ms, so at 40000 ms the counters reset; the
                            // seek and stall paths further down are handled separately.
                            if (tick.retryDeadline == 0) {
                                tick.retryDeadline = elapsedRealtime;
                            }
                            if (elapsedRealtime - tick.retryDeadline >= 30000) {
                                tick.reconnectAttempts = 0;
                                tick.retryCount = 0;
                            }
                        } else {
                            PlayerActivity tick = (PlayerActivity) this.target;
                            // A motionless tick while buffering is shown clears the marker, so the
                            // 30 s of progress must start over.
                            if (tick.bufferingShown) {
                                tick.retryDeadline = 0;
                            }
                        }
                        ((PlayerActivity) this.target).resumeTarget = position;
                        if (((PlayerActivity) this.target).seekInFlight) {
                            // The seek counts as landed when the position is within 2.5 s of the
                            // seek target. With seekPending set, it also counts once the position
                            // has moved more than 2.5 s from where the seek began. Example: target
                            // 60000, position 58600 gives a difference of 1400, so the seek has
                            // landed.
                            boolean seekMarker = Math.abs(position - ((PlayerActivity) this.target).seekTarget) < 2500 || (((PlayerActivity) this.target).seekPending && Math.abs(position - ((PlayerActivity) this.target).seekBase) > 2500);
                            // At least 350 ms must pass since the seek started, and playback must
                            // be moving unless seekState.flag is false.
                            if ((elapsedRealtime - ((PlayerActivity) this.target).seekStartedAt) > 350 && seekMarker && (z || !((PlayerActivity) this.target).seekState.flag)) {
                                PlayerActivity activity = (PlayerActivity) this.target;
                                PlayerAction seekTask = activity.hideSeekTask;
                                Handler handler = activity.handler;
                                activity.seekInFlight = false;
                                PlaybackPosition seekState = activity.seekState;
                                // Scrubbing stays set if the seek state still has work queued.
                                activity.scrubbing = seekState.isBusy();
                                activity.setBufferingState(false);
                                activity.bufferingShown = false;
                                activity.statusText.setVisibility(android.view.View.GONE);
                                activity.loadingSpinner.setVisibility(android.view.View.GONE);
                                activity.lastInteraction = SystemClock.elapsedRealtime();
                                if (seekState.paused) {
                                    // Commit the queued seek no sooner than 450 ms after the last one
                                    handler.removeCallbacks(seekTask);
                                    // Example: the last scrub was 200 ms ago, so the task runs in
                                    // 250 ms; after 450 ms or more the delay is 0.
                                    handler.postDelayed(seekTask, Math.max(0L, 450L - (SystemClock.elapsedRealtime() - activity.lastScrubTime)));
                                } else if (seekState.seeking) {
                                    // The play intent saved in seekState.flag becomes
                                    // playWhenReady before the seek state is cleared, with
                                    // position -1 meaning no pending seek.
                                    boolean resume = activity.playWhenReady = seekState.flag;
                                    seekState.paused = false;
                                    seekState.seeking = false;
                                    seekState.position = -1L;
                                    activity.scrubbing = false;
                                    if (resume) {
                                        PlaybackController player = activity.player;
                                        if (player != null) {
                                            player.play();
                                        }
                                    }
                                    activity.updatePlayState(activity.playWhenReady);
                                    activity.showControls();
                                    activity.logDiagnostics();
                                }
                            } else if ((elapsedRealtime - ((PlayerActivity) this.target).seekStartedAt) > 60000) {
                                PlayerActivity.scheduleReconnect((PlayerActivity) this.target);
                            }
                        } else if (!((PlayerActivity) this.target).seekState.paused && ((PlayerActivity) this.target).playWhenReady && ((PlayerActivity) this.target).player != null) {
                            PlaybackController player = ((PlayerActivity) this.target).player;
                            long lastInteraction = ((PlayerActivity) this.target).lastInteraction;
                            long lastUpdateMs = player.lastUpdateMs;
                            if (elapsedRealtime - lastInteraction >= 60000 && (elapsedRealtime - lastUpdateMs >= 15000 || elapsedRealtime - lastInteraction >= 120000)) {
                                PlayerActivity.scheduleReconnect((PlayerActivity) this.target);
                            }
                        }
                        // Buffering UI is hidden as soon as the position moves, except while the
                        // user is scrubbing.
                        if (((PlayerActivity) this.target).bufferingShown && !((PlayerActivity) this.target).scrubbing && z) {
                            ((PlayerActivity) this.target).setBufferingState(false);
                            ((PlayerActivity) this.target).bufferingShown = false;
                            ((PlayerActivity) this.target).statusText.setVisibility(android.view.View.GONE);
                            ((PlayerActivity) this.target).loadingSpinner.setVisibility(android.view.View.GONE);
                        }
                        // previewDirty flips once, on the first tick with progress and a known
                        // video width; debuggable builds also store the wall-clock time and the
                        // latency since playbackStartTime.
                        if (!((PlayerActivity) this.target).previewDirty && z && ((PlayerActivity) this.target).getVideoInfo("getVideoWidth") > 0) {
                            ((PlayerActivity) this.target).previewDirty = true;
                            ((PlayerActivity) this.target).loadingSpinner.setVisibility(android.view.View.GONE);
                            if (((PlayerActivity) this.target).debuggable) {
                                ((PlayerActivity) this.target).getSharedPreferences("example_playback_diagnostics", 0)
                                        .edit()
                                        .putLong("first_frame", System.currentTimeMillis())
                                        .putLong("first_frame_latency", elapsedRealtime - ((PlayerActivity) this.target).playbackStartTime)
                                        .apply();
                            }
                        }
                        // If playback should be running with a known video size, and no moving
                        // frame was seen 60 s after start, playback is retried.
                        if (!((PlayerActivity) this.target).previewDirty && ((PlayerActivity) this.target).playWhenReady && !((PlayerActivity) this.target).bufferingShown && ((PlayerActivity) this.target).getVideoInfo("getVideoWidth") > 0 && elapsedRealtime - ((PlayerActivity) this.target).playbackStartTime > 60000) {
                            ((PlayerActivity) this.target).retryPlayback(true);
                        }
                        // The switch needs all of: first frame seen, no earlier switch, no seek
                        // activity, video width of at least 3000, player present, quality mode
                        // auto, three or more buffer events, and over 6 s of total buffering
                        // including any ongoing stall. Example: 4500 ms recorded plus a stall
                        // running for 2000 ms gives 6500.
                        if (((PlayerActivity) this.target).previewDirty && !((PlayerActivity) this.target).qualitySwitched && !((PlayerActivity) this.target).seekState.isBusy() && !((PlayerActivity) this.target).seekInFlight && ((PlayerActivity) this.target).getVideoInfo("getVideoWidth") >= 3000 && (((PlayerActivity) this.target).player != null && ((PlayerActivity) this.target).getQualityMode().equals("auto")) && (((PlayerActivity) this.target).bufferEvents >= 3 && ((PlayerActivity) this.target).bufferTotalMs + (((PlayerActivity) this.target).bufferStartedAt > 0 ? elapsedRealtime - ((PlayerActivity) this.target).bufferStartedAt : 0) > 6000)) {
                            ((PlayerActivity) this.target).switchToHd(true);
                        }
                        if (!((PlayerActivity) this.target).menuOpen && ((PlayerActivity) this.target).controlsVisible) {
                            // During a seek the bar shows the seek's target position, so it does
                            // not jump back while scrubbing.
                            long progressPosition = ((PlayerActivity) this.target).seekState.isBusy() ? ((PlayerActivity) this.target).seekState.position : position;
                            // The bar runs from 0 to 10000; example: 30000 of 120000 ms gives
                            // 2500. A zero duration skips the update.
                            if (duration > 0) {
                                ((PlayerActivity) this.target).seekBar.setProgress((int) (progressPosition * 10000 / duration));
                            }
                            // Live items get no position or duration text.
                            if (!((PlayerActivity) this.target).currentItem.type.equals("live")) {
                                String text = PlayerActivity.formatTime(progressPosition);
                                String text2 = PlayerActivity.formatTime(duration);
                                // Text is only set when it changed, avoiding a relayout on every
                                // 300 ms tick.
                                if (!text.contentEquals(((PlayerActivity) this.target).positionText.getText())) {
                                    Translation.setText(((PlayerActivity) this.target).positionText, text);
                                }
                                if (!text2.contentEquals(((PlayerActivity) this.target).durationText.getText())) {
                                    Translation.setText(((PlayerActivity) this.target).durationText, text2);
                                }
                            }
                        }
                        // Every 2 s in debuggable builds and 5 s otherwise, progress is saved
                        // unless scrubbing or at position 0; the timer is reset and diagnostics
                        // are logged either way.
                        if (elapsedRealtime - ((PlayerActivity) this.target).loadStartTime > (((PlayerActivity) this.target).debuggable ? 2000 : 5000)) {
                            if (!((PlayerActivity) this.target).scrubbing && position > 0) {
                                LibraryUtils.saveWatchProgress(((PlayerActivity) this.target).historyStore, ((PlayerActivity) this.target).currentItem, position, duration, ((PlayerActivity) this.target).historyProfile);
                            }
                            ((PlayerActivity) this.target).loadStartTime = elapsedRealtime;
                            ((PlayerActivity) this.target).logDiagnostics();
                        }
                    } else if (((PlayerActivity) this.target).player != null) {
                        PlaybackController player = ((PlayerActivity) this.target).player;
                        long startTime = ((PlayerActivity) this.target).playbackStartTime;
                        long lastUpdateMs = player.lastUpdateMs;
                        // Same thresholds as the playing-stall check, but measured from
                        // playbackStartTime, because a player that never became ready has no
                        // progress time.
                        if (elapsedRealtime - startTime >= 60000 && (elapsedRealtime - lastUpdateMs >= 15000 || elapsedRealtime - startTime >= 120000)) {
                            PlayerActivity.scheduleReconnect((PlayerActivity) this.target);
                        }
                    }
                }
                ((PlayerActivity) this.target).handler.postDelayed(this, 300);
                return;
            }
        }
    }
}
