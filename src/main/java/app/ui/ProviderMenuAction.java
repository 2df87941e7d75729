/*
 * Carries out one provider-screen menu action chosen by an integer code. Codes 1 and 2 show a
 * confirmation menu whose second button re-enters this class with code 3 or 4, so the clearing
 * step runs from that second choice; the first button gets a CleanupTask instead.
 */
package app.ui;

import android.app.ActivityManager;
import android.content.Context;

import tv.dorsavik.iptv.ProviderActivity;
import tv.dorsavik.iptv.SignInActivity;

public final class ProviderMenuAction implements Runnable {

    public final int action;
    public final ProviderActivity activity;

    public ProviderMenuAction(ProviderActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                activity.openScreen(SignInActivity.class);
                break;

            case 1:
                UiHelper.showMenu(activity, "Clear watch history?", "This removes your saved playback positions on this TV.", new String[]{"Keep history", "Clear"}, new Runnable[]{new CleanupTask(3), new ProviderMenuAction(activity, 3)});
                break;

            case 2:
                UiHelper.showMenu(activity, "Remove all local data?", "This removes your saved provider credentials, library, favorites, history and settings from this TV. It does not cancel or delete your independent provider account. Lumen Player will close.", new String[]{"Keep data", "Remove and close"}, new Runnable[]{new CleanupTask(3), new ProviderMenuAction(activity, 4)});
                break;

            // Clears every entry in the active profile's history preferences; apply writes them
            // asynchronously.
            case 3:
                PrefsHelper.getProfilePrefs(activity, "nabawy_history", PrefsHelper.getActiveId(activity)).edit().clear().apply();
                break;

            // Codes above 3 and negative codes land here. Any running sync thread is interrupted
            // before the app's user data is wiped, and clearApplicationUserData also ends the
            // app's process.
            default:
                ProviderActivity provider = activity;
                Thread syncThread = LibrarySync.syncThread;
                if (syncThread != null) syncThread.interrupt();
                ((ActivityManager) provider.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                break;
        }
    }
}
