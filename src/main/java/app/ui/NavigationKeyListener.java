/*
 * D-pad handling for the two lists of a SeasonEpisodeDialog: mode 0 serves the season list and any
 * other mode the episode list. Right moves from seasons to episodes and left moves back. The other
 * horizontal key is consumed, so focus cannot leave the dialog sideways. Up on the top row hands
 * focus to the given layout. Down on the bottom row is consumed, so focus stays in the list. Any
 * other key returns false and gets the list's own handling.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public final class NavigationKeyListener implements View.OnKeyListener {
    public final SeasonEpisodeDialog owner;
    public final FrameLayout layout;
    public final int mode;

    public NavigationKeyListener(SeasonEpisodeDialog owner, FrameLayout layout, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (this.mode) {
            case 0: {
                SeasonEpisodeDialog dialog = this.owner;
                FocusListView list = (FocusListView) dialog.seasonList;
                // Only key-down events are handled; key-up and repeats of other actions fall
                // through unhandled.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    ((FocusListView) dialog.episodeList).requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return true;
                // A position of 0 or less covers the first row and also -1, the value when nothing
                // is selected.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && list.getSelectedItemPosition() <= 0) {
                    this.layout.requestFocus();
                    return true;
                }
                // With 4 seasons, down at position 3 is consumed, while at position 2 it returns
                // false and the list moves. With no seasons the limit is -1, so down is always
                // consumed.
                if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || list.getSelectedItemPosition() < ((ArrayList) dialog.seasonKeys).size() - 1) return false;
                return true;
            }
            default: {
                SeasonEpisodeDialog dialog = this.owner;
                FocusListView list = (FocusListView) dialog.episodeList;
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    ((FocusListView) dialog.seasonList).requestFocus();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && list.getSelectedItemPosition() <= 0) {
                    this.layout.requestFocus();
                    return true;
                }
                // Same bottom-row rule against the current episode list: with 10 episodes, down at
                // position 9 is consumed.
                if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || list.getSelectedItemPosition() < ((ArrayList) dialog.currentEpisodes).size() - 1) return false;
                return true;
            }
        }
    }
}
