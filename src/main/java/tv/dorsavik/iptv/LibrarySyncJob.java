/*
 * Scheduled job that runs a library sync only when one is due and otherwise just schedules the
 * next one; the Boot receiver reschedules sync and calls DvrStore.restore after a reboot.
 */
package tv.dorsavik.iptv;

import app.ui.ImportProgress;
import app.ui.LibrarySync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LibrarySyncJob extends JobService {
    @Override
    public final boolean onStartJob(JobParameters params) {
        if (!LibrarySync.isSyncDue(this)) {
            LibrarySync.scheduleNextSync(this);
            // False tells the system no work continues for this job.
            return false;
        }
        return LibrarySync.startSync(this, false, new ImportProgress(this, params));
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Thread syncThread = LibrarySync.syncThread;
        if (syncThread != null) {
            syncThread.interrupt();
        }
        // True asks the system to reschedule the stopped job.
        return true;
    }

    public static class Boot extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                LibrarySync.scheduleNextSync(context);
                DvrStore.restore(context);
            }
        }
    }
}
