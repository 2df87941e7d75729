package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;

import tv.dorsavik.iptv.ParentalControl;
import tv.dorsavik.iptv.Translation;

/** Small callback adapter that forwards to another lambda or callback. */
public final class CallbackAdapter implements BitmapCallback, FocusListener, EmptyMarker, ResultCallback, ResolvingDataSource.Resolver {
    /**
     * Selects which behaviour accept runs.
     */
    public final int kind;

    public final Object owner;

    /** Stores the target callback for this adapter. */
    public CallbackAdapter(int o, Object owner) {
        this.kind = o;
        this.owner = owner;
    }

    @Override
    public void accept(Object o) {
        // Kind 3 opens a live category.
        switch (kind) {
            case 3 -> {
                LiveTvLayout panel = (LiveTvLayout) owner;
                LabelledValue category = (LabelledValue) o;
                // Assignment, not comparison: hoverPending takes hoverLoad's value, and when that
                // is true autoAll is cleared.
                if (panel.hoverPending = panel.hoverLoad) {
                    panel.autoAll = false;
                }
                // Parental control may take over the selection; nothing else happens then.
                if (ParentalControl.interceptLive(panel, category)) return;
                TextView status = panel.emptyMessage;
                View pane = panel.folderPanel;
                TextView title = panel.channelsTitle;
                View list = panel.channelList;
                ArrayList channels = panel.favoriteList;
                // same category already open: just move focus into its channels
                if (panel.channelsOpen && panel.currentFolder.equals(category.id) && !channels.isEmpty()) {
                    list.requestFocus();
                    return;
                }
                // A different category resets paging: count 0, end not reached, loading on, old
                // channels cleared.
                panel.generation++;
                panel.channelsOpen = true;
                panel.currentFolder = category.id;
                // The page offset is favoriteList.size(), so clearing the list below resets it.
                panel.hasMore = true;
                panel.loading = true;
                channels.clear();
                panel.preview.setChannel(null);
                Translation.setText(title, category.name);
                title.setTypeface(UiHelper.pickTypeface(title, 500));
                // Shows "120 channels" when the count is known, plain "Channels" when it is 0 or
                // less.
                Translation.setText(panel.groupLabel, category.count > 0 ? category.count + " channels" : "Channels");
                // Changing the width in place needs requestLayout to take effect.
                pane.getLayoutParams().width = panel.channelPaneWidth;
                pane.requestLayout();
                // The channel pane is built GONE; opening a group shows it.
                pane.setVisibility(View.VISIBLE);
                panel.channelsHeader.setVisibility(View.VISIBLE);
                list.setVisibility(View.VISIBLE);
                Translation.setText(status, "Loading channels\u2026");
                status.setVisibility(View.VISIBLE);
                // Notified after clearing so the list drops the old category's rows at once.
                panel.channelAdapter.notifyDataSetChanged();
                // When opened by hover, focus stays where it is; otherwise it moves to the pane
                // anchor.
                if (!panel.hoverLoad) panel.channelsHeader.requestFocus();
                // loadMoreChannels() would return at once, as loading is already set: start the first page here.
                UiHelper.loaderPool.execute(new ListUpdateTask(panel, panel.currentFolder, 0, panel.generation, 1));
            }
        }
    }

    /**
     * Forwards to the dialog with the view as a TextView and the int as the item position; the
     * boolean is not used.
     */
    @Override
    public final void onFocus(View outerThis, boolean outerThis2, int owner) { ((SeasonEpisodeDialog)this.owner).bindSeasonItem((TextView)outerThis, owner); }

    /**
     * The bitmap is set only if the image still exists and its tag is still this ArtworkTag, so a
     * reused view keeps its newer image.
     */
    @Override
    public final void onBitmapLoaded(Bitmap o) { ArtworkTag w = (ArtworkTag)this.owner; ImageView image = (ImageView)w.imageRef.get(); if (image != null && image.getTag() == w) { image.setImageBitmap(o); } }

    /**
     * Kind 4, the player's data source resolver: the request is passed on unchanged.
     */
    @Override
    public DataSpec resolveDataSpec(DataSpec dataSpec) { return dataSpec; }
}
