/*
 * Reacts to a layout change in one of two ways, chosen by mode. Mode 0 resizes the browse grid's
 * tiles to fit its height, and any other mode asks a LivePreview to resize its preview.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import tv.dorsavik.iptv.BrowseActivity;

public final class BrowseLayoutListener implements View.OnLayoutChangeListener {
  public final int mode;
  public final KeyEvent.Callback callback;

  public BrowseLayoutListener(KeyEvent.Callback callback, int mode) { this.mode = mode; this.callback = callback; }

  @Override
  public final void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
    switch (mode) {
      case 0: {
        BrowseActivity bA = (BrowseActivity) callback;
        // Fit about 2.25 rows of tiles into the grid height
        if (!bA.type.equals("live") && b > t) {
          // The size is the usable height divided by 2.25 and rounded up, but never below 80dp.
          // Usable height is the height minus the top padding and two vertical gaps. Example:
          // height 900, padding 20 and spacing 10 give ceil(860 / 2.25) = 383.
          int padding = Math.max(DisplayUtil.dpToPx(bA, 80), (int) Math.ceil((((b - t) - bA.grid.getPaddingTop()) - (bA.grid.getVerticalSpacing() * 2.0f)) / 2.25f));
          // A post is made only when the size changes, so a layout pass that keeps the same height
          // posts nothing.
          if (padding != bA.tileWidth) { bA.tileWidth = padding; bA.grid.post(new DispatchRunnable(2, bA)); }
        }
      break;
      }
      default:
        ((LivePreview) callback).updatePreviewSize();
      break;
    }
  }
}
