/*
 * Keeps a two-tier in-memory bitmap cache and a lazily created disk cache for artwork, and
 * coalesces concurrent loads so each cache key has at most one pending PosterRequest. The request
 * method either answers from memory or registers the request in pendingRequests and starts a
 * DispatchRunnable on decodeExecutor. Later, complete stores the result and hands it to every
 * listener through deliver, which runs callbacks on the main thread. The monitor named lock guards
 * pendingRequests, waitingRequests and activityCounts. A request stays current only while
 * pendingRequests still maps its key to that exact object, so results from a replaced or cancelled
 * request are dropped.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.details.DispatchTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import tv.dorsavik.iptv.NabawyApplication;

public abstract class ArtworkCache {
    /**
     * Fixed pool of two threads that runs the DispatchRunnable started for each new PosterRequest
     * in request.
     */
    public static final ExecutorService decodeExecutor = Executors.newFixedThreadPool(2);
    public static final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Two fixed threads with no idle timeout; the PriorityBlockingQueue has no comparator, so
     * queued tasks are ordered by their natural ordering and must be Comparable.
     */
    public static final ThreadPoolExecutor priorityExecutor = new ThreadPoolExecutor(2, 2, java.util.concurrent.TimeUnit.MILLISECONDS.toMillis(0), java.util.concurrent.TimeUnit.MILLISECONDS, new java.util.concurrent.PriorityBlockingQueue());
    /**
     * Current requests that enqueue found with no live listener are parked here instead of being
     * executed.
     */
    public static final java.util.HashSet waitingRequests = new java.util.HashSet();
    /**
     * Maps up to 64 large-image URLs to the elapsedRealtime value before which request will not
     * fetch them again.
     */
    public static final android.util.LruCache recentMisses = new android.util.LruCache(64);
    public static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    public static final Object lock = new Object();
    public static final Object diskLock = new Object();
    public static final HashMap<String, PosterRequest> pendingRequests = new HashMap<>();
    public static final AtomicLong requestCounter = new AtomicLong();
    public static final ConcurrentHashMap keyCache = new ConcurrentHashMap<>();

    /**
     * While true, hasActiveTarget only counts listeners marked retained.
     */
    public static volatile boolean deferLoads = false;
    public static DiskCache diskCache;
    /**
     * Weak keys let a finished activity be collected; each value is how many times trackActivity
     * has seen that activity.
     */
    public static final java.util.WeakHashMap activityCounts = new java.util.WeakHashMap();
    public static final SizedLruCache posterCache;
    public static final SizedLruCache largeCache;

    static {
        // Memory budget: a twelfth of the heap, kept between 4 MB and 16 MB
        int budget = (int) Math.min(16777216L, Math.max(4194304L, Runtime.getRuntime().maxMemory() / 12L));
        // Example: a 256 MB heap gives 256/12 ≈ 21 MB, clamped to 16 MB, so posters get 12 MB and
        // large images 4 MB; a 32 MB heap is raised to the 4 MB floor, giving 3 MB and 1 MB.
        posterCache = new SizedLruCache(budget * 3 / 4, 0);
        largeCache = new SizedLruCache(budget / 4, 0);
    }

    /**
     * Runs a request only while it is still current; if no listener can use the result yet, it is
     * parked in waitingRequests.
     */
    public static void enqueue(PosterRequest request) {
        synchronized (lock) {
            if (isCurrent(request)) {
                if (hasActiveTarget(request)) {
                    ArtworkFetchTask task = new ArtworkFetchTask(request);
                    priorityExecutor.execute(task);
                } else {
                    waitingRequests.add(request);
                }
            }
        }
    }

    /**
     * Reads the stream fully into memory with a 6 MiB cap; the size is checked before each write,
     * so exactly 6291456 bytes pass and one more throws. The stream is closed in every case.
     */
    public static byte[] readBytes(InputStream stream) throws IOException {
        try (InputStream input = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (out.size() + read > 6291456) {
                    throw new IOException("Image is too large");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * A request with no activity only needs its condition to hold. One tied to an activity also
     * needs that activity alive and its recorded pendingCount equal to the activity's current
     * count, which defaults to 0. trackActivity raises that count, so requests recorded before the
     * raise stop counting as alive.
     */
    public static boolean isTargetAlive(ImageRequest request) {
        Activity activity = (Activity) request.activityRef.get();
        synchronized (lock) {
            return (!request.hasActivity || activity != null && !activity.isFinishing() && !activity.isDestroyed()
                    && request.pendingCount == ((Long) activityCounts.getOrDefault(activity, 0L)).longValue())
                    && request.condition.getAsBoolean();
        }
    }

    /**
     * True when at least one listener passes the deferLoads filter and is alive; a listener tied
     * to an activity must also be the object held by the application's instance reference.
     */
    public static boolean hasActiveTarget(PosterRequest request) {
        synchronized (lock) {
            if (isCurrent(request)) {
                for (Object o : request.listeners) {
                    ImageRequest listener = (ImageRequest) o;
                    if ((!deferLoads || listener.retained) && isTargetAlive(listener)
                            && (!listener.hasActivity || listener.activityRef.get() == NabawyApplication.instance.get())) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Prefers the large variant and falls back to the poster; both keys append a suffix to the
     * URL, matching the keys built in request.
     */
    public static Bitmap getCachedBitmap(String url) {
        if (url == null || url.isEmpty()) return null;
        Bitmap large = (Bitmap) largeCache.get(url + ":large-v2");
        if (large != null) return large;
        return (Bitmap) posterCache.get(url + ":poster");
    }

    public static boolean isCurrent(PosterRequest request) {
        synchronized (lock) {
            return pendingRequests.get(request.cacheKey) == request;
        }
    }

    /**
     * Reads only the bounds first, so images with a missing size or a side above 32768 return null
     * without a full decode.
     */
    public static Bitmap decodeScaled(byte[] data, boolean large) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth > 0 && options.outHeight > 0 && options.outWidth <= 32768 && options.outHeight <= 32768) {
            // Subsampling targets a longest side of 3840 for large images and 450 for posters;
            // scaleDown then trims any remaining excess exactly.
            options.inSampleSize = LibraryUtils.computeSampleSize(options.outWidth, options.outHeight, large ? 3840 : 450);
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel instead of four and has no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            Bitmap result = decoded != null ? scaleDown(decoded, large) : null;
            if (large && result != null && android.util.Log.isLoggable("DorsavikArtwork", android.util.Log.DEBUG)) {
                android.util.Log.d("DorsavikArtwork", "Source=" + options.outWidth + "x" + options.outHeight + " decoded=" + result.getWidth() + "x" + result.getHeight());
            }
            return result;
        }
        return null;
    }

    /**
     * Callbacks always run on the main thread: inline when already there, otherwise posted to
     * mainHandler.
     */
    public static void deliver(ImageRequest i, Bitmap b) {
        DispatchTask t = new DispatchTask(i, b, 1);
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            t.run();
        } else {
            mainHandler.post(t);
        }
    }

    /**
     * Created once under diskLock in a directory named artwork under the app cache dir, with a 100
     * MiB size argument; later calls return the same instance.
     */
    public static DiskCache getDiskCache(android.content.Context c) {
        synchronized (diskLock) {
            if (diskCache == null) {
                diskCache = new DiskCache(new java.io.File(c.getCacheDir(), "artwork"), 100 * 1024L * 1024L, 4096, 2 * 1024 * 1024);
            }
            return diskCache;
        }
    }

    /**
     * Ignored unless the request is still current. The listener list is copied under the lock and
     * delivered outside it, so callbacks never run while lock is held. A null bitmap reaches only
     * listeners marked cacheable.
     */
    public static void complete(PosterRequest request, Bitmap bitmap) {
        java.util.ArrayList<ImageRequest> listeners;
        synchronized (lock) {
            if (!isCurrent(request)) return;
            if (bitmap != null) {
                (request.largeImage ? largeCache : posterCache).put(request.cacheKey, bitmap);
                if (request.largeImage) recentMisses.remove(request.imageUrl);
            }
            pendingRequests.remove(request.cacheKey);
            waitingRequests.remove(request);

            listeners = new java.util.ArrayList<>(request.listeners);
        }
        for (ImageRequest i : listeners) {
            if (bitmap != null || i.cacheable) {
                deliver(i, bitmap);
            }
        }
    }

    /**
     * Checks memory first, then three file names in the artwork directory: the hashed poster and
     * large keys as .webp, and the hashed bare URL as .img. Any failure counts as not cached.
     */
    public static boolean isCached(android.content.Context c, String u) {
        if (u == null || u.isEmpty()) return false;
        if (getCachedBitmap(u) != null) return true;
        try {
            java.io.File dir = new java.io.File(c.getCacheDir(), "artwork");
            return new java.io.File(dir, hashKey(u + ":poster") + ".webp").isFile() ||
                   new java.io.File(dir, hashKey(u + ":large-v2") + ".webp").isFile() ||
                   new java.io.File(dir, hashKey(u) + ".img").isFile();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * SHA-256 of the UTF-8 key as lowercase hex, so the name is always 64 characters; Locale.ROOT
     * keeps the digits independent of the device locale.
     */
    public static String hashKey(String k) throws java.io.UnsupportedEncodingException, java.security.NoSuchAlgorithmException {
        byte[] h = java.security.MessageDigest.getInstance("SHA-256").digest(k.getBytes("UTF-8"));
        StringBuilder s = new StringBuilder();
        for (byte b : h) {
            s.append(String.format(Locale.ROOT, "%02x", b));
        }
        return s.toString();
    }

    /**
     * Binds an ImageView to a URL: the view's tag is replaced first so ImageTagCheck can later
     * tell whether the view has since been rebound. A memory hit is shown at once and nothing is
     * requested.
     */
    public static void load(android.content.Context c, String u, android.widget.ImageView v, boolean l, String init, boolean noP) {
        ArtworkTag op = v.getTag() instanceof ArtworkTag ? (ArtworkTag) v.getTag() : null;
        ArtworkTag tag = new ArtworkTag(v, u != null ? u : "", l);
        v.setTag(tag);
        android.util.LruCache m = l ? largeCache : posterCache;
        Bitmap cur = (Bitmap) m.get(tag.key + (l ? ":large-v2" : ":poster"));
        // A poster request also accepts an already cached large image for the same URL.
        if (!l && cur == null) cur = getCachedBitmap(tag.key);

        if (cur != null) {
            v.setImageBitmap(cur);
            return;
        }
        // For a large image, a cached poster is shown while the large one loads.
        if (l) {
            Bitmap small = (Bitmap) posterCache.get(tag.key + ":poster");
            if (small != null) {
                v.setImageBitmap(small);
            } else if (!noP && (op == null || !op.key.equals(tag.key) || v.getDrawable() == null || (v.getDrawable() instanceof BadgeDrawable))) {
                v.setImageDrawable(new BadgeDrawable(c, init));
            }
        } else if (!noP && (op == null || !op.key.equals(tag.key) || v.getDrawable() == null || (v.getDrawable() instanceof BadgeDrawable))) {
            v.setImageDrawable(new BadgeDrawable(c, init));
        }
        // Listeners registered here are neither cacheable nor retained, so a failed load leaves
        // the placeholder in place.
        request(c, u, l, new CallbackAdapter(0, tag), new ImageTagCheck(tag, 1), false, false);
    }

    /**
     * Drops listeners matched by the stale filter, removes requests left without listeners from
     * both pending and waiting sets, then purges queued fetch tasks the second filter matches.
     */
    public static void cancelStale() {
        java.util.Iterator<PosterRequest> it = pendingRequests.values().iterator();
        while (it.hasNext()) {
            PosterRequest p = it.next();
            p.listeners.removeIf(new StaleRequestFilter(0));
            if (p.listeners.isEmpty()) {
                it.remove();
                waitingRequests.remove(p);
            }
        }
        priorityExecutor.getQueue().removeIf(new StaleRequestFilter(1));
    }

    public static void request(android.content.Context c, String u, boolean l, BitmapCallback cb, java.util.function.BooleanSupplier cond, boolean cacheable, boolean retained) {
        ImageRequest i = new ImageRequest(c, cb, cond, cacheable, retained);
        if (u == null || (!u.startsWith("demo://") && !u.startsWith("https://") && !u.startsWith("http://"))) {
            if (cacheable) deliver(i, null);
            return;
        }

        // One key per URL and size, so a poster load and a large load of the same URL run
        // independently.
        String k = u + (l ? ":large-v2" : ":poster");
        synchronized (lock) {
            Bitmap b = (Bitmap) (l ? largeCache : posterCache).get(k);
            if (b != null) {
                deliver(i, b);
                return;
            }
            // Recently failed large images are not retried until their back-off expires
            Long f = l ? (Long) recentMisses.get(u) : null;
            if (f != null && f > android.os.SystemClock.elapsedRealtime()) {
                if (cacheable) deliver(i, null);
                return;
            }

            PosterRequest p = pendingRequests.get(k);
            if (p == null) {
                // At most 192 distinct loads can be pending; a new key beyond that is refused
                // instead of queued.
                if (pendingRequests.size() >= 192) {
                    if (cacheable) deliver(i, null);
                    return;
                }
                p = new PosterRequest(c, u, l);
                pendingRequests.put(k, p);
                // The first listener is added before the task starts, so the result always has at
                // least one receiver.
                p.listeners.add(i);
                DispatchRunnable task = new DispatchRunnable(1, p);
                decodeExecutor.execute(task);
            } else {
                // Joining an existing load coalesces callers; stale listeners are pruned first so
                // the list does not grow without bound.
                p.listeners.removeIf(new StaleRequestFilter(2));
                p.listeners.add(i);
            }
        }
    }

    /**
     * Example: a 1000x1500 poster gives scale 450/1500 = 0.3 and becomes 300x450. Images already
     * within the limit are returned unchanged.
     */
    public static Bitmap scaleDown(Bitmap src, boolean large) {
        int max = large ? 3840 : 450;
        int longest = Math.max(src.getWidth(), src.getHeight());
        if (longest <= max) return src;

        float scale = max / (float) longest;
        int width = Math.max(1, Math.round(src.getWidth() * scale));
        int height = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        // The source is recycled when a new bitmap was made, so callers must use only the returned
        // bitmap.
        if (scaled != src) src.recycle();
        return scaled;
    }

    /**
     * Puts the bitmap a view currently shows back into memory under the key of its ArtworkTag.
     */
    public static void cacheDisplayed(android.widget.ImageView v) {
        if (v.getTag() instanceof ArtworkTag && v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
            ArtworkTag t = (ArtworkTag) v.getTag();
            Bitmap b = ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap();
            (t.large ? largeCache : posterCache).put(t.key + (t.large ? ":large-v2" : ":poster"), b);
        }
    }

    /**
     * Raising the count makes older requests for this activity fail isTargetAlive, and cancelStale
     * then prunes them; disk cleanup runs on the single disk thread.
     */
    public static void trackActivity(android.app.Activity a) {
        synchronized (lock) {
            activityCounts.put(a, (Long) activityCounts.getOrDefault(a, 0L) + 1);
            cancelStale();
        }
        CleanupTask t = new CleanupTask(0);
        diskExecutor.execute(t);
    }

    /**
     * Compresses to WebP, using the lossy constant on API 30 and newer. Quality is 90 for large
     * images and 82 for posters. IO and runtime failures are ignored, leaving the entry unwritten.
     */
    public static void writeToDisk(PosterRequest p, Bitmap b, String k, String m) {
        try (java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream()) {
            Bitmap.CompressFormat f = android.os.Build.VERSION.SDK_INT >= 30 ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
            if (b.compress(f, p.largeImage ? 90 : 82, bo)) {
                // Holds diskLock and then the cache's own monitor, the same order getDiskCache
                // uses when it takes diskLock.
                synchronized (diskLock) {
                    DiskCache cache = getDiskCache(p.appContext);
                    byte[] data = bo.toByteArray();
                    synchronized (cache) {
                        cache.writeEntry(k, data, m, false);
                    }
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
        }
    }

    /**
     * Large images are always dropped; a full trim also empties posters, otherwise the poster
     * cache is cut to half its maximum size.
     */
    public static void trimMemory(boolean l) {
        largeCache.evictAll();
        if (l) posterCache.evictAll();
        else posterCache.trimToSize(posterCache.maxSize() / 2);
    }
}
