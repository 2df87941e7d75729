package app.ui;

import android.view.View;

/**
 * Kind 0 is the episode list decoration of SeasonEpisodeDialog: each drawn ShowTileView row is
 * styled as selected only while the list has focus and the row is its selection.
 */
public final class PlainListDecoration implements FocusListener {
    public final int kind;

    public PlainListDecoration(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onFocus(View view, boolean focused, int position) {
        switch (kind) {
            default:
                ((ShowTileView) view).setSelectedState(focused);
        }
    }
}
