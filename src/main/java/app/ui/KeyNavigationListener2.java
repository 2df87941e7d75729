/*
 * Handles D-pad key-down events for two kinds of view, chosen by mode, and returns true for the
 * keys it consumes. In mode 0, right focuses the panel, left and down call the navigator's moves,
 * and up is swallowed. In the other mode, down moves focus down, left focuses the last child of
 * itemRow, and up and right are swallowed. Key-up events and all other keys pass through.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class KeyNavigationListener2 implements View.OnKeyListener {
  public final BaseActivity2 navigator;
  public final FrameLayout panel;
  public final int mode;
  public KeyNavigationListener2(BaseActivity2 n, FrameLayout p, int mode) { this.mode = mode; this.navigator = n; this.panel = p; }
  @Override public final boolean onKey(View v, int keyCode, KeyEvent e) { 
    if (mode == 0) {
      if (e.getAction() == KeyEvent.ACTION_DOWN) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { panel.requestFocus(); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { navigator.moveFocusLeft(); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { navigator.moveFocusDown(); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return true;
      }
    } else {
      if (e.getAction() == KeyEvent.ACTION_DOWN) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { navigator.moveFocusDown(); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
          ViewGroup container = navigator.itemRow;
          // When itemRow is null, left is not consumed and falls through to the final return
          // false.
          if (container != null) { container.getChildAt(container.getChildCount() - 1).requestFocus(); return true; }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return true;
      }
    }
    return false; 
  }
}
