package app.ui;

import android.media.MediaPlayer;

/**
 * Mode 0: a trailer that fails to play in a TrailerPlayerView shows its unavailable message. The
 * error is reported as handled, so the VideoView shows no dialog of its own.
 */
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final int mode;
    public final Object target;

    public VideoErrorListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        switch (mode) {
            default:
                ((TrailerPlayerView) target).showUnavailable();
                return true;
        }
    }
}
