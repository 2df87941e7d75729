/*
 * Focus listener bound to one FrameLayout. Type 0 refreshes that layout's update badge on any
 * focus change. Every other type recolours the IconView that must be the layout's first child: one
 * fixed colour while focused, and -1 otherwise.
 */
package app.ui;

import android.widget.FrameLayout;

public final class FocusDispatcher implements android.view.View.OnFocusChangeListener {
    public final int type;
    public final android.widget.FrameLayout layout;

    public FocusDispatcher(FrameLayout layout, int i) {
        this.type = i;
        this.layout = layout;
    }

    @Override
    public final void onFocusChange(android.view.View view, boolean hasFocus) {
        switch (this.type) {
            case 0 -> {
                android.widget.FrameLayout frameLayout = this.layout;
                app.ui.UpdateBadge.refresh(frameLayout);
            }
            default -> {
                android.widget.FrameLayout frameLayout = this.layout;
                ((app.ui.IconView) frameLayout.getChildAt(0)).setColor(hasFocus ? -15457229 : -1);
            }
        }
    }
}
