/*
 * Focus listener for one poster card on the My List screen. The card's highlight always follows
 * focus. When the card gains focus, the listener records in the activity the row (the owner's
 * selectedIndex), the column (this card's position) and the item key. It then announces the focus
 * under "Favorites" and, for non-live items, requests the item's image with a FavoriteCallback.
 */
package app.ui;

import android.view.View;

import tv.dorsavik.iptv.MyListActivity;

public final class FavoriteFocusListener implements View.OnFocusChangeListener {
    public final MyListLayout owner;
    public final PosterCardView panel;
    public final int position;
    public final MediaItem item;

    public FavoriteFocusListener(MyListLayout owner, PosterCardView panel, int position, MediaItem favorite) {
        this.owner = owner;
        this.panel = panel;
        this.position = position;
        this.item = favorite;
    }

    @Override
    public final void onFocusChange(View v, boolean focused) {
        MyListLayout adapter = this.owner;
        MyListActivity activity = adapter.activity;
        PosterCardView card = this.panel;
        // The highlight is set before the early return, so it is cleared when focus leaves the
        // card.
        card.setHighlighted(focused);
        if (!focused) return;
        activity.selectedRow = adapter.selectedIndex;
        activity.selectedColumn = this.position;

        MediaItem item = this.item;
        activity.selectedKey = MyListActivity.itemKey(item);

        activity.announceFocus(card, "Favorites");
        // Live items skip the artwork request; other types load their image with a
        // FavoriteCallback in mode 2.
        if (!item.type.equals("live"))
            ArtworkCache.request(
                    activity,
                    item.image,
                    true,
                    new FavoriteCallback(adapter, item, 2),
                    new AlwaysTrueSupplier(),
                    false,
                    false
            );
    }
}
