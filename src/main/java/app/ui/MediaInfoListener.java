/*
 * Handles MediaPlayer info events for a trailer view or a startup intro, chosen by kind. Both
 * branches return false, so the player treats each event as not handled.
 */
package app.ui;

import android.media.MediaPlayer;
import android.view.View;

public final class MediaInfoListener implements MediaPlayer.OnInfoListener {
    
    public final int kind;
    public final Object target;
    
    public MediaInfoListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
            @Override
    public final boolean onInfo(MediaPlayer player, int what, int extra) {
        switch (kind) {
                case 0: {
                    TrailerPlayerView trailerView = (TrailerPlayerView) target;
            View trailerSpinner = trailerView.spinner;
                    // Code 701 shows the spinner, and 702 or 3 hides it. Code 3 also marks the
                    // trailer container as playing for accessibility.
                    if (what == 701) trailerSpinner.setVisibility(View.VISIBLE); else if (what == 702 || what == 3) trailerSpinner.setVisibility(View.GONE);
                    if (what == 3) trailerView.trailerContainer.setContentDescription("Trailer playing");
                    return false;
                }
                default: {
                    StartupIntro intro = (StartupIntro) target;
                    // The first rendered frame triggers no action here.
                    if (!intro.finished && !intro.dismissing && what == 3) {}
                    return false;
                }
            }
        }
    }
