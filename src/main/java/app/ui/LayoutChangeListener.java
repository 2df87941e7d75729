/*
 * Calls PlayerActivity updates when a view's size changes. Mode 0 compares width and height with
 * the old bounds and, on any change, refreshes the bottom offset, the video size and the
 * picture-in-picture parameters. Other modes refresh only the bottom offset, and only when the
 * height changed. A move with no size change does nothing.
 */
package app.ui;

import android.view.View;

import tv.dorsavik.iptv.PlayerActivity;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
  public final int mode;
  public final PlayerActivity activity;
  public LayoutChangeListener(PlayerActivity activity, int mode) { this.mode = mode; this.activity = activity; }
  @Override
  public final void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
    switch (mode) {
      case 0: // any size change
        if ((r - l) != (orr - ol) || (b - t) != (ob - ot)) { activity.updateBottomOffset(false); activity.applyVideoSize(); activity.updatePipParams(); }
      break;
      default: // height change only
        if ((b - t) != (ob - ot)) { activity.updateBottomOffset(false); }
      break;
    }
  }
}
