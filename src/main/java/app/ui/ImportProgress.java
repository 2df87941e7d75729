package app.ui;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Two roles. Built with (prefs, callback, context) it is the progress sink of one library
 * download: LibraryUtils.rebuildLibrary reports its phase, step (0-6), downloaded counts and
 * warning through it, and each report is broadcast as LIBRARY_CHANGED so the progress card and
 * the loading ring update. Built with (JobService, JobParameters) it is the completion callback
 * of a scheduled sync and tells the scheduler the job is done.
 */
public final class ImportProgress implements BooleanCallback {
    public final SharedPreferences prefs;
    public final BooleanCallback callback;
    public final Context context;

    public final JobService service;
    public final JobParameters params;

    /** Elapsed time of the last count broadcast, so counts go out at most every 750 ms. */
    private long lastCountNotice;

    public ImportProgress(SharedPreferences prefs, BooleanCallback callback, Context context) {
        this.prefs = prefs;
        this.callback = callback;
        this.context = context;
        this.service = null;
        this.params = null;
    }

    public ImportProgress(JobService service, JobParameters params) {
        this.prefs = null;
        this.callback = null;
        this.context = service;
        this.service = service;
        this.params = params;
    }

    /**
     * Starts a new phase. Written with commit() before the broadcast, so receivers read the new
     * values.
     */
    public final void phase(int step, String phase) {
        if (prefs == null) return;
        prefs.edit().putInt("step", Math.max(0, Math.min(6, step))).putString("phase", phase).commit();
        notifyChanged(false);
    }

    /**
     * Stores the running count of one section ("vod", "live" or "series"). Counts are written on
     * every call but broadcast only every 750 ms, unless final is set.
     */
    public final void downloaded(String type, int count, boolean last) {
        if (prefs == null) return;
        prefs.edit().putInt("downloaded_" + type, count).apply();
        long now = SystemClock.elapsedRealtime();
        if (last || now - lastCountNotice >= 750L) {
            lastCountNotice = now;
            notifyChanged(false);
        }
    }

    public final void warning(String warning) {
        if (prefs == null) return;
        prefs.edit().putString("warning", warning).commit();
    }

    /**
     * Tells the screens that part of a first download can already be browsed, so they reload
     * while the sync is still running.
     */
    public final void partialReady() {
        notifyChanged(true);
    }

    private void notifyChanged(boolean partialReady) {
        Intent intent = new Intent("tv.nexa.offlinetest.LIBRARY_CHANGED").setPackage(context.getPackageName());
        if (partialReady) intent.putExtra("partial_ready", true);
        context.sendBroadcast(intent);
    }

    @Override
    public final void onChanged(boolean success) {
        // A scheduled job is finished either way: a failed sync has already stored its own retry
        // time and rescheduled the job, so the scheduler is not asked to retry it.
        if (service != null) {
            service.jobFinished(params, false);
        } else if (callback != null) {
            callback.onChanged(success);
        }
    }
}
