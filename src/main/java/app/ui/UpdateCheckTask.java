package app.ui;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;

import tv.dorsavik.iptv.CinemaDialog;

/**
 * Two jobs chosen by the constructor. Mode 0 refreshes update badges and may show the check
 * result. (Mode 1, an HLS playlist-loader case of the media library merged into this class, with
 * its EpgSource constructor, is left out: no app code made it.)
 */
public final class UpdateCheckTask implements Runnable {
    public final int mode;
    public final Object target;
    public final boolean showDialog;
    public final boolean upToDate;

    public UpdateCheckTask(boolean showDialog, Activity target, boolean upToDate) {
        this.mode = 0;
        this.showDialog = showDialog;
        this.target = target;
        this.upToDate = upToDate;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                boolean showDialog = this.showDialog;
                Activity activity = (Activity) this.target;
                boolean upToDate = this.upToDate;
                // Iterates a copy so that refresh may change badgeViews without a
                // ConcurrentModificationException.
                for (FrameLayout badge : new ArrayList<FrameLayout>(UpdateBadge.badgeViews)) {
                    UpdateBadge.refresh(badge);
                }
                // A dialog appears only when requested and the activity is alive. A pending notice
                // opens the updater instead of the up-to-date or failure message.
                if (showDialog && UiHelper.isActivityAlive(activity)) {
                    if (UpdateChecker.pendingNotice != null) {
                        UpdateChecker.openUpdater(activity);
                    } else {
                        new CinemaDialog(activity)
                                .setTitle(upToDate ? "You're up to date" : "Could not check for updates")
                                .setMessage(upToDate
                                        ? "No Nexa TV update is currently available."
                                        : "Check your connection and try again. You can keep using Nexa TV.")
                                .setPositiveButton("Done", null)
                                .show();
                    }
                }
                return;
            }
        }
    }
}
