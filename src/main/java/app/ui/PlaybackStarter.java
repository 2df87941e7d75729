package app.ui;

import android.os.SystemClock;

import tv.dorsavik.iptv.PlayerActivity;

/**
 * The start of one playback, posted by PlayerActivity.startPlayback with the start token it read
 * after releasing the old player. It builds the player on the screen's surface and prepares the
 * stream; the event listener plays once the stream is ready and audio focus is held.
 */
public final class PlaybackStarter implements Runnable {
    public final PlayerActivity activity;
    public final int token;
    public final long startMs;

    public PlaybackStarter(PlayerActivity activity, int token, long startMs) {
        this.activity = activity;
        this.token = token;
        this.startMs = startMs;
    }

    @Override
    public void run() {
        PlayerActivity a = activity;
        // A newer start or a release moved the token on, or the screen is going away or stopped.
        if (token != a.pendingSeekTarget || a.isFinishing() || a.isDestroyed() || !a.started) return;
        // No surface yet: surfaceCreated starts playback again once there is one.
        if (!a.surfaceView.getHolder().getSurface().isValid()) return;
        MediaItem item = a.sourceItem;
        String url;
        if ("local".equals(item.type)) {
            url = item.itemId;
        } else {
            // A live stream that failed in one format retries in the other (previousSource).
            String ext = a.isLiveStream() && a.previousSource != null ? a.previousSource : item.extension;
            Account account = Account.current(a);
            url = account == null ? "" : account.streamUrl(item.type, item.itemId, ext);
        }
        url = CatchupGuide.replayUrl(a, item, url);
        if (url == null || url.isEmpty()) {
            a.showStreamError();
            return;
        }
        a.player = new PlaybackController(a, new PlaybackState(a, token, 1), a.isLiveStream());
        a.player.setVideoSurfaceHolder(a.surfaceView.getHolder());
        try {
            a.player.load(startMs, url, false);
        } catch (IllegalArgumentException refused) {
            a.showStreamError();
            return;
        }
        a.player.restartPlayback();
        a.playbackStartTime = SystemClock.elapsedRealtime();
        a.playerIdle = false;
        a.updateMediaSession(false);
    }
}
