/*
 * Static state shared by the scene background views: the current scene bitmap, a backdrop bitmap,
 * and the fullscreen, dim, alpha and clip settings. Each setter updates the fields and invalidates
 * every view registered in the weak views map, so those views redraw from this state. A new scene
 * bitmap bumps the generation counter and queues a BackdropTask on a single background thread,
 * tagged with that generation.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DisplayUtil {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented once per new scene bitmap; each queued BackdropTask carries the value that was
     * current when it was queued.
     */
    public static volatile int generation;

    public static Bitmap sceneBitmap;

    public static Bitmap backgroundBitmap;

    public static boolean fullscreen;

    public static boolean dimmed;

    public static float alpha = 1f;

    /**
     * A negative clip value means unset, and SceneBackgroundView then falls back to the full view
     * height.
     */
    public static int clipTop = -1;

    public static int clipBottom = -1;

    private static void invalidateAll() {
        // Iterates over a copy of the keys, so views registered or collected during the loop do
        // not disturb the iteration.
        for (View view : new ArrayList<>(views.keySet()))
            if (view != null) view.invalidate();
    }

    public static void setBackgroundBitmap(Bitmap bitmap, boolean fullscreen) {
        // For the same bitmap, only the fullscreen flag changes and no new backdrop task is
        // queued.
        if (sceneBitmap == bitmap) {
            setFullscreen(fullscreen);
            return;
        }
        int taskGeneration = ++generation;
        sceneBitmap = bitmap;
        DisplayUtil.fullscreen = fullscreen;
        if (!fullscreen && bitmap != null && Log.isLoggable("DorsavikArtwork", Log.DEBUG))
            Log.d("DorsavikArtwork", "Scene=" + bitmap.getWidth() + "x" + bitmap.getHeight());
        if (bitmap == null) backgroundBitmap = null;
        invalidateAll();
        if (bitmap == null) return;
        executor.execute(new BackdropTask(taskGeneration, bitmap, 0));
    }

    public static void setFullscreen(boolean fullscreen) {
        DisplayUtil.fullscreen = fullscreen;
        invalidateAll();
    }

    public static void setAlphaAndClip(float alpha, int clipTop, int clipBottom) {
        // Alpha is clamped to 0..1 before the comparison, so 1.4 becomes 1 and is skipped when the
        // stored alpha is already 1.
        alpha = Math.max(0, Math.min(1, alpha));
        if (alpha == DisplayUtil.alpha && clipTop == DisplayUtil.clipTop && clipBottom == DisplayUtil.clipBottom) return;
        DisplayUtil.alpha = alpha;
        DisplayUtil.clipTop = clipTop;
        DisplayUtil.clipBottom = clipBottom;
        invalidateAll();
    }

    public static void setDimmed(boolean dimmed) {
        DisplayUtil.dimmed = dimmed;
        invalidateAll();
    }

    public static final WeakHashMap<View, Boolean> views = new WeakHashMap<>();

    public static int dpToPx(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

}
