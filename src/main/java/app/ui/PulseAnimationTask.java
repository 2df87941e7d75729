/*
 * A posted task for an AnimatedOverlayView, with two behaviors chosen by kind. Kind 0 clears the
 * overlay's scheduled flag. It then either stops the animation, if the overlay should no longer
 * animate, or starts one 1400 ms linear animation cycle on the first child of its content. Any
 * other kind runs an update check, but only while the overlay is attached to a window and its
 * activity is alive.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class PulseAnimationTask implements Runnable {
    public final int kind;
    public final AnimatedOverlayView host;

    public PulseAnimationTask(AnimatedOverlayView host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        AnimatedOverlayView overlay = this.host;
        switch (this.kind) {
            case 0: {
                // The flag is cleared first so another run can be scheduled while this one is
                // handled.
                overlay.scheduled = false;
                if (!overlay.shouldAnimate()) {
                    overlay.stopAnimation();
                } else {
                    View child = overlay.content.getChildAt(0);
                    // The pivot sits at the horizontal center and a quarter of the way down, so a
                    // 200x80 child pivots around (100, 20).
                    child.setPivotX(child.getWidth() * 0.5F);
                    child.setPivotY(child.getHeight() * 0.25F);
                    // The animator is stored on the overlay. WobbleUpdateListener applies each
                    // frame to the child, and BadgeAnimatorListener receives the animator's
                    // lifecycle events.
                    overlay.idleAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
                    overlay.idleAnimator.setDuration(1400L);
                    overlay.idleAnimator.setInterpolator(new LinearInterpolator());
                    overlay.idleAnimator.addUpdateListener(new WobbleUpdateListener(overlay, child));
                    overlay.idleAnimator.addListener(new BadgeAnimatorListener(overlay));
                    overlay.idleAnimator.start();
                }
                break;
            }
            default: {
                BaseActivity activity = overlay.host;
                if (overlay.isAttachedToWindow() && UiHelper.isActivityAlive(activity)) {
                    UpdateChecker.checkForUpdates(activity, false);
                }
                break;
            }
        }
    }
}
