/*
 * Runs one of three provider-menu actions chosen by actionCode. 0 finishes the activity, and 1
 * starts SignInActivity. Any other value opens a confirmation dialog first, whose Clear button
 * hands off to a ClearHistoryListener with code 2, while Cancel has no listener.
 */
package app.ui;

import android.content.Intent;

import tv.dorsavik.iptv.CinemaDialog;
import tv.dorsavik.iptv.MobileProviderActivity;
import tv.dorsavik.iptv.SignInActivity;

public final class ProviderMenuAction2 implements Runnable {
    public final int actionCode;
    public final MobileProviderActivity activity;

    public ProviderMenuAction2(MobileProviderActivity activity, int actionCode) {
        this.actionCode = actionCode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (actionCode) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.startActivity(new Intent(activity, SignInActivity.class));
                return;
            default:
                // Nothing is cleared here; clearing happens only if the user presses Clear.
                new CinemaDialog(activity).setTitle("Clear watch history?")
                        .setMessage("Remove saved playback positions on this device.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Clear", new ClearHistoryListener(activity, 2)).show();
        }
    }
}
