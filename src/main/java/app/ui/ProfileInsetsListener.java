/*
 * After each global layout pass, reads the root view's current window insets and passes them to
 * the profile activity's applyInsets so they are applied again.
 */
package app.ui;

import android.view.ViewTreeObserver;

import tv.dorsavik.iptv.ProfileActivity;

public final class ProfileInsetsListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ProfileActivity activity;

    public ProfileInsetsListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        ProfileActivity profileActivity = this.activity;
        profileActivity.applyInsets(profileActivity.root.getRootWindowInsets());
    }
}
