/*
 * Tracks the foreground activity and steers artwork loading and cleanup around it. Each resume
 * stores the activity in a weak reference and queues a cleanup task. It then either defers artwork
 * loads while the player is in front, or releases waiting poster requests otherwise. Pause and
 * destroy dismiss any startup intro tied to the activity, and destroy also prunes that activity's
 * waiters and queued work from the response cache under its lock.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;

import tv.dorsavik.iptv.NabawyApplication;
import tv.dorsavik.iptv.PlayerActivity;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }
    @Override public void onActivityStarted(Activity activity) {
    }
    @Override public void onActivityResumed(Activity activity) {
        // A weak reference keeps the resumed activity reachable as the current one without
        // stopping it from being collected once it is gone.
        NabawyApplication.instance = new WeakReference<>(activity);
        if (activity instanceof PlayerActivity) {
            ArtworkCache.deferLoads = true;
            ArtworkCache.diskExecutor.execute(new CleanupTask(0));
        } else {
            ArtworkCache.deferLoads = false;
            ArtworkCache.diskExecutor.execute(new CleanupTask(0));
            // Under lock, stale waiting requests are dropped and those with a live target
            // go to the priority executor. The rest keep waiting.
            synchronized (ArtworkCache.lock) { Iterator iterator = ArtworkCache.waitingRequests.iterator();
                while (iterator.hasNext()) { PosterRequest request = (PosterRequest) iterator.next(); if (!ArtworkCache.isCurrent(request)) iterator.remove(); else if (ArtworkCache.hasActiveTarget(request)) { iterator.remove(); ArtworkCache.priorityExecutor
                            .execute(new ArtworkFetchTask(request)); } } }
        }
    }
    @Override public void onActivityPaused(Activity activity) {
        StartupIntro intro = (StartupIntro) StartupIntro.activeIntros.get(activity);
        if (intro != null) intro.requestDismiss(false);
    }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) {
        StartupIntro intro = (StartupIntro) StartupIntro.activeIntros.get(activity);
        if (intro != null) intro.requestDismiss(false);
        ArtworkCache.trackActivity(activity);
        // Waiters tied to this activity are removed first, then the pending map and both pool
        // queues are filtered, all inside one lock so other code synchronizing on it sees these
        // changes together.
        synchronized (ResponseCache.lock) {
            for (StreamSession pending : (Collection<StreamSession>) ResponseCache.pending.values()) {
                pending.waiters.removeIf(new ActivityFilter(activity, 0));
            }
            ResponseCache.pending.values().removeIf(new QueueFilter(3));
            ResponseCache.workerPool.getQueue().removeIf(new QueueFilter(4));
            ResponseCache.deferredPool.getQueue().removeIf(new QueueFilter(5));
        }
        // The reference is cleared only when it still points at this activity, since a newer
        // activity may already have been resumed and stored.
        if (NabawyApplication.instance.get() == activity) NabawyApplication.instance.clear();
    }
}
