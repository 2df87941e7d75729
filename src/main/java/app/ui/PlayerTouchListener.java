/*
 * Passes player touches to a gesture detector and ends any speed boost on the PlayerActivity when
 * the finger lifts or the gesture is cancelled.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import tv.dorsavik.iptv.PlayerActivity;

public final class PlayerTouchListener implements View.OnTouchListener {
    public final PlayerActivity activity;
    public final GestureDetector gestureDetector;

    public PlayerTouchListener(PlayerActivity activity, GestureDetector gestureDetector) {
        this.activity = activity;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(View touchView, MotionEvent event) {
        final PlayerActivity activityRef = activity;
        final android.view.GestureDetector detector = gestureDetector;
        boolean consumed = detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            activityRef.cancelSpeedBoost();
        // A down event counts as consumed only if the detector used it, which lets the view's own
        // touch handling see an unused down; every later event of the gesture is reported as
        // consumed.
        return consumed || (event.getActionMasked() != MotionEvent.ACTION_DOWN);
    }
}
