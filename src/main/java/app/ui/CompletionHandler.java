/*
 * Media-player completion listener: mode 0 runs the trailerInfo runnable of a TrailerPlayerView,
 * and any other mode asks a StartupIntro to dismiss, passing true.
 */
package app.ui;

import android.media.MediaPlayer;

public final class CompletionHandler implements MediaPlayer.OnCompletionListener {
    public final Object target;
    public final int mode;

    public CompletionHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // The target is cast by mode, so a mode that does not match the target's type throws
        // ClassCastException when playback completes.
        switch (this.mode) {
            case 0: {
                ((TrailerPlayerView) this.target).trailerInfo.run();
                return;
            }
            default: {
                ((StartupIntro) this.target).requestDismiss(true);
            }
        }
    }
}
