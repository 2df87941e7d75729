/*
 * A focus-and-visibility-gated idle animation for a small overlay view that sits beside a content
 * frame and registers that frame with UpdateBadge while attached. Attach posts initialRunnable
 * after 2.5 s. Visibility and focus callbacks re-evaluate shouldAnimate through scheduleAnimation,
 * which either posts startRunnable after 1.6 s or tears everything down. stopAnimation resets the
 * rotation of content's first child and this view's own scale, so the animated properties end at
 * their rest values.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

public final class AnimatedOverlayView extends View {
    public final BaseActivity host;
    public final FrameLayout content;
    /**
     * scheduled is true only while startRunnable is posted and not yet removed; it stops
     * scheduleAnimation from posting a second copy.
     */
    public boolean active, scheduled;
    public ValueAnimator idleAnimator;
    public final PulseAnimationTask startRunnable = new PulseAnimationTask(this, 0);
    public final PulseAnimationTask initialRunnable = new PulseAnimationTask(this, 1);
    public AnimatedOverlayView(BaseActivity activity, FrameLayout content) {
        super(activity);
        host = activity;
        this.content = content;
        setBackground(UiHelper.createSolidBackground(activity, 4, LibraryUtils.isTelevision(activity) ? 0xFFFF6505 : 0xFFFFFFFF));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Every condition must hold. The content frame must not hold focus. Below API 26 the system
     * animator duration scale setting stands in for areAnimatorsEnabled, defaulting to 1 when
     * unset.
     */
    public final boolean shouldAnimate() { return content != null && active && isAttachedToWindow() && isShown() && getWindowVisibility() == View.VISIBLE && hasWindowFocus() && !content.hasFocus() && UiHelper.isActivityAlive(host) && (Build.VERSION.SDK_INT >= 26 ? ValueAnimator.areAnimatorsEnabled() : Settings.Global.getFloat(host.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f); }

    public final void stopAnimation() { removeCallbacks(startRunnable);
        scheduled = false;
        // The field is cleared and the listeners removed before cancel, so the cancel does not
        // notify them.
        if (idleAnimator != null) { ValueAnimator animator = idleAnimator; idleAnimator = null; animator.removeAllListeners(); animator.removeAllUpdateListeners(); animator.cancel(); }
        if (content != null && content.getChildCount() > 0) content.getChildAt(0).setRotation(0);
        setScaleX(1); setScaleY(1); }

    public final void scheduleAnimation() { if (!shouldAnimate()) stopAnimation(); else if (idleAnimator == null && !scheduled) { scheduled = true; postDelayed(startRunnable, 1600); } }

    /**
     * The content frame is added to the shared badge registry here and removed again on detach,
     * which also cancels the pending initial runnable.
     */
    @Override public final void onAttachedToWindow() { super.onAttachedToWindow(); UpdateBadge.badgeViews.add(content); UpdateBadge.refresh(content); postDelayed(initialRunnable, 2500); }
    @Override public final void onDetachedFromWindow() { stopAnimation(); removeCallbacks(initialRunnable); UpdateBadge.badgeViews.remove(content); super.onDetachedFromWindow(); }
    @Override public final void onVisibilityAggregated(boolean isVisible) { super.onVisibilityAggregated(isVisible); if (content != null) scheduleAnimation(); }
    @Override public final void onWindowFocusChanged(boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); scheduleAnimation(); }
    @Override public final void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (content != null) scheduleAnimation(); }
}
