/*
 * Sends focus back to the picker's folder grid on a D-pad press: kind 0 reacts to Up, and any
 * other kind reacts to Down. Other keys and key releases return false, so normal focus handling
 * still runs for them.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

public final class GridFocusKeyListener implements View.OnKeyListener {
    public final int kind;
    public final FolderPicker holder;

    public GridFocusKeyListener(FolderPicker holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public boolean onKey(View view, int key, KeyEvent event) {
        switch (kind) {
            case 0:
                if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_UP) {
                    holder.folderGrid.requestFocus();
                    // Returning true stops the default focus search from also moving focus.
                    return true;
                }
                return false;
            default:
                if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    holder.folderGrid.requestFocus();
                    return true;
                }
                return false;
        }
    }
}
