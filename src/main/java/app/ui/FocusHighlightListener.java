/*
 * Restyles a channel-panel entry on focus change: while focused the frame gets a rounded solid
 * background (radius argument 24), and the icon and title switch between a focused and an
 * unfocused colour value.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import tv.dorsavik.iptv.HomeActivity;

public final class FocusHighlightListener implements View.OnFocusChangeListener {
    public final LiveTvLayout panel;
    public final FrameLayout frame;
    public final HomeActivity activity;
    public final IconView icon;

    public FocusHighlightListener(LiveTvLayout channelPanel2, FrameLayout frameLayout, HomeActivity homeActivity, IconView iconView) {
        this.panel = channelPanel2;
        this.frame = frameLayout;
        this.activity = homeActivity;
        this.icon = iconView;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        LiveTvLayout panel = this.panel;
        // A null background on focus loss removes the highlight entirely rather than drawing an
        // unfocused shape.
        GradientDrawable drawable = z ? UiHelper.createSolidBackground(this.activity, 24, -1) : null;
        frame.setBackground(drawable);
        int color = z ? -15325899 : -2956818;
        icon.setColor(color);
        panel.liveTitle.setTextColor(!z ? -3023896 : -1);
    }
}
