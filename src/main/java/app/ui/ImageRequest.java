/*
 * Captures everything a bitmap load needs at the moment it is requested: a weak reference to the
 * activity, the callback, a condition, and the cacheable and retained flags. If the context is not
 * an Activity, the reference holds null and hasActivity is false. pendingCount is a snapshot of
 * that activity's count in ArtworkCache.activityCounts, read under ArtworkCache.lock, and it is 0
 * when the activity has no entry.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

public final class ImageRequest {
    public final WeakReference activityRef;
    public final boolean cacheable;
    public final BooleanSupplier condition;
    public final BitmapCallback handler;
    public final boolean hasActivity;
    public final long pendingCount;
    public final boolean retained;

    public ImageRequest(Context context, BitmapCallback callback, BooleanSupplier condition, boolean cacheable, boolean retained) {
        Activity activity = context instanceof Activity ? (Activity) context : null;
        this.activityRef = new WeakReference(activity);
        this.hasActivity = activity != null;
        synchronized (ArtworkCache.lock) {
            this.pendingCount = (Long) ArtworkCache.activityCounts.getOrDefault(activity, 0L);
        }
        this.handler = callback;
        this.condition = condition;
        this.cacheable = cacheable;
        this.retained = retained;
    }
}
