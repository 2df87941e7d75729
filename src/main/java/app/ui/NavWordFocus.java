/*
 * Styles word-like text controls for focus: a focused label gets dark text on a light rounded
 * fill, a selected but unfocused label gets a dark fill, and any other label gets no background.
 * It can be attached as a focus listener or called directly through style.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.widget.TextView;

/**
 * Focus styling for word-like text controls. A focused label receives an
 * explicit rounded focus fill instead of relying on colour alone.
 */
public final class NavWordFocus implements View.OnFocusChangeListener {

    public static void style(TextView view, boolean focused) {
        // The padding is saved first because setBackground can replace it with the drawable's
        // padding, and every branch restores it afterwards.
        final int left = view.getPaddingLeft(), top = view.getPaddingTop(),
                right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        if (focused) {
            view.setTextColor(0xff102033);
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(0xffd9dce1);
            fill.setCornerRadius(DisplayUtil.dpToPx(view.getContext(), 8));
            // The fill is inset 4 dp top and bottom, so it sits inside the label's height.
            view.setBackground(inset(fill, DisplayUtil.dpToPx(view.getContext(), 4)));
            view.setPadding(left, top, right, bottom);
        } else {
            view.setTextColor(0xffeaf0f8);
            // Selection is only checked while the label is unfocused, so a caller that changes
            // selection must call style again.
            if (view.isSelected()) {
                GradientDrawable fill = new GradientDrawable();
                fill.setColor(0xff25394b);
                fill.setCornerRadius(DisplayUtil.dpToPx(view.getContext(), 8));
                view.setBackground(inset(fill, DisplayUtil.dpToPx(view.getContext(), 4)));
                view.setPadding(left, top, right, bottom);
            } else {
                view.setBackground(null);
                view.setPadding(left, top, right, bottom);
            }
        }
    }

    private static Drawable inset(Drawable drawable, int vertical) {
        return new InsetDrawable(drawable, 0, vertical, 0, vertical);
    }

    @Override public final void onFocusChange(View view, boolean focused) {
        // The cast requires the listener to be attached only to TextViews.
        style((TextView) view, focused);
    }
}
