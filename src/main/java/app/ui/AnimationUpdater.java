/*
 * Copies each animated float frame into the shimmer bar's progress field and invalidates the view
 * so it redraws with that value.
 */
package app.ui;

import android.animation.ValueAnimator;

public final class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
        public final ShimmerBarView owner;
        public AnimationUpdater(ShimmerBarView owner) { this.owner = owner; }
        @Override public void onAnimationUpdate(ValueAnimator animation) { owner.progress = (Float) animation.getAnimatedValue(); owner.invalidate(); }
    }
