/*
 * A dialog button handler whose behavior is fixed by the action code given at construction. Code 0
 * runs an update check, code 1 opens the download page in a browser, and any other value clears
 * the active profile's history preference store. The activity serves as the launch context and, in
 * the default case, is cast to MobileProviderActivity.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import tv.dorsavik.iptv.CinemaDialog;
import tv.dorsavik.iptv.MobileProviderActivity;

public final class ClearHistoryListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity activity;

    public ClearHistoryListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int ignored) {
        switch (action) {
            case 0:
                UpdateChecker.checkForUpdates(activity, true);
                break;
            case 1:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://orbit-player.example/download/"));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException | SecurityException error) {
                    new CinemaDialog(activity).setTitle("Get the latest Orbit Player version").setMessage("Orbit Player updates are not configured yet.").setPositiveButton("Done", null).show();
                }
                break;
            default:
                // The default branch requires the activity to be a MobileProviderActivity; any
                // other Activity throws ClassCastException here.
                MobileProviderActivity clearHistoryActivity = (MobileProviderActivity) activity;
                PrefsHelper.getProfilePrefs(clearHistoryActivity, "nabawy_history", PrefsHelper.getActiveId(clearHistoryActivity)).edit().clear().apply();
                break;
        }
    }
}
