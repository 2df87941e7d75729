/*
 * Key handling between ChannelDrawer's group header and its channel list. Mode 0 sends focus from
 * the list's top row up to the header. Any other mode sends focus from the header down into the
 * list.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

public final class ListKeyListener implements View.OnKeyListener {
    public final ChannelDrawer owner;
    public final int mode;

    public ListKeyListener(ChannelDrawer owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0:
                ChannelDrawer drawer = owner;

                // DPAD_UP on the first row moves focus to the header.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == 19
                        && drawer.channelList.getSelectedItemPosition() <= 0) {
                    drawer.groupLabel.requestFocus();
                    // Returning true consumes the key so the ListView does not also process it.
                    return true;
                }
                return false;

            default:
                drawer = owner;
                ListView listView = drawer.channelList;

                // DPAD_DOWN moves focus into the list at its first row.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == 20
                        && !drawer.channels.isEmpty()) {
                    listView.requestFocus();
                    // Selection is set after focus so the first row is the one highlighted.
                    listView.setSelection(0);
                    return true;
                }
                return false;
        }
    }
}
