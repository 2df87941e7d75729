/*
 * Fetches the details payload for one series or movie request and hands it to the waiters queued
 * in ResponseCache. The work is dropped if the request is no longer current or the active account
 * has changed, and this is checked both before and after the network call.
 */
package app.ui;

import java.util.ArrayList;

import org.json.JSONObject;

import app.details.DispatchTask;

public final class DetailsLoadTask implements Runnable {
    public final StreamSession request;

    public DetailsLoadTask(StreamSession request) {
        this.request = request;
    }

    @Override
    public final void run() {
        StreamSession request = this.request;
        if (!ResponseCache.isCurrent(request) || !request.source.isSame(Account.current(request.context))) {
            return;
        }
        try {
            // Series use get_series_info with series_id; any other kind uses get_vod_info with
            // vod_id.
            JSONObject payload =
                    request.source.request(
                            request.kind.equals("series")
                                    ? "get_series_info"
                                    : "get_vod_info",
                            request.kind.equals("series")
                                    ? "series_id"
                                    : "vod_id",
                            request.itemId);
            if (!ResponseCache.isCurrent(request) || !request.source.isSame(Account.current(request.context))) {
                return;
            }
            CacheEntry entry = new CacheEntry(payload, System.currentTimeMillis(), true);
            // Only a payload with an info object is cached and passed to DispatchTask. A payload
            // without it still reaches the waiters but is not stored.
            if (payload.has("info")) {
                ResponseCache.storeResult(request, entry);
                ResponseCache.notifyWaiters(request, entry, true);
                ResponseCache.diskExecutor.execute(new DispatchTask(this, entry, 3));
                return;
            }
            ResponseCache.notifyWaiters(request, entry, true);
        } catch (Exception ignored) {
            ArrayList<ActivityGuard> failedWaiters;
            // The pending entry is removed and the waiter list is copied under the lock; delivery
            // happens after the lock is released.
            synchronized (ResponseCache.lock) {
                if (!ResponseCache.isCurrent(request)) {
                    return;
                }
                ResponseCache.pending.remove(request.key);
                failedWaiters = new ArrayList<>(request.waiters);
            }
            for (ActivityGuard waiter : failedWaiters) {
                // On failure, only waiters whose lastShown is still Long.MIN_VALUE receive an
                // empty payload.
                if (waiter.lastShown == Long.MIN_VALUE) {
                    ResponseCache.deliverTo(
                            request.source, waiter, new CacheEntry(new JSONObject(), System.currentTimeMillis(), true));
                }
            }
        }
    }
}
