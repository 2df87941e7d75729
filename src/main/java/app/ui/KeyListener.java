package app.ui;

import android.view.KeyEvent;
import android.view.View;

import tv.dorsavik.iptv.MyListActivity;

/**
 * Kind 0: the D-pad on one My List card. Left and right move along the card's row, stopping at its
 * ends; up and down go to the nearest non-empty row above or below, at the same column where
 * that row has one. At the edges the key is left to the default focus search.
 */
public final class KeyListener implements View.OnKeyListener {
    public final View row;
    public final int index;
    public final int kind;

    public KeyListener(View row, int index, int kind) {
        this.row = row;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (kind != 0 || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        MyListLayout layout = (MyListLayout) row;
        MyListActivity activity = layout.activity;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (index == 0) return false;
                ((View) layout.items.get(index - 1)).requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (index + 1 >= layout.items.size()) return false;
                ((View) layout.items.get(index + 1)).requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                int target = activity.nextRow(layout.selectedIndex, keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                if (target < 0) return false;
                activity.focusItem(target, index);
                return true;
            }
            default:
                return false;
        }
    }
}
