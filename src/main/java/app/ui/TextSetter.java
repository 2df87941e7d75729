/*
 * A result callback that sets a String result on a TextView and hides the view when the string is
 * empty. Both kinds do exactly the same thing.
 */
package app.ui;

import android.widget.TextView;

import tv.dorsavik.iptv.Translation;

public final class TextSetter implements ResultCallback {
    public final int kind;
    public final TextView view;

    public TextSetter(TextView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void accept(Object value) {
        // The value must be a non-null String. Any other type fails this cast.
        String text = (String) value;
        switch (this.kind) {
            case 0: {
                TextView view = this.view;
                Translation.setText(view, text);
                // Visibility 8 is GONE, so an empty string takes up no space. Visibility 0 is
                // VISIBLE.
                view.setVisibility(text.isEmpty() ? 8 : 0);
                break;
            }
            default: {
                TextView view = this.view;
                Translation.setText(view, text);
                view.setVisibility(text.isEmpty() ? 8 : 0);
                break;
            }
        }
    }
}
