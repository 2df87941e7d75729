/*
 * Handles a click on one of the mobile screen's controls by its action code. Action 0 opens the
 * profile screen, and any other code queues a mode-2 background task on the shared loader pool.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.ProfileActivity;

/** Click handler for the mobile screen's actions. */
public final class ClickActionListener implements View.OnClickListener {
    public final int action;
    public final MobileActivity activity;

    /** Stores its setup values. */
    public ClickActionListener(MobileActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int i = action;
        final MobileActivity a = activity;
        switch (i) {
            case 0 -> {
                a.startActivity(new Intent(a, ProfileActivity.class));
            }
            default -> {
                // The activity's generation at click time is captured here and handed to the task
                // along with the activity.
                int expect = a.generation;
                UiHelper.loaderPool.execute(new DeferredAction(a, expect, 2));
            }
        }
    }
}
