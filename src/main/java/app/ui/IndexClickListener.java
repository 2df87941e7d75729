package app.ui;

import android.view.View;

// Shows the item at a fixed index of the owning view when clicked.
public final class IndexClickListener implements View.OnClickListener {

    public final FeaturedView owner;
    /**
     * The index is fixed when the listener is built, so every click shows the same item.
     */
    public final int index;

    public IndexClickListener(FeaturedView owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        owner.showItem(index);
    }
}
