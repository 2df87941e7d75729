/*
 * Predicate over ActivityGuard entries. It matches guards whose referenced activity is the stored
 * one, and it also matches any guard that is no longer active.
 */
package app.ui;

import android.app.Activity;

import java.util.function.Predicate;

public final class ActivityFilter implements Predicate {
    public final Activity activity;
    public final int mode;

    public ActivityFilter(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean test(Object o) {
        // Mode 0 ignores the guard's retry flag. Any other mode passes a guard whose retry flag is
        // set only when that guard is inactive. The && binds tighter than ||, so the expression
        // reads (!retry && same activity) || !active.
        switch (mode) {
            case 0:
                ActivityGuard guard = (ActivityGuard) o;
                return guard.activityRef.get() == activity || !guard.isActive();

            default:
                guard = (ActivityGuard) o;
                return !guard.retry && guard.activityRef.get() == activity || !guard.isActive();
        }
    }
}
