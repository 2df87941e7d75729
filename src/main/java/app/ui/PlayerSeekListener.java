/*
 * Turns seek-bar drags into scrub positions on PlayerActivity's seekState, and schedules the seek
 * preview to hide shortly after the finger lifts.
 */
package app.ui;

import android.os.Handler;
import android.widget.SeekBar;

import tv.dorsavik.iptv.PlayerActivity;

public final class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final PlayerActivity player;

    public PlayerSeekListener(PlayerActivity player) {
        this.player = player;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        PlaybackPosition state = player.seekState;
        // Programmatic progress updates, a player that is not ready, or a non-positive duration
        // are all ignored.
        if (!fromUser || !player.playerReady || player.getDuration() <= 0) return;
        if (!state.paused) {
            player.beginSeekScrub();
        }
        // Progress runs from 0 to 10000; a duration of 600000 at progress 2500 gives 150000 before
        // clamping.
        state.position = state.clampPosition(player.getDuration() * progress / 10_000);
        player.showSeekPreview(false);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
        player.beginSeekScrub();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        Handler handler = player.handler;
        PlayerAction task = player.hideSeekTask;
        // Removing the pending task first leaves a single hide scheduled, 250 ms after the latest
        // release.
        handler.removeCallbacks(task);
        handler.postDelayed(task, 250);
    }
}
