package app.ui;

import tv.dorsavik.iptv.PlayerActivity;

/**
 * The event sink PlaybackController hands to PlayerEventListener: where the player's events go
 * (target), which playback they belong to (token), and the kind of owner (mode 0: the live
 * preview, a LivePreview; any other mode: the full-screen player, a PlayerActivity). A newer
 * playback moves the owner's token on, so events of a replaced player are dropped.
 */
public final class PlaybackState {
    public final Object target;
    public final int token;
    public final int mode;

    public PlaybackState(Object target, int token, int mode) {
        this.target = target;
        this.token = token;
        this.mode = mode;
    }

    /** The player screen is alive and still on this playback (its pendingSeekTarget token). */
    public boolean isPlayerActive() {
        if (!(target instanceof PlayerActivity)) return false;
        PlayerActivity activity = (PlayerActivity) target;
        return !activity.isFinishing() && !activity.isDestroyed()
                && activity.pendingSeekTarget == token && activity.player != null;
    }

    /** The live preview is active and still on this playback (its generation). */
    public boolean isPreviewActive() {
        if (!(target instanceof LivePreview)) return false;
        LivePreview preview = (LivePreview) target;
        return preview.active && preview.generation == token && preview.player != null;
    }
}
