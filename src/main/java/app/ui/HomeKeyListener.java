/*
 * Moves focus along a horizontal row of dock buttons on D-pad presses and hands control to the
 * activity at the row's edges. Each button gets its own listener that holds its position in the
 * activity's dockButtons list. That index must match the button's place in the list, or left and
 * right jump to the wrong neighbour.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

import tv.dorsavik.iptv.HomeActivity;

public final class HomeKeyListener implements View.OnKeyListener {
    public final HomeActivity activity;
    public final int index;

    public HomeKeyListener(HomeActivity activity, int i) {
        this.activity = activity;
        this.index = i;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        HomeActivity homeActivity = this.activity;
        ArrayList<View> topRow1 = homeActivity.dockButtons;
        // Only key-down events move focus; returning false for every other action leaves those
        // events to default handling.
        if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
            // The first button has no left neighbour, so focus leaves the row through the
            // activity.
            if (this.index == 0) {
                homeActivity.moveFocusLeft();
                return true;
            }
            topRow1.get(this.index - 1).requestFocus();
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The index is clamped to the last position, so pressing right on the last button
            // keeps focus there; with 4 buttons at index 3, min(3, 4) refocuses index 3.
            topRow1.get(Math.min(topRow1.size() - 1, this.index + 1)).requestFocus();
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
            ArrayList<ArrayList<View>> rows = homeActivity.shelfRows;
            if (!rows.isEmpty()) {
                ArrayList<View> firstRow = rows.get(0);
                if (!firstRow.isEmpty()) {
                    firstRow.get(0).requestFocus();
                    return true;
                }
            }
            // Down is consumed even when no shelf item exists, so the framework does not search
            // for another focus target.
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
            homeActivity.focusNavigation();
            return true;
        }
        return false;
    }
}
