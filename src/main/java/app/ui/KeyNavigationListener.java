/*
 * A D-pad key handler whose three constructor arguments are read according to kind. Kind 0 treats
 * them as a FolderPicker, a FrameLayout and an EditText, and routes focus out of the folder grid
 * at its edges. Other kinds treat them as a ScrollView, a TextView and an Activity, scroll by 120
 * dp per press, and hand focus to the TextView at the bottom. Only key-down events are handled.
 */
package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class KeyNavigationListener implements View.OnKeyListener {
    public final int kind;
    public final Object target;
    public final View anchorView;

    public final KeyEvent.Callback callback;

    public KeyNavigationListener(Object target, View anchorView, KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.anchorView = anchorView;
        this.callback = callback;
    }

    @Override
    public boolean onKey(View view, int key, KeyEvent event) {
        switch (kind) {
            case 0:
                // The casts throw ClassCastException if the arguments do not match the kind.
                FolderPicker sister = (FolderPicker) target;
                FrameLayout title = (FrameLayout) anchorView;
                EditText profileNameField = (EditText) callback;
                final AdapterView<?> folderGrid = sister.folderGrid;
                final View doneButton = sister.doneButton;
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    doneButton.requestFocus();
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    title.requestFocus();
                    return true;
                }
                // Position 0, or -1 when nothing is selected, counts as the top edge, so Up leaves
                // the grid for the text field.
                if (key == KeyEvent.KEYCODE_DPAD_UP && folderGrid.getSelectedItemPosition() <= 0) {
                    profileNameField.requestFocus();
                    return true;
                }
                // With five pending folders, position 4 or beyond hands Down to the done button;
                // with an empty list the limit is -1, so any position qualifies.
                if (key == KeyEvent.KEYCODE_DPAD_DOWN && folderGrid.getSelectedItemPosition() >= sister.pendingFolders.size() - 1) {
                    doneButton.requestFocus();
                    return true;
                }
                return false;
            default:
                ScrollView root = (ScrollView) target;
                TextView back = (TextView) anchorView;
                Activity activity = (Activity) callback;
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // At the end of the scroll range, Down moves focus instead of scrolling; in
                    // either case the key is consumed.
                    if (!root.canScrollVertically(1)) {
                        back.requestFocus();
                    } else {
                        root.smoothScrollBy(0, DisplayUtil.dpToPx(activity, 120));
                    }
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    root.smoothScrollBy(0, -DisplayUtil.dpToPx(activity, 120));
                    return true;
                }
                return false;
        }
    }
}
