/*
 * Handles a dialog button for one of two reset actions on MobileActivity. Mode 0 clears the active
 * profile's "nabawy_history" preferences. Any other mode interrupts the library sync thread, if
 * one exists, and then wipes all app data through ActivityManager.
 */
package app.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;

import tv.dorsavik.iptv.MobileActivity;

public final class ResetOptionListener implements DialogInterface.OnClickListener {
    public final MobileActivity activity;
    public final int mode;
    public ResetOptionListener(MobileActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    @Override public final void onClick(DialogInterface x, int w) {
        switch (mode) {
            case 0: {
                MobileActivity activity = this.activity;
                PrefsHelper.getProfilePrefs(activity, "nabawy_history", PrefsHelper.getActiveId(activity))
                    .edit().clear().apply();
                break;
            }
            default: {
                Context c = this.activity;
                Thread t = LibrarySync.syncThread;
                // The sync thread is interrupted before the data wipe, which also ends the app's
                // process.
                if (t != null) t.interrupt();
                ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                break;
            }
        }
    }
}
