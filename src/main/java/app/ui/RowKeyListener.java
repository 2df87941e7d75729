package app.ui;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

import tv.dorsavik.iptv.SettingsActivity;

/**
 * The D-pad on one Settings control, at column item of row group of activity.focusGroups: left
 * and right move along the row, up and down to the neighbouring row at the same column or that
 * row's last one. Left from the first column opens the side menu; up from the first row goes to
 * the top bar. Other edges keep focus where it is.
 */
public final class RowKeyListener implements View.OnKeyListener {
    public final SettingsActivity activity;
    public final int item;
    public final int group;

    public RowKeyListener(SettingsActivity activity, int item, int group) {
        this.activity = activity;
        this.item = item;
        this.group = group;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        ArrayList<ArrayList<View>> groups = activity.focusGroups;
        ArrayList<View> row = groups.get(group);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (item == 0) activity.moveFocusLeft();
                else row.get(item - 1).requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (item + 1 < row.size()) row.get(item + 1).requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (group == 0) activity.focusNavigation();
                else focus(groups.get(group - 1));
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (group + 1 < groups.size()) focus(groups.get(group + 1));
                return true;
            default:
                return false;
        }
    }

    private void focus(ArrayList<View> row) {
        if (!row.isEmpty()) row.get(Math.min(item, row.size() - 1)).requestFocus();
    }
}
