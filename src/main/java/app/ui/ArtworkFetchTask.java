/*
 * Downloads and decodes one poster image for a queued request and reports the result to the
 * artwork cache. A request that is no longer current is dropped. Whenever no target is active,
 * whether before connecting, before reading the status or before decoding, the request goes back
 * to the wait queue instead of finishing. While open, the connection is registered in the key
 * cache against the request and removed on every exit path. Tasks compare large images first, then
 * by creation order.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import app.details.DispatchTask;

public final class ArtworkFetchTask implements Runnable, Comparable<ArtworkFetchTask> {
    /**
     * Taken from a shared counter at construction, so it gives first-come order among tasks of
     * equal priority.
     */
    public final long sequence = ArtworkCache.requestCounter.getAndIncrement();
    public final PosterRequest request;
    public ArtworkFetchTask(PosterRequest request) {
        this.request = request;
    }
    @Override public void run() {
        PosterRequest request = this.request;
        if (!ArtworkCache.isCurrent(request)) return;
        String imageUrl = request.imageUrl;
        boolean largeImage = request.largeImage;
        if (!ArtworkCache.hasActiveTarget(request)) { ArtworkCache.enqueue(request); return; }
        HttpURLConnection connection = null;
        try {
            // Plain HTTP artwork is only fetched when the account allows it
            if (imageUrl.startsWith("http://")) {
                Account account = Account.current(request.appContext);
                boolean trusted = account != null && !account.httpsOnly;
                if (!trusted) { ArtworkCache.complete(request, null); return; } }
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Redirects are not followed, so a 3xx response falls into the non-200 branch and
            // completes with no image.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(12000);
            ArtworkCache.keyCache.put(connection, request);
            if (!ArtworkCache.hasActiveTarget(request)) { ArtworkCache.enqueue(request); return; }
            int responseCode = connection.getResponseCode();
            if (largeImage && Log.isLoggable("DorsavikArtwork", Log.DEBUG)) Log.d("DorsavikArtwork", "Background HTTP status=" + responseCode);
            // For example a 404 on a large image blocks retries for five minutes from now, while a
            // 500 blocks them for thirty seconds.
            if (responseCode != 200) {
                // Missing artwork is retried much later than other failures
                if (largeImage) ArtworkCache.recentMisses.put(imageUrl, SystemClock.elapsedRealtime()
                        + (responseCode == 404 || responseCode == 410 ? 300000L : 30000L));
                ArtworkCache.complete(request, null); return; }
            byte[] data = ArtworkCache.readBytes(connection.getInputStream());
            // The connection is released right after the body is read and then nulled, so the
            // catch and finally blocks do not disconnect it again.
            ArtworkCache.keyCache.remove(connection);
            connection.disconnect();
            connection = null;
            if (!ArtworkCache.hasActiveTarget(request)) { ArtworkCache.enqueue(request); return; }
            Bitmap bitmap = ArtworkCache.decodeScaled(data, largeImage);
            ArtworkCache.complete(request, bitmap);
            if (bitmap != null) ArtworkCache.decodeExecutor.execute(new DispatchTask(this, bitmap, 2));
        } catch (Exception exception) {
            if (connection != null) { ArtworkCache.keyCache.remove(connection); connection.disconnect(); connection = null; }
            if (largeImage && Log.isLoggable("DorsavikArtwork", Log.DEBUG)) Log.d("DorsavikArtwork", "Background failure="
                    + exception.getClass().getSimpleName());
            if (!ArtworkCache.hasActiveTarget(request)) ArtworkCache.enqueue(request);
            else { if (largeImage) ArtworkCache.recentMisses.put(imageUrl, SystemClock.elapsedRealtime()
                    + 30000L); ArtworkCache.complete(request, null); }
        } catch (OutOfMemoryError ignored) {
            // On OutOfMemoryError the cache is asked to trim memory and the request completes with
            // no image, without recording a miss.
            if (connection != null) { ArtworkCache.keyCache.remove(connection); connection.disconnect(); connection = null; }
            ArtworkCache.trimMemory(true);
            ArtworkCache.complete(request, null);
        } finally {
            if (connection != null) { ArtworkCache.keyCache.remove(connection); connection.disconnect(); }
        }
    }
    @Override public int compareTo(ArtworkFetchTask other) {
        // Arguments are reversed so a task with largeImage true compares lower; a large task with
        // sequence 9 comes before a small one with sequence 2.
        int priority = Boolean.compare(other.request.largeImage, request.largeImage);
        return priority != 0 ? priority : Long.compare(sequence, other.sequence);
    }
}
