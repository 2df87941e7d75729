package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

import tv.dorsavik.iptv.BrowseActivity;
import tv.dorsavik.iptv.DetailsActivity;
import tv.dorsavik.iptv.MyListActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.Translation;

/**
 * kind fixes what owner and value are: 1 a FeaturedView and the MediaItem whose details are
 * loading (JsonCallback), 2 a MyListLayout and the MediaItem whose artwork is loading
 * (BitmapCallback), 3 the SideMenuController and the section whose folder list was used
 * (ResultCallback), 4 the PlayerActivity and the series' EpisodeParser (ItemAction: the episode
 * chosen in the episodes dialog).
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
                .putExtra("folder", folder.id).putExtra("title", folder.name));
    }

    /**
     * The featured item's details fill its meta line and overview, unless the carousel has moved
     * on meanwhile.
     */
    @Override
    public void onJsonLoaded(JSONObject json) {
        if (kind != 1) return;
        FeaturedView view = (FeaturedView) owner;
        MediaItem item = (MediaItem) value;
        if (json == null || view.items.isEmpty() || view.items.get(view.selectedIndex) != item) return;
        JSONObject info = json.optJSONObject("info");
        if (info == null) info = new JSONObject();
        Translation.setText(view.subtitleView, DetailsActivity.buildMetaLine(item, info));
        view.subtitleView.setVisibility(view.subtitleView.length() > 0 ? View.VISIBLE : View.GONE);
        String overview = DetailsActivity.stripMarkup(info.optString("plot", info.optString("description", "")));
        Translation.setText(view.overviewView, overview);
        view.overviewView.setVisibility(overview.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The chosen episode plays, with its season as the episode list.
     */
    @Override
    public void accept(Object season, MediaItem episode) {
        if (kind != 4) return;
        ArrayList<MediaItem> episodes = ((EpisodeParser) value).episodesBySeason.get((String) season);
        ((PlayerActivity) owner).playItem(episode, episodes != null ? episodes : new ArrayList<>());
    }
}
