/*
 * A list built for focus-driven navigation, with no divider, a transparent selector, no scrollbar
 * or overscroll and a 12 dp fading edge. Every draw pass clears child backgrounds and tells the
 * listener, for each visible child, whether it is the focused selected row. It then paints the
 * outline drawable at the selected child's bounds before the children are drawn, so they paint on
 * top of it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;

/** Draws an outline over the selected row while the list has focus. */
public final class FocusListView extends ListView {
    public final GradientDrawable focusDrawable;
    public FocusListener listener;

    public FocusListView(BaseActivity c) {
        super(c);
        focusDrawable = UiHelper.createOutlineBackground(c, 10);
        setDivider(null);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setVerticalFadingEdgeEnabled(true);
        setFadingEdgeLength(DisplayUtil.dpToPx(c, 12f));
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        int selected = getSelectedItemPosition();
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getBackground() != null) child.setBackground(null);
            if (listener != null) {
                listener.onFocus(child, hasFocus()
                        && getFirstVisiblePosition() + index == selected,
                        getFirstVisiblePosition() + index);
            }
        }
        View selectedView = getSelectedView();
        if (hasFocus() && selectedView != null) {
            int save = canvas.save();
            // Clipping to the list bounds, undone by restoreToCount, keeps the outline of a partly
            // scrolled row inside the list.
            canvas.clipRect(0, 0, getWidth(), getHeight());
            focusDrawable.setBounds(selectedView.getLeft(), selectedView.getTop(),
                    selectedView.getRight(), selectedView.getBottom());
            focusDrawable.draw(canvas);
            canvas.restoreToCount(save);
        }
        super.dispatchDraw(canvas);
    }
}
