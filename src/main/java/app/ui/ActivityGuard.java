package app.ui;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

// Remembers the activity a request was started from, so a late result can
// be dropped once that activity is gone.
public final class ActivityGuard {
    public final Context appContext;
    public final WeakReference<Activity> activityRef;
    public final boolean hasActivity;
    public final boolean retry;
    public final JsonCallback callback;

    public volatile long lastShown = Long.MIN_VALUE;
    public boolean pending;

    public ActivityGuard(Context context, boolean requireRetry, JsonCallback callback) {
        // The application context is held strongly. The activity is held only weakly, so the guard
        // does not keep a closed activity in memory.
        this.appContext = context.getApplicationContext();
        Activity activity = context instanceof Activity ? (Activity) context : null;
        this.activityRef = new WeakReference<>(activity);
        // This flag separates "never bound" from "bound but collected". A collected activity makes
        // isActive false.
        this.hasActivity = activity != null;
        this.retry = requireRetry;
        this.callback = callback;
    }

    // True when no activity was bound, or the bound one is still alive.
    public boolean isActive() {
        Activity activity = activityRef.get();
        return !hasActivity || (activity != null && !activity.isFinishing() && !activity.isDestroyed());
    }
}
