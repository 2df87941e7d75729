/*
 * Coordinates background library downloads for the active provider. A single-thread executor runs
 * one DispatchTask at a time. The running flag and activeAccount, both set under
 * LibraryUtils.lock, tell callers whether a sync is under way and for which provider. startSync
 * checks and claims the flag, resets the progress preferences, broadcasts a change and queues the
 * work. scheduleNextSync books the next automatic run with JobScheduler, and describeSyncError
 * turns failures into messages for the user.
 */
package app.ui;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteFullException;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import tasks.DefaultSyncCallback;
import tv.dorsavik.iptv.LibrarySyncJob;

public abstract class LibrarySync {
    /**
     * Claimed by compareAndSet in startSync, so no second sync starts while it stays set.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static volatile Thread syncThread;
    /**
     * The provider whose sync claimed the running flag; it is empty until the first sync starts.
     */
    public static volatile String activeAccount = "";

    public static String describeSyncError(Exception exception) {
        // Timeouts are tested first because SocketTimeoutException is itself an
        // InterruptedIOException and would otherwise get the interrupted message.
        if (exception instanceof SocketTimeoutException
                || "Response time limit exceeded".equals(exception.getMessage())) {
            return "The provider took too long to respond. Try again.";
        }
        if (exception instanceof InterruptedIOException) {
            return "The download was interrupted. Try again to finish setup.";
        }
        if (exception instanceof SQLiteFullException) {
            return "Device storage or the " +
                    "512 MB library limit was reached. Free space and try again.";
        }
        // The remaining checks match exact messages; a null or unlisted message falls through to
        // the generic text.
        String message = exception.getMessage();
        if ("Not enough free storage".equals(message)) {
            return "Not enough free device storage. Free space and try again.";
        }
        if ("Provider catalog exceeds 300000 items per type".equals(message)) {
            return "This provider exceeds 300,000 titles in one section. " +
                    "Ask for a smaller library.";
        }
        if ("Response size limit exceeded".equals(message)) {
            return "The provider response exceeds the download size limit. " +
                    "Ask for a smaller library.";
        }
        if ("The provider request failed".equals(message)) {
            return "The provider could not send this section. Try again.";
        }
        return "The library could not finish downloading. Check your connection and try again.";
    }

    public static void scheduleNextSync(Context context) {
        Account account = Account.current(context);
        // Nothing is scheduled without an account, or for a demo account.
        if (account == null || account.demo) return;
        SharedPreferences preferences = LibraryUtils.getProviderPrefs(context, "nabawy_sync");
        long nextAuto = preferences.getLong("next_auto",
                System.currentTimeMillis() + 86400000L);
        // The wait is at least one second: an overdue next_auto schedules the job 1000 ms ahead,
        // and a missing one waits a day.
        long delay = Math.max(1000L, nextAuto - System.currentTimeMillis());
        // Because the job id is fixed, each call replaces the job scheduled earlier instead of
        // adding another; the job persists across reboots and accepts any network.
        JobInfo job = new JobInfo.Builder(88021,
                new ComponentName(context, LibrarySyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(delay)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    public static boolean isSyncDue(ContextWrapper context) {
        SharedPreferences preferences = LibraryUtils.getProviderPrefs(context, "nabawy_sync");
        // A ready library waits for next_auto and an unfinished one for next_retry; a missing key
        // reads as 0, so the sync is due at once.
        String key = LibraryUtils.isLibraryReady(context) ? "next_auto" : "next_retry";
        return System.currentTimeMillis() >= preferences.getLong(key, 0L);
    }

    public static boolean isSyncRunning(Context context) {
        // Returns false while a sync runs for a provider other than the active one.
        return running.get() && activeAccount.equals(LibraryUtils.getActiveProvider(context));
    }

    public static void notifyLibraryChanged(Context context) {
        context.sendBroadcast(new Intent("tv.nexa.offlinetest.LIBRARY_CHANGED")
                .setPackage(context.getPackageName()));
    }

    public static boolean startSync(Context context, boolean manual, BooleanCallback callback) {
        String account = LibraryUtils.getActiveProvider(context);
        // The provider is captured once, on the application context, and the whole run uses this
        // scoped context.
        ScopedContext providerContext = new ScopedContext(context.getApplicationContext(), account);
        synchronized (LibraryUtils.lock) {
            // Manual starts skip the due check. The compare-and-set is done under the lock, so the
            // flag and the active account are set together. (The flag was named "automatic",
            // though every caller passes true for a user's refresh and false for scheduled runs.)
            if ((!manual && !isSyncDue(providerContext))
                    || Account.current(providerContext) == null
                    || !running.compareAndSet(false, true)) return false;
            activeAccount = LibraryUtils.getActiveProvider(providerContext);
        }
        SharedPreferences preferences = LibraryUtils.getProviderPrefs(providerContext, "nabawy_sync");
        long now = System.currentTimeMillis();
        // next_auto moves a day ahead as soon as the run starts, and commit writes synchronously,
        // so the broadcast below follows the stored reset.
        preferences.edit()
                .putLong("last_attempt", now)
                .putLong("next_auto", now + 86400000L)
                .putString("phase", "Starting update")
                .putBoolean("first_download", !LibraryUtils.isLibraryReady(providerContext))
                .putLong("finished_at", 0)
                .putInt("downloaded_vod", 0)
                .putInt("downloaded_live", 0)
                .putInt("downloaded_series", 0)
                .remove("error")
                .remove("warning")
                .putInt("attempt_count", preferences.getInt("attempt_count", 0) + 1)
                .putInt("step", 0)
                .commit();
        notifyLibraryChanged(providerContext);
        // DispatchTask receives the same preferences and callback, and the single-thread executor
        // queues it behind any earlier task.
        executor.execute(new DispatchTask(providerContext, preferences, callback, 5));
        return true;
    }

    public static void startSyncNow(Context context, boolean manual) {
        // Uses a default callback and ignores whether the sync actually started.
        startSync(context, manual, new DefaultSyncCallback(1));
    }
}
