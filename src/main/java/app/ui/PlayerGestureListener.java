/*
 * Turns touch gestures on the player into control actions: a single tap toggles the controls, and
 * a long press near either side starts a speed boost.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import tv.dorsavik.iptv.PlayerActivity;

public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PlayerActivity activity;

    public PlayerGestureListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // GestureDetector delivers taps and long presses only when onDown returns true.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        PlayerActivity a = this.activity;
        if (a.controlsVisible) {
            a.hideControls();
        } else {
            a.showControls();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        PlayerActivity a = this.activity;
        // Only the outer 40% on each side starts the boost, the middle is ignored
        if (event.getX() < a.surfaceView.getWidth() * 0.4f || event.getX() > a.surfaceView.getWidth() * 0.6f) {
            a.beginSpeedBoost();
        }
    }
}
