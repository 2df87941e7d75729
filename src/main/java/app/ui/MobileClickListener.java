/*
 * Handles a click on a category's favorite control by toggling the category's favorite state,
 * running a follow-up task, and then announcing the container's content description to
 * accessibility services.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;

import tv.dorsavik.iptv.MobileActivity;

public final class MobileClickListener implements View.OnClickListener {
    public final MobileActivity activity;
    public final MediaItem category;
    public final DispatchTask action;
    public final FrameLayout container;

    public MobileClickListener(MobileActivity activity, MediaItem category, DispatchTask action, FrameLayout container) {
        this.activity = activity;
        this.category = category;
        this.action = action;
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        // The announcement runs after the task, so it reads whatever content description the
        // container has once the task is done.
        LibraryUtils.toggleFavorite(this.activity, this.category);
        this.action.run();
        this.container.announceForAccessibility(this.container.getContentDescription());
    }
}
