/*
 * A focus listener whose styling depends on mode. Mode 0 styles a hero button: the icon and
 * rounded background swap colors, and on focus the activity announces "Hero / label" and scrolls
 * to the top. Mode 1, used by the three-argument constructor, gives an icon button a white
 * background only while it is focused. Any other mode styles a profile setting row and animates
 * its scale over 130 ms.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.dorsavik.iptv.CategoryVisibility;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.ProfileActivity;

public final class FocusStyler implements View.OnFocusChangeListener {
    public final int mode;
    public final BaseActivity host;
    /**
     * This is the FrameLayout box for modes 0 and 1, and a GradientDrawable for other modes.
     */
    public final Object first;
    /**
     * This is the label String for mode 0, an IconView for mode 1 and a TextView for other modes;
     * a wrong type throws ClassCastException on the first focus change.
     */
    public final Object second;

    public FocusStyler(FrameLayout box, HomeActivity home, IconView icon) {
        mode = 1;
        first = box;
        host = home;
        second = icon;
    }

    public FocusStyler(BaseActivity host, Object first, Object second, int mode) {
        this.mode = mode;
        this.host = host;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onFocusChange(View v, boolean focused) {
        switch (mode) {
            case 0:
                HomeActivity activity = (HomeActivity) host;
                FrameLayout box = (FrameLayout) first;
                String label = (String) second;
                // Mode 0 needs the box's first child to be an IconView.
                IconView icon = (IconView) box.getChildAt(0);
                icon.setColor(focused ? 0xff152737 : Color.WHITE);
                box.setBackground(focused ? UiHelper.createSolidBackground(activity, 24,
                        0xffffffff) : new RoundedBackground(box, 24f, false));
                if (focused) {
                    activity.announceFocus(box, "Hero / " + label);
                    activity.scrollView.smoothScrollTo(0, 0);
                }
                break;
            case 1:
                FrameLayout base = (FrameLayout) first;
                HomeActivity current = (HomeActivity) host;
                IconView child = (IconView) second;
                base.setBackground(focused
                        ? UiHelper.createSolidBackground(current, 24, 0xffffffff) : null);
                child.setColor(focused ? 0xff162535 : 0xffd2e1ee);
                break;
            default:
                ProfileActivity profile = (ProfileActivity) host;
                GradientDrawable background = (GradientDrawable) first;
                TextView labelView = (TextView) second;
                CategoryVisibility.styleSetting(v, focused);
                labelView.setTextColor(Color.WHITE);
                // Grows the row by 2.5% while focused and returns it to full size when focus
                // leaves.
                v.animate().scaleX(focused ? 1.025f : 1f).scaleY(focused ? 1.025f : 1f)
                        .setDuration(130).start();
                break;
        }
    }
}
