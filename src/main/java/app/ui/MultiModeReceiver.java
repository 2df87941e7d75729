/*
 * Broadcast receiver that keeps one of two screens in step with library sync. Both handled modes
 * refresh what the screen shows. Each also starts a sync when none is running and the library is
 * not ready. Mode 0 reloads only on a new last-success time or a visibility change, and only when
 * no sync is running or a partial result is ready. Mode 1 updates its progress overlay and
 * rerenders unless a detail item is open. Any other mode does nothing.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.dorsavik.iptv.MobileActivity;

/**
 * The mode fixes the target type: 0 is a ContextHolder, 1 a MobileActivity. (The library modes
 * are left out.)
 */
public final class MultiModeReceiver extends BroadcastReceiver {
    public final int mode;
    public final Object target;

    public MultiModeReceiver(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.mode) {
            case 0: {
                // Mode 0 treats the target as a BaseActivity2 and keeps the last reloaded success
                // time in its lastSuccess field.
                BaseActivity2 activity = (BaseActivity2) this.target;
                activity.refreshContent();

                // Both the in-process running flag and the library state are checked before a sync
                // is started.
                if (!LibrarySync.running.get() && !LibraryUtils.isLibraryReady(context)) {
                    LibrarySync.startSyncNow(context, false);
                }

                long lastSuccess = LibraryUtils.getLastSuccess(context);

                // If the time changed while a sync runs without "partial_ready", nothing reloads
                // and lastSuccess is kept, so a later broadcast still sees the change.
                if ((lastSuccess != activity.lastSuccess || intent.getBooleanExtra("visibility_changed", false)) && (!LibrarySync.isSyncRunning(context) || intent.getBooleanExtra("partial_ready", false))) {
                    activity.lastSuccess = lastSuccess;
                    activity.reload();
                }
                return;
            }
            case 1: {
                MobileActivity Mobile = (MobileActivity) this.target;
                LibraryProgressView overlay = Mobile.overlayView;

                // The overlay may be null; its update is then skipped.
                if (overlay != null) overlay.updateState();

                if (!LibrarySync.isSyncRunning(context) || intent.getBooleanExtra("partial_ready", false)) {
                    // Rendering is skipped while detailItem is set, even when sync allows it.
                    if (Mobile.detailItem == null) Mobile.renderScreen();
                }

                if (!LibrarySync.running.get() && !LibraryUtils.isLibraryReady(context)) {
                    LibrarySync.startSyncNow(context, false);
                    return;
                }
                return;
            }
        }
    }
}
