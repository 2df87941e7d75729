package app.ui;

import android.media.MediaPlayer;

/**
 * Mode 0 starts the inline trailer of a TrailerPlayerView once its VideoView is prepared, unless
 * the view was closed meanwhile (prepared is set when it is torn down).
 */
public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int mode;
    public final Object target;

    public VideoPreparedListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        switch (mode) {
            default: {
                TrailerPlayerView view = (TrailerPlayerView) target;
                if (!view.prepared) {
                    view.playing = true;
                    view.trailerView.start();
                }
            }
        }
    }
}
