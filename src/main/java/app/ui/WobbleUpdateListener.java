/*
 * Per-frame update for a wobble driven by the animated fraction f: it stops the animation when the
 * overlay reports it should not animate, otherwise rotating the target and scaling the overlay.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

public final class WobbleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final AnimatedOverlayView overlay;
    public final View target;

    public WobbleUpdateListener(AnimatedOverlayView animatedOverlayView, View view) {
        this.overlay = animatedOverlayView;
        this.target = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        AnimatedOverlayView animatedOverlayView = this.overlay;
        if (!animatedOverlayView.shouldAnimate()) {
            animatedOverlayView.stopAnimation();
            return;
        }
        float f = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        // For f from 0 to 1, the envelope sin(πf) rises from 0 to 1 and back to 0, so motion
        // starts and ends at rest.
        float wave = (float) Math.sin(3.141592653589793d * f);
        double angle = 12.566370614359172d * f;
        // Two rotation cycles (4πf) peak near 4 degrees, damped by 1 - 0.4f; at f = 0.5 the
        // rotation is 0 and the scale is 1.1.
        float angle2 = (1.0f - (f * 0.4f)) * (4.0f * wave * ((float) Math.sin(angle)));
        this.target.setRotation(angle2);
        float f3 = (wave * 0.1f) + 1.0f;
        animatedOverlayView.setScaleX(f3);
        animatedOverlayView.setScaleY(f3);
    }
}
