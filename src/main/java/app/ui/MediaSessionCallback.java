/*
 * Maps media-session transport commands onto the PlayerActivity it wraps. Skip commands change
 * channel on live streams and act on the on-demand item otherwise.
 */
package app.ui;

import tv.dorsavik.iptv.PlayerActivity;

public final class MediaSessionCallback extends android.media.session.MediaSession.Callback {
    public final tv.dorsavik.iptv.PlayerActivity activity;

    public MediaSessionCallback(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPause() {
        PlayerActivity player = this.activity;
        // Play and pause toggle only when the state differs, so a repeated pause leaves playback
        // paused.
        if (player.playWhenReady) {
            player.togglePlayPause();
        }
    }

    @Override
    public final void onPlay() {
        PlayerActivity player = this.activity;
        if (!player.playWhenReady) {
            player.togglePlayPause();
        }
    }

    @Override
    public final void onSeekTo(long pos) {
        PlayerActivity player = this.activity;
        // Seek requests on an unseekable stream are dropped; otherwise the requested position is
        // clamped between beginSeekScrub and commitSeek.
        if (player.isSeekable()) {
            player.beginSeekScrub();
            PlaybackPosition seekState = player.seekState;
            seekState.position = seekState.clampPosition(pos);
            player.commitSeek();
        }
    }

    @Override
    public final void onSkipToNext() {
        PlayerActivity player = this.activity;
        // On live streams, next moves one channel forward. Otherwise the next episode is played
        // with true as its flag.
        if (player.isLiveStream()) {
            player.switchChannel(1);
            return;
        }
        PlayerActivity.playNextEpisode(player, true);
    }

    @Override
    public final void onSkipToPrevious() {
        PlayerActivity player = this.activity;
        if (player.isLiveStream()) {
            player.switchChannel(-1);
            return;
        }
        // Outside live streams, previous rewinds by 10000 ms (10 seconds) instead of jumping to an
        // earlier item.
        player.seekBy(-10000L);
    }
}
