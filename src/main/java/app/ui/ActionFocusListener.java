/*
 * Focus listener that makes its SeasonEpisodeDialog refresh its visible items whenever a view it
 * is attached to gains or loses focus; mode 0 and every other mode make the same call.
 */
package app.ui;

import android.view.View;

public final class ActionFocusListener implements View.OnFocusChangeListener {
    public final SeasonEpisodeDialog owner;
    public final int mode;

    public ActionFocusListener(SeasonEpisodeDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View v, boolean focused) {
        // The focused flag is never read, so losing focus triggers the same refresh as gaining it.
        switch (this.mode) {
            case 0: {
                this.owner.refreshVisibleItems();
                return;
            }
            default: {
                this.owner.refreshVisibleItems();
            }
        }
    }
}
