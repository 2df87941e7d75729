package app.ui;

import android.view.View;
import android.view.WindowInsets;

/** Pads the phone screen's root by the system bar insets, so content stays clear of the bars. */
public final class InsetsListener2 implements View.OnApplyWindowInsetsListener {
  @Override public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
    v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    return insets;
  }
}
