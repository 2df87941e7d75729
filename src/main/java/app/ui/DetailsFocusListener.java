/*
 * Restyles a details-screen option whenever its focus changes. It swaps the frame background, the
 * accent icon color, and the label's color and typeface. When focus is gained, it also tells the
 * activity which container and target name now have focus.
 */
package app.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.dorsavik.iptv.DetailsActivity;

public final class DetailsFocusListener implements View.OnFocusChangeListener {
    public final DetailsActivity activity;
    public final FrameLayout frame;
    public final IconView accentTarget;
    public final TextView label;
    public final LinearLayout container;
    public final String targetName;

    public DetailsFocusListener(DetailsActivity activity, FrameLayout frame, IconView accentTarget, TextView label, LinearLayout container, String targetName) {
        this.activity = activity;
        this.frame = frame;
        this.accentTarget = accentTarget;
        this.label = label;
        this.container = container;
        this.targetName = targetName;
    }

    @Override
    public final void onFocusChange(View focusedView, boolean hasFocus) {
        DetailsActivity activity = this.activity;
        FrameLayout frame = this.frame;
        if (!hasFocus) {
            // Unfocused frames get a rounded background. Focused frames get a solid background
            // with a 24 radius, built by UiHelper.
            frame.setBackground(new RoundedBackground(frame, 24.0F, false));
        } else {
            frame.setBackground(UiHelper.createSolidBackground(activity, 24, -1));
        }

        this.accentTarget.setColor(hasFocus ? -15390407 : -1);
        this.label.setTextColor(!hasFocus ? -3877407 : -1);
        // Focused labels use sans-serif bold. Unfocused labels use sans-serif-medium at normal
        // weight.
        this.label.setTypeface(Typeface.create(hasFocus ? "sans-serif" : "sans-serif-medium", hasFocus ? Typeface.BOLD : 0));
        // announceFocus runs only on focus gain, never on loss.
        if (hasFocus) {
            activity.announceFocus(this.container, this.targetName);
        }
    }
}
