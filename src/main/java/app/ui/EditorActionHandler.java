/*
 * Handles the enter key and IME actions on sign-in text fields: each one either moves focus to a
 * chosen view or hides the keyboard and submits the form.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import tv.dorsavik.iptv.SignInActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final SignInActivity activity;
    public final boolean requestFocus;
    public final View view;
    public EditorActionHandler(SignInActivity activity, boolean requestFocus, View view) {
        this.activity = activity;
        this.requestFocus = requestFocus;
        this.view = view;
    }
    @Override public boolean onEditorAction(TextView view, int actionId,
                                            KeyEvent event) {
        // A hardware enter key event qualifies whatever the action id, and any of the listed IME
        // actions, including unspecified, qualifies on its own.
        if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)
                || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
            // Only the first key-down of a hardware key press acts; the rest is consumed
            if (event != null && (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)) {
                return true;
            }
            // With requestFocus set, the action only moves focus to the stored view and never
            // submits.
            if (requestFocus) {
                this.view.requestFocus();
                return true;
            }
            // The keyboard is hidden and focus moved to the button before submit runs.
            activity.hideKeyboard();
            activity.signInButton.requestFocus();
            activity.submit();
            return true;
        }
        // Other actions return false so the default editor handling still runs.
        return false;
    }
}
