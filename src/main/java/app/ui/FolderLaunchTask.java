/*
 * Runnable that performs one of four navigation actions chosen by kind: 0 shows the privacy
 * dialog, and 1, 2 or any other value open FolderVisibilityActivity with its "type" extra set to
 * vod, series or live.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

import tv.dorsavik.iptv.FolderVisibilityActivity;

public final class FolderLaunchTask implements Runnable {
    public final int kind;

    public final Activity activity;

    public FolderLaunchTask(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
        LibraryUtils.showPrivacyDialog(activity);
                break;
            }
            case 1: {
        activity.startActivity(new Intent(activity, FolderVisibilityActivity.class)
            .putExtra("type", "vod"));
                break;
            }
            case 2: {
        activity.startActivity(new Intent(activity, FolderVisibilityActivity.class)
            .putExtra("type", "series"));
                break;
            }
            // Any kind other than 0, 1 or 2, negatives included, falls back to the live folder
            // list.
            default: {
        activity.startActivity(new Intent(activity, FolderVisibilityActivity.class)
            .putExtra("type", "live"));
                break;
            }
        }
    }
}
