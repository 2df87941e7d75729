/*
 * Handles D-pad presses for two kinds of side-menu view, chosen by kind: 0 for a LinearLayout row,
 * any other value for an EditText. In both cases the key either moves focus into the search
 * results through FolderListView.restoreFocus, refocuses the view given to the constructor, or is
 * consumed. Only key-down events are acted on.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class FocusKeyListener implements View.OnKeyListener {
    public final int kind;

    public final SideMenuController owner;
    public final View view;

    public FocusKeyListener(SideMenuController owner, View view, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (kind) {
            case 0: {
                LinearLayout row = (LinearLayout) view;
                // Action 0 is KeyEvent.ACTION_DOWN, so key-up events return false and pass through
                // unhandled.
                if (event.getAction() != 0) return false;
                // Key code 20 is DPAD_DOWN, which sends focus into the search results list.
                if (keyCode == 20) {
                    ((FolderListView) owner.searchResults).restoreFocus();
                    return true;
                }
                // Key code 19 is DPAD_UP, which puts focus back on this row, the view given to the
                // constructor rather than v.
                if (keyCode == 19) {
                    row.requestFocus();
                    return true;
                }
                return false;
            }
            default: {
                EditText input = (EditText) view;
                if (event.getAction() != 0) return false;
                // Down keeps focus on the input itself, while right (22) jumps into the search
                // results.
                if (keyCode == 20) {
                    input.requestFocus();
                    return true;
                }
                if (keyCode == 22) {
                    ((FolderListView) owner.searchResults).restoreFocus();
                    return true;
                }
                // Up is consumed without moving focus, so focus cannot leave the input upward.
                if (keyCode == 19) return true;
                return false;
            }
        }
    }
}
