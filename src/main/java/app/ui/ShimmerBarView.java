/*
 * Draws a thin rounded progress bar. While running, a blue segment 28% of the width sweeps across
 * the track every 1900ms; once complete, the bar is filled. The animator exists only while the bar
 * is running and attached, shown, in a visible focused window, with system animations on. Each
 * lifecycle callback calls updateAnimation, which creates or releases the animator as those
 * conditions change. With animations off, the segment is drawn fixed at the centre instead.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class ShimmerBarView extends View {
    /**
     * The flag 1 is Paint.ANTI_ALIAS_FLAG.
     */
    public final Paint paint = new Paint(1);
    public float progress;
    public ValueAnimator pulseAnimator;
    public boolean running;
    public boolean complete;
    public ShimmerBarView(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    public final void updateAnimation() {
        // On API 26 and later, the system's animator switch is read directly. Older versions treat
        // an animator duration scale of 0 as turned off.
        boolean reducedMotion = Build.VERSION.SDK_INT >= 26
                ? !ValueAnimator.areAnimatorsEnabled()
                : Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        boolean animate = running && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE && hasWindowFocus() && !reducedMotion;
        // The null check keeps repeated callbacks from starting a second animator.
        if (animate && pulseAnimator == null) {
            pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
            pulseAnimator.setDuration(1900);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.setInterpolator(new LinearInterpolator());
            pulseAnimator.addUpdateListener(new AnimationUpdater(this));
            pulseAnimator.start();
        } else if (!animate && pulseAnimator != null) {
            pulseAnimator.cancel();
            // Removing the listeners lets the cancelled animator drop its reference to this view.
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator = null;
        }
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override public final void onDetachedFromWindow() {
        // The animator is released directly on detach, before super runs, rather than going
        // through updateAnimation's conditions.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    @Override public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateAnimation();
    }

    @Override public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimation();
    }

    @Override public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        Paint p = paint;
        p.setColor(0x20ffffff);
        // A corner radius equal to the height rounds the bar's ends.
        canvas.drawRoundRect(0, 0, width, height, height, height, p);
        p.setColor(0xff328cff);
        if (complete) {
            canvas.drawRoundRect(0, 0, width, height, height, height, p);
            return;
        }
        // When neither running nor complete, only the empty track shows.
        if (!running) return;
        float segmentWidth = width * .28f;
        // This is the segment's left edge. With width 100, the segment is 28: progress 0 gives -28
        // (off the left), 0.5 gives 36, and 1 gives 100 (off the right). Without an animator it is
        // fixed at (100-28)/2 = 36.
        float center = pulseAnimator == null ? (width - segmentWidth) / 2f : -segmentWidth + (width + segmentWidth) * progress;
        // The edges are clamped to the bar, so the segment is clipped as it enters and leaves.
        canvas.drawRoundRect(Math.max(0, center), 0, Math.min(width, center + segmentWidth), height, height, height, p);
    }
}
