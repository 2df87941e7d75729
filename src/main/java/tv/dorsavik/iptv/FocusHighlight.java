/*
 * Focus listener for one poster tile in the home row. It holds everything the tile's highlight
 * needs, taken when the tile is built. On each focus change it hands that state, the view and the
 * focus flag to HomeLibraryLoader.highlightTile. HomeLibraryLoader makes one per tile and shares
 * the featured-item reference and the whole item list among them.
 */
package tv.dorsavik.iptv;

import app.ui.MediaItem;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class FocusHighlight implements View.OnFocusChangeListener {
    public final Activity activity;
    public final HorizontalScrollView scroll;
    /**
     * Featured-item holder shared with the loader and the hero's Watch button; gaining focus
     * overwrites it with this tile's item.
     */
    public final AtomicReference reference;
    public final MediaItem item;
    public final TextView titleView;
    public final ZivoraHome.Backdrops backdrops;
    public final ImageView artworkView;
    public final FrameLayout root;
    /**
     * The full row list, which together with position lets the highlight preload the
     * wrapped-around neighbours on either side.
     */
    public final ArrayList list;
    public final int position;
    public final HomeTrailer trailer;

    public FocusHighlight(Activity activity, HorizontalScrollView scroll, AtomicReference reference, MediaItem item, TextView titleView, ZivoraHome.Backdrops backdrops, ImageView artworkView, FrameLayout root, ArrayList list, int position, HomeTrailer trailer) {
        this.activity = activity;
        this.scroll = scroll;
        this.reference = reference;
        this.item = item;
        this.titleView = titleView;
        this.backdrops = backdrops;
        this.artworkView = artworkView;
        this.root = root;
        this.list = list;
        this.position = position;
        this.trailer = trailer;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        AtomicReference atomicReference = this.reference;
        HomeLibraryLoader.highlightTile(activity, this.scroll, atomicReference, item, titleView, this.backdrops, artworkView, root, list, position, trailer, view, hasFocus);
    }
}
