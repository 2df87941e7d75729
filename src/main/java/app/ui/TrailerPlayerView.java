/*
 * Shows a trailer box: a black frame holding a loading spinner, a hidden message line and a scrim
 * drawn on top. The constructor fades the whole view in over 220ms and posts a task carrying the
 * source, which runs later on the UI thread. The prepared, playing and trailerView fields are
 * mutable state kept on the view. showUnavailable replaces the spinner and any video with an error
 * message unless the trailer is already prepared.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import app.details.DispatchTask;
import tv.dorsavik.iptv.Translation;

public final class TrailerPlayerView extends FrameLayout {
    public final Activity activity;
    public final YoutubeTrailer source;
    public final DetailsActionRunnable trailerInfo;
    public final FrameLayout trailerContainer;
    public final TextView messageView;
    public final FadeView spinner;
    public boolean prepared;
    public boolean playing;
    public VideoView trailerView;

    public TrailerPlayerView(Activity activity, YoutubeTrailer source, DetailsActionRunnable trailerInfo) {
        super(activity);
        this.activity = activity;
        this.source = source;
        this.trailerInfo = trailerInfo;
        setClipChildren(false);
        setClipToPadding(false);

        trailerContainer = new FrameLayout(activity);
        trailerContainer.setBackgroundColor(Color.BLACK);
        // The height is 9/16 of 64% of the screen width. On a 1920px-wide screen, 1228.8 rounds to
        // 1229, and 1229 * 9 / 16 gives 691px with integer division.
        int height = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.64f) * 9 / 16;
        addView(trailerContainer, new LayoutParams(-1, height));
        trailerContainer.setContentDescription("Trailer loading");
        spinner = new FadeView(activity, 2);
        trailerContainer.addView(spinner, new LayoutParams(DisplayUtil.dpToPx(activity, 54), DisplayUtil.dpToPx(activity, 28), Gravity.CENTER));
        messageView = UiHelper.createTextView(activity, "", 13, 0xFFCADDE8);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(DisplayUtil.dpToPx(activity, 20), 0, DisplayUtil.dpToPx(activity, 20), 0);
        messageView.setVisibility(GONE);
        trailerContainer.addView(messageView, new LayoutParams(-1, -1));

        // Added last, so it draws above the spinner and the message; it is kept out of
        // accessibility so screen readers skip it.
        View scrim = new FadeView(activity, 0);
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        trailerContainer.addView(scrim, new LayoutParams(-1, -1));
        setAlpha(0f);
        animate().alpha(1f).setDuration(220).start();
        post(new DispatchTask(this, source, 6));
    }

    public final void showUnavailable() {
        // Once the trailer is prepared, a later call leaves the running video and the current
        // state untouched.
        if (prepared) return;
        playing = false;
        spinner.setVisibility(GONE);
        FrameLayout host = trailerContainer;
        // The video is stopped and detached before the message shows, and the field is cleared so
        // later calls see no video view.
        if (trailerView != null) {
            trailerView.stopPlayback();
            host.removeView(trailerView);
            trailerView = null;
        }
        Translation.setText(messageView, "This trailer is unavailable right now");
        messageView.setVisibility(VISIBLE);
        // The description changes from "Trailer loading" so screen readers report the new state.
        host.setContentDescription("Trailer unavailable");
    }
}
