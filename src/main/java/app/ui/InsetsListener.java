/*
 * Applies window insets for one of two owners, chosen by mode. For a PlayerActivity (mode 0) it
 * stores the bottom inset and pads the top and bottom bars by the side insets, widened to any
 * display cutout. It also makes the bottom bar taller by the bottom inset and then refreshes the
 * bottom offset. In picture-in-picture, or while it is pending, only the stored inset and the
 * offset refresh happen. Other modes hand the insets to a ProfileActivity. The insets are always
 * returned unchanged.
 */
package app.ui;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.ProfileActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
  public final BaseActivity owner;
  public final int mode;
  public InsetsListener(BaseActivity owner, int mode) { this.mode = mode; this.owner = owner; }
  @Override public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
    if (mode == 0) {
      PlayerActivity activity = (PlayerActivity) owner;
      activity.bottomInset = insets.getSystemWindowInsetBottom();
      if (!(activity.inPictureInPicture || activity.pipPending)) {
        int left = insets.getSystemWindowInsetLeft();
        int right = insets.getSystemWindowInsetRight();
        // Keep controls clear of a display cutout
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
          left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
          right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
        }
        View topBar = activity.topBar;
        topBar.setPadding(DisplayUtil.dpToPx(activity, 20) + left, 0, DisplayUtil.dpToPx(activity, 16) + right, 0);
        activity.bottomBar.setPadding(DisplayUtil.dpToPx(activity, 20) + left, DisplayUtil.dpToPx(activity, 4),
            DisplayUtil.dpToPx(activity, 20) + right, DisplayUtil.dpToPx(activity, 4) + activity.bottomInset);
        ViewGroup.LayoutParams params = activity.bottomBar.getLayoutParams();
        // The bar height is 108dp plus the bottom inset; at density 1 with a 48 px inset that is
        // 156 px.
        params.height = DisplayUtil.dpToPx(activity, 108) + activity.bottomInset;
        activity.bottomBar.setLayoutParams(params);
      }
      activity.updateBottomOffset(false);
    } else {
      ((ProfileActivity) owner).applyInsets(insets);
    }
    return insets;
  }
}
