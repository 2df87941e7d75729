/*
 * Routes a click to the given HomeActivity: action 0 opens the section menu for the activity's
 * current section field, and every other action value calls handleBack instead.
 */
package app.ui;

import android.view.View;

import tv.dorsavik.iptv.HomeActivity;

public final class HomeClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final HomeActivity activity;

    public HomeClickListener(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (action) {
            case 0:
                HomeActivity hostActivity = activity;
                hostActivity.showSectionMenu(hostActivity.section);
                return;

            default:
                activity.handleBack();
                return;
        }
    }
}
