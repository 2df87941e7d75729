/*
 * Handles editor actions from a search field. On the IME search action, or on an Enter key-down,
 * it opens BrowseActivity in search mode with the stored type and the trimmed query. Any other
 * action returns false, so default handling continues.
 */
package app.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import tv.dorsavik.iptv.BrowseActivity;

public final class SearchSubmitListener implements TextView.OnEditorActionListener {
          public final EditText queryInput;
    public final String type;
          public final SideMenuController navigator;
    
          public SearchSubmitListener(SideMenuController navigator, String type, EditText queryInput) {
        this.navigator = navigator; this.type = type; this.queryInput = queryInput;
    }
    @Override public final boolean onEditorAction(TextView view, int actionId, KeyEvent e) {
          SideMenuController navigator = this.navigator;
        // The KeyEvent is null for IME actions, so it is checked before use. An Enter key-up
        // returns false, so one press launches only one search.
        if (actionId != EditorInfo.IME_ACTION_SEARCH && (e == null || e.getKeyCode() != KeyEvent.KEYCODE_ENTER || e.getAction() != KeyEvent.ACTION_DOWN)) return false;
        navigator.launchActivity(BrowseActivity.class, new Intent().putExtra("search", true)
                .putExtra("type", type).putExtra("query", this.queryInput.getText().toString().trim()));
        return true;
    }
}
