/*
 * A posted task that either clears an EditText through Translation.setText (kind 0) or, for any
 * other kind, requests focus on it.
 */
package app.ui;

import android.widget.EditText;

import tv.dorsavik.iptv.Translation;

public final class EditTextTask implements Runnable {
    public final int kind;
    public final EditText input;

    public EditTextTask(EditText input, int kind) {
        this.kind = kind;
        this.input = input;
    }

    @Override
    public final void run() {
        EditText input = this.input;
        switch (this.kind) {
            case 0: {
                Translation.setText(input, "");
                break;
            }
            default: {
                input.requestFocus();
                break;
            }
        }
    }
}
