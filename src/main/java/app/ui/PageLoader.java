/*
 * Walks a list of artwork paths in order, requesting each through ArtworkCache and delivering the
 * current bitmap to a listener. loadNext advances index one path per call. When the list is
 * exhausted, clear() publishes the last current bitmap and drops all references. cancel() sets the
 * volatile flag, which both loadNext and publish check, and releases state. scoreOf gives a
 * ranking value for candidate bitmaps.
 */
package app.ui;

import android.graphics.Bitmap;

import java.util.List;

public final class PageLoader {
    public BaseActivity2 request;
    public BitmapCallback listener;
    public volatile boolean cancelled;
    public List paths;
    public int index;
    public Bitmap current;
    public Bitmap last;

    public final void loadNext() {
        if (cancelled) return;

        // Once every path has been requested, the final current bitmap is published before
        // references are released.
        if (index >= paths.size()) {
            clear();
            return;
        }

        ArtworkCache.request(
                request,
                (String) paths.get(index++),
                true,
                new ArtworkCandidateListener(this),
                new InverseFlagSupplier(this, 1),
                true,
                false
        );
    }

    public final void publish() {
        if (!cancelled
                && listener != null
                && current != null
                && current != last) {
            // Recording last prevents the same bitmap instance from being delivered twice.
            last = current;
            listener.onBitmapLoaded(current);
        }
    }

    public final void clear() {
        // Publishing happens before fields are nulled, since publish needs listener and current.
        publish();
        request = null;
        listener = null;
        current = null;
        last = null;
    }

    public final void cancel() {
        // The flag is set first so loadNext and publish calls arriving later do nothing, even from
        // another thread.
        cancelled = true;
        request = null;
        listener = null;
        current = null;
        last = null;

        // Stale requests are pruned while holding lock.
        synchronized (ArtworkCache.lock) {
            ArtworkCache.cancelStale();
        }

        ArtworkCache.diskExecutor.execute(new CleanupTask(0));
    }

    // Wide images rank above any other; otherwise the smaller side decides.
    public static float scoreOf(Bitmap bitmap) {
        if (bitmap == null) {
            return 0.0F;
        }

        // Example: a 1920x1080 image passes 1920 >= 1350 and scores 1001920. An 800x1000 image
        // scores min = 800. Null scores 0.
        if (bitmap.getWidth() >= bitmap.getHeight() * 1.25F) {
            return bitmap.getWidth() + 1000000.0F;
        }

        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }
}
