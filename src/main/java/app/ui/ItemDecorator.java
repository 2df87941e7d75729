package app.ui;

import android.view.View;

/**
 * FocusListener for a FocusListView. Kind 1: the folder picker's rows show the selection mark of
 * the row under the outline.
 */
public final class ItemDecorator implements FocusListener {
    public final int kind;

    public ItemDecorator(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFocus(View view, boolean focused, int position) {
        if (kind == 1 && view instanceof SelectableRow) ((SelectableRow) view).applyHighlight(focused);
    }
}
