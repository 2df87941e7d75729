package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import tv.dorsavik.iptv.HomeActivity;

/**
 * Sizes the cards of one home shelf to its scroller's width: five posters fill it when
 * fivePosters is set, otherwise as many whole cards as fit at their current width. Each poster
 * keeps its height-to-width ratio.
 */
public final class ShelfLayoutListener implements View.OnLayoutChangeListener {
    public final HomeActivity activity;
    public final HorizontalScrollView scroller;
    public final LinearLayout cardRow;
    public boolean fivePosters;

    public ShelfLayoutListener(HomeActivity activity, HorizontalScrollView scroller, LinearLayout cardRow) {
        this.activity = activity;
        this.scroller = scroller;
        this.cardRow = cardRow;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int available = scroller.getWidth() - scroller.getPaddingLeft() - scroller.getPaddingRight();
        if (available <= 0 || cardRow.getChildCount() == 0) return;
        LinearLayout.LayoutParams first = (LinearLayout.LayoutParams) cardRow.getChildAt(0).getLayoutParams();
        if (first.width <= 0) return;
        int gap = first.rightMargin;
        int count = fivePosters ? 5 : Math.max(1, (available + gap) / (first.width + gap));
        // The gaps between the visible cards come off the width first; 1000px with 12px gaps
        // gives five cards of 190px.
        int width = (available - gap * (count - 1)) / count;
        if (width <= 0 || width == first.width) return;
        // Applied after this layout pass; changing sizes inside it would be ignored.
        scroller.post(() -> resize(width));
    }

    private void resize(int width) {
        for (int i = 0; i < cardRow.getChildCount(); i++) {
            View child = cardRow.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            if (params.width <= 0 || params.width == width) continue;
            if (child instanceof PosterCardView) {
                ViewGroup.LayoutParams poster = ((PosterCardView) child).posterFrame.getLayoutParams();
                if (poster.height > 0) poster.height = poster.height * width / params.width;
            }
            params.width = width;
            child.setLayoutParams(params);
        }
    }
}
