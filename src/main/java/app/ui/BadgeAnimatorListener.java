/*
 * Resets an overlay badge once its idle animation ends and, if the badge still wants animating,
 * queues the next run twelve seconds later.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

public final class BadgeAnimatorListener extends AnimatorListenerAdapter
{
	public final AnimatedOverlayView badge;

	public BadgeAnimatorListener(AnimatedOverlayView animatedOverlayView)
	{
		super();
		this.badge = animatedOverlayView;
	}

	@Override
	public final void onAnimationEnd(Animator animator)
	{
		AnimatedOverlayView animatedOverlayView = this.badge;
		// Clearing the reference marks the badge as no longer running an idle animation.
		animatedOverlayView.idleAnimator = null;
		ViewGroup viewGroup = animatedOverlayView.content;
		if (viewGroup != null && viewGroup.getChildCount() > 0)
		{
			viewGroup.getChildAt(0).setRotation(0.0F);
		}
		animatedOverlayView.setScaleX(1.0f);
		animatedOverlayView.setScaleY(1.0f);
		// Sets scheduled before posting, so the badge can tell that a start is already pending.
		if (animatedOverlayView.shouldAnimate())
		{
			animatedOverlayView.scheduled = true;
			animatedOverlayView.postDelayed(animatedOverlayView.startRunnable, 12000L);
		}
	}
}
