/*
 * Reacts to focus moving onto or off one card of a home shelf. Each card gets its own listener
 * holding its shelf view, its index, the shelf's item list and its item. Losing focus clears the
 * highlight and stops the home trailer. Gaining focus highlights the card, announces its place and
 * shows the item in the hero area, then scrolls the page.
 */
package app.ui;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.dorsavik.iptv.HomeActivity;

/** Focus callback for a card on a home shelf. */
public final class ShelfFocusListener implements View.OnFocusChangeListener {
    public final HomeActivity activity;
    public final PosterCardView shelf;
    public final String shelfTitle;
    public final int index;
    public final ArrayList items;

    public final MediaItem category;
    public final TextView titleLabel;

    /** Stores the values needed by the callback when it runs. */
    public ShelfFocusListener(HomeActivity activity, PosterCardView shelf, String shelfTitle, int index, ArrayList items, MediaItem category, TextView titleLabel) {
        this.activity = activity;
        this.shelf = shelf;
        this.shelfTitle = shelfTitle;
        this.index = index;
        this.items = items;
        this.category = category;
        this.titleLabel = titleLabel;
    }

    @Override
    public final void onFocusChange(View v, boolean focused) {
        final HomeActivity a = activity;
        PosterCardView s = shelf;

        s.setHighlighted(focused);
        if (!focused) {
            a.stopHomeTrailer();
        }
        if (focused) {
            // The position is announced one-based, so index 2 in a shelf of 10 items reads "Title
            // ·  3 of 10".
            a.announceFocus(s, shelfTitle + "  ·  " + (index + 1) + " of " + items.size());
            a.showHeroItem(category);
            a.focusHomeShelf(shelfTitle);
            ScrollView sv = a.scrollView;
            // The page scrolls so the shelf title sits 70dp below the top, clamped at 0. Live
            // items and the Trending, Latest Movies and Latest Series shelves scroll to the very
            // top instead.
            int top = Math.max(0, titleLabel.getTop() - DisplayUtil.dpToPx(a, 70));
            if ("live".equals(category.type)) top = 0;
            if ("Trending".equals(shelfTitle) || "Latest Movies".equals(shelfTitle) || "Latest Series".equals(shelfTitle)) {
                top = 0;
            }
            sv.smoothScrollTo(0, top);
        }
    }
}
