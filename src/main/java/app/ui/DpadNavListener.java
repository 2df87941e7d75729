/*
 * Handles D-pad key presses on a HomeActivity poster card. The card's row and column index into
 * activity.shelfRows, a list of rows where each row is a list of PosterCardView. Only ACTION_DOWN
 * events are handled. All four directions are consumed even when focus does not move, and other
 * keys pass through.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

import tv.dorsavik.iptv.HomeActivity;

public final class DpadNavListener implements View.OnKeyListener {
    public final HomeActivity activity;
    public final int column;
    public final ArrayList rowItems;
    public final int row;
    
    public DpadNavListener(HomeActivity activity, int column, ArrayList rowItems, int row) {
        this.activity = activity;
        this.column = column;
        this.rowItems = rowItems;
        this.row = row;
    }
    @Override public final boolean onKey(View v, int keyCode, KeyEvent event) {
          final HomeActivity a = activity;
        ArrayList rowViews = a.shelfRows;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        final int column = this.column;
        final ArrayList rowItems = this.rowItems;
        final int row = this.row;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // From the first card, focus leaves the shelf through the activity instead of
                // moving to another card.
                if (column == 0) {
            a.moveFocusLeft();
            return true;
          }
          ((PosterCardView) rowItems.get(column - 1)).requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (column + 1 < rowItems.size()) {
            ((PosterCardView) rowItems.get(column + 1)).requestFocus();
                    return true;
                }
                // On the last card, RIGHT is still consumed, so focus does not escape the row.
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                a.revealFavorites();
                if (row == 0) {
            a.watchButton.requestFocus();
            return true;
          }
          // The column is clamped to the target row's length. Column 5 moving onto a 3-card row
          // lands on index 2.
          int targetUp = row - 1;
          ((PosterCardView) ((ArrayList) rowViews.get(targetUp)).get(
                  Math.min(column, ((ArrayList) rowViews.get(targetUp)).size() - 1))).requestFocus();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                  int targetDown = row + 1;
                // On the last row, more shelves are requested first. Focus moves down only if
                // shelfRows has grown by the recheck; otherwise the press is consumed and nothing
                // moves.
                if (targetDown >= rowViews.size()) a.loadShelves(1);
                if (targetDown < rowViews.size()) {
            a.revealFavorites();
            ((PosterCardView) ((ArrayList) rowViews.get(targetDown)).get(
                    Math.min(column, ((ArrayList) rowViews.get(targetDown)).size() - 1))).requestFocus();
                }
                return true;
            default:
                return false;
        }
    }
}
