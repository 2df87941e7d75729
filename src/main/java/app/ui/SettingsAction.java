/*
 * Runnable that performs one settings tile's action, chosen by index. Each action starts a library
 * sync, shows a dialog or menu, opens another screen, or flips the autoplay preference. Index 10
 * and above all take the default branch, which opens the recordings screen with the "show_local"
 * extra.
 */
package app.ui;

import android.content.Intent;

import app.details.DispatchTask;
import tv.dorsavik.iptv.AppUpdater;
import tv.dorsavik.iptv.ProfileActivity;
import tv.dorsavik.iptv.RecordingsActivity;
import tv.dorsavik.iptv.SettingsActivity;
import tv.dorsavik.iptv.ToolsActivity;

public final class SettingsAction implements Runnable {
    public final int index;
    public final SettingsActivity activity;

    public SettingsAction(SettingsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.index) {
            case 0: {
                int i = SettingsActivity.INITIAL_INDEX;
                LibrarySync.startSyncNow(activity, true);
                return;
            }
            case 1: {
                int i = SettingsActivity.INITIAL_INDEX;
                LibraryUtils.showHiddenFoldersDialog(activity);
                return;
            }
            case 2: {
                int i = SettingsActivity.INITIAL_INDEX;
                activity.openScreen(ProfileActivity.class);
                return;
            }
            case 3: {
                int i = SettingsActivity.INITIAL_INDEX;
                UiHelper.showMenu(activity, "Library updates",
                        "Library refresh is scheduled approximately every 24 hours when Android permits. Use the refresh icon whenever you want a manual update. Your saved library stays available throughout.",
                        new String[]{"Done"}, new Runnable[]{new CleanupTask(4)});
                return;
            }
            case 4: {
                int i = SettingsActivity.INITIAL_INDEX;
                LibraryUtils.showPrivacyDialog(activity);
                return;
            }
            case 5: {
                int i = SettingsActivity.INITIAL_INDEX;
                // Labels and stored values are parallel arrays: choice m pairs modes[m] with
                // values[m], so "Zoom" applies "zoom".
                var modes = new String[]{"Fit", "Zoom", "Stretch"};
                String[] values = {"fit", "zoom", "stretch"};
                Runnable[] applyMode = new Runnable[3];
                for (int m = 0; m < 3; ++m) {
                    String value = values[m];
                    // Each choice is a DispatchTask in mode 22 holding the activity and its value.
                    applyMode[m] = new DispatchTask(this.activity, value, 22);
                }
                UiHelper.showMenu(activity, "Picture size", null, modes, applyMode);
                return;
            }
            case 6: {
                int i = SettingsActivity.INITIAL_INDEX;
                // Autoplay counts as on when unset, so the first press stores false.
                boolean enabled = !activity.getSharedPreferences("nabawy_settings", 0).getBoolean("autoplay", true);
                // Apply updates the in-memory preferences at once, so the recreated activity reads
                // the new value even before the disk write finishes.
                activity.getSharedPreferences("nabawy_settings", 0).edit().putBoolean("autoplay", enabled).apply();
                activity.recreate();
                return;
            }
            case 7: {
                int i = SettingsActivity.INITIAL_INDEX;
                AppUpdater.open(activity);
                return;
            }
            case 8: {
                int i = SettingsActivity.INITIAL_INDEX;
                // The guide and radio tiles open the same ToolsActivity with type "live" and
                // differ only in the "tool" extra.
                activity.startActivity(new Intent(activity, ToolsActivity.class).putExtra("type", "live").putExtra("tool", "guide"));
                return;
            }
            case 9: {
                int i = SettingsActivity.INITIAL_INDEX;
                activity.startActivity(new Intent(activity, ToolsActivity.class).putExtra("type", "live").putExtra("tool", "radio"));
                return;
            }
            default: {
                int i = SettingsActivity.INITIAL_INDEX;
                // The "Local videos" tile: nothing set RecordingsActivity.showLocal, so it opened
                // the DVR view; the extra asks for the local video browser.
                activity.startActivity(new Intent(activity, RecordingsActivity.class).putExtra("show_local", true));
            }
        }
    }
}
