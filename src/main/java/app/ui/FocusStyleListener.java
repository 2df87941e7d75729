/*
 * Restyles one side-menu item whenever its focus changes by swapping the frame background, the
 * icon tint, and the label color and weight. Each instance is bound to one item's frame, icon and
 * label. Its selected flag is final, so the listener reflects the selection as it stood when the
 * listener was built.
 */
package app.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class FocusStyleListener implements View.OnFocusChangeListener {
    public final SideMenuController holder;
    public final FrameLayout frame;
    public final boolean selected;
    public final IconView icon;
    public final TextView label;

    public FocusStyleListener(SideMenuController holder, FrameLayout frame, boolean selected, IconView icon, TextView label) {
        this.holder = holder;
        this.frame = frame;
        this.selected = selected;
        this.icon = icon;
        this.label = label;
    }

    /**
     * Focus gives a solid background. When unfocused, only the selected item keeps its tab
     * indicator and the others have none. Focus makes the label bold.
     */
    @Override
    public void onFocusChange(View view, boolean focused) {
        // The holder's context is cast to BaseActivity for the drawable helpers, so a context of
        // any other type throws ClassCastException here.
        BaseActivity context = (BaseActivity) this.holder.context;
        Drawable background;
        if (focused) {
            background = UiHelper.createSolidBackground(context, 24, -1);
        } else {
            // A null background clears the focus background, so an unselected item shows nothing
            // once focus leaves it.
            background = this.selected ? UiHelper.createTabIndicator(context, 24) : null;
        }
        this.frame.setBackground(background);

        // Icon and label colors are both set on every call, so the item never keeps a style from
        // its previous focus state.
        this.icon.setColor(focused ? -15325899 : -2956818);
        this.label.setTextColor(focused ? -1 : -3023896);
        this.label.setTypeface(Typeface.create("sans-serif",
                focused ? Typeface.BOLD : Typeface.NORMAL));
    }
}
