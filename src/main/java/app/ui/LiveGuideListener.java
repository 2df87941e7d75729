/*
 * Handles focus and keys for the programme guide area of the live TV layout. Focus changes go to
 * the layout and the EPG panel before the preview refreshes. Keys go to the panel first; of those
 * it leaves, left focuses the channel and enters heart mode, and up goes to the toolbar search.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import tv.dorsavik.iptv.LiveLayout;

public final class LiveGuideListener implements View.OnKeyListener, View.OnFocusChangeListener {
    private final LiveTvLayout owner;
    public LiveGuideListener(LiveTvLayout owner){this.owner=owner;}
    @Override public void onFocusChange(View view,boolean focused){LiveLayout.guideFocus(owner,focused);LiveEpgPanel.focus(owner.preview,focused);owner.updatePreview();}
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (LiveEpgPanel.handle(owner.preview, keyCode, event)) return true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                owner.focusChannel();
                owner.enterHeartMode();
            }
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            owner.toolbarSearch.requestFocus();
        }
        return true;
    }
}
