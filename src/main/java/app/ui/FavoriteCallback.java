package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;

import org.json.JSONObject;

import tv.dorsavik.iptv.BrowseActivity;
import tv.dorsavik.iptv.MyListActivity;

/**
 * kind fixes what owner and value are: 2 a MyListLayout and the MediaItem whose artwork is
 * loading (BitmapCallback), 3 the SideMenuController and the section whose folder list was used
 * (ResultCallback). Kinds 1 (FeaturedView, JsonCallback) and 4 (PlayerActivity, ItemAction) are
 * made by the mobile home and the player; their cases belong to those screens.
 */
public final class FavoriteCallback implements JsonCallback, BitmapCallback, ResultCallback, ItemAction {
    public final Object owner;
    public final Object value;
    public final int kind;

    public FavoriteCallback(Object owner, Object value, int kind) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if (kind != 2) return;
        MyListLayout row = (MyListLayout) owner;
        MediaItem item = (MediaItem) value;
        // The backdrop changes only while the item is still the selected one.
        if (bitmap != null && row.activity.selectedKey.equals(MyListActivity.itemKey(item))
                && UiHelper.isActivityAlive(row.activity)) {
            DisplayUtil.setBackgroundBitmap(bitmap, false);
        }
    }

    /**
     * The folder chosen in the side menu's list opens in the browse grid.
     */
    @Override
    public void accept(Object result) {
        if (kind != 3) return;
        SideMenuController menu = (SideMenuController) owner;
        LabelledValue folder = (LabelledValue) result;
        menu.launchActivity(BrowseActivity.class, new Intent().putExtra("type", (String) value)
                .putExtra("folder", folder.label).putExtra("title", folder.value));
    }

    @Override
    public void onJsonLoaded(JSONObject json) {
    }

    @Override
    public void accept(Object screen, MediaItem item) {
    }
}
