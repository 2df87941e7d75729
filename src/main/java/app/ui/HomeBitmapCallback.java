/*
 * Receives hero artwork for HomeActivity and applies it only while its key still equals
 * activity.heroKey. Mode 0 handles landscape artwork: it always replaces the hero bitmap and sets
 * heroLandscape. Any other mode applies only while no landscape image has been accepted. So a
 * landscape image wins whichever one arrives first. The screen backdrop is updated only while the
 * activity is alive.
 */
package app.ui;

import android.graphics.Bitmap;

import tv.dorsavik.iptv.HomeActivity;

public final class HomeBitmapCallback implements BitmapCallback {
    public final HomeActivity activity;
    public final String key;
    public final int mode;

    public HomeBitmapCallback(HomeActivity activity, String key, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {
        switch (mode) {
            case 0:
                // A key mismatch means the hero changed after this load started, so the result is
                // discarded.
                if (key.equals(activity.heroKey)) {
                    activity.heroBitmap = bitmap;
                    activity.heroLandscape = true;

                    if (UiHelper.isActivityAlive(activity)) {
                        DisplayUtil.setBackgroundBitmap(bitmap, false);
                    }
                }
                return;

            default:
                if (key.equals(activity.heroKey)) {
                    // Once heroLandscape is true, later non-landscape results for the same key are
                    // ignored.
                    if (!activity.heroLandscape) {
                        activity.heroBitmap = bitmap;

                        if (UiHelper.isActivityAlive(activity)) {
                            DisplayUtil.setBackgroundBitmap(bitmap, false);
                        }
                    }
                }
        }
    }
}
