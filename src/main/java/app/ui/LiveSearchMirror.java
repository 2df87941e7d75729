/*
 * Copies each edit of the watched text into another EditText and puts the cursor at its end. The
 * equality check makes the copy do nothing once the two texts match, which stops the loop if the
 * target in turn mirrors back into the source.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import tv.dorsavik.iptv.Translation;

public final class LiveSearchMirror implements TextWatcher {
    private final EditText target;
    public LiveSearchMirror(EditText target) { this.target = target; }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override public void afterTextChanged(Editable s) {
        if (!TextUtils.equals(s, target.getText())) {
            String visible = s.toString();
            Translation.setText(target, visible);
            target.setSelection(visible.length());
        }
    }
}
