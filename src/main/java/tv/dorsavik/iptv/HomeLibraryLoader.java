/*
 * Fetches the newest movies and series on a worker thread and posts the result back to the UI
 * thread. applyLibrary then rebuilds the hero and the poster row only when the result's
 * fingerprint differs from the last one. Every pass through applyLibrary while the screen is
 * attached reposts this runnable 15 seconds later, and that repost is what keeps the refresh loop
 * going. Each poster tile gets a FocusHighlight that calls highlightTile. That method updates the
 * featured item, the backdrops and the trailer, and it shares a pending-runnable map with
 * ZivoraHome so stopTrailer can cancel its delayed work.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.ArtworkCache;
import app.ui.MediaItem;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

// Loads the newest titles in the background and rebuilds the home row, repeating every 15 seconds.
class HomeLibraryLoader implements Runnable {
    final FrameLayout root;
    final Activity activity;
    /**
     * One-element array used as a mutable holder, so the fingerprint survives from one run to the
     * next. A null start value means the first result always rebuilds the row.
     */
    final String[] lastFingerprint;
    final TextView recentTitle;
    final LinearLayout posterRow;
    /**
     * Holds the featured MediaItem, or null when the row is empty. ZivoraHome, Backdrops and every
     * FocusHighlight read or write the same reference.
     */
    final AtomicReference featuredRef;
    /**
     * The four menu tiles above the row. Their down-focus targets are pointed at posters, and the
     * up-focus targets of the posters point back at them.
     */
    final View[] menuTiles;
    final TextView title;
    final TextView description;
    final ImageView artwork;
    final ImageView backdrop;
    final TextView watchButton;
    final ZivoraHome.Backdrops backdrops;
    final HorizontalScrollView scroll;
    final HomeTrailer trailer;

    HomeLibraryLoader(FrameLayout root, Activity activity, String[] lastFingerprint, TextView recentTitle, LinearLayout posterRow, AtomicReference featuredRef, View[] menuTiles, TextView title, TextView description, ImageView artwork, ImageView backdrop, TextView watchButton, ZivoraHome.Backdrops backdrops, HorizontalScrollView scroll, HomeTrailer trailer) {
        this.root = root;
        this.activity = activity;
        this.lastFingerprint = lastFingerprint;
        this.recentTitle = recentTitle;
        this.posterRow = posterRow;
        this.featuredRef = featuredRef;
        this.menuTiles = menuTiles;
        this.title = title;
        this.description = description;
        this.artwork = artwork;
        this.backdrop = backdrop;
        this.watchButton = watchButton;
        this.backdrops = backdrops;
        this.scroll = scroll;
        this.trailer = trailer;
    }

    @Override
    public void run() {
        // Once the screen is detached the loop stops here, because nothing reposts this runnable.
        if (!root.isAttachedToWindow()) {
            return;
        }
        Thread thread = new Thread(() -> {
            ArrayList items = new ArrayList();
            boolean demo = false;
            boolean failed;
            NexaLatestCache.begin(activity);
            try {
                Account account = Account.current(activity);
                demo = account != null && account.demo;
                // Both lists are requested with the same limit. For example, 30 movies plus 30
                // series gives up to 60 items, and the sort and truncation below keep only the 30
                // most recently added.
                items.addAll(ZivoraLatest.list(activity, "vod", "", "", 30, 0));
                items.addAll(ZivoraLatest.list(activity, "series", "", "", 30, 0));
                // Sorts newest first: comparing b to a on the added value puts the larger value
                // earlier.
                items.sort((Comparator<MediaItem>) (a, b) -> Long.compare(b.added, a.added));
                if (items.size() > 30) {
                    items.subList(30, items.size()).clear();
                }
                failed = false;
            } catch (Exception e) {
                Log.w("ZivoraHome", "Could not load recent titles", e);
                // Items gathered before the exception stay in the list and are still shown, but
                // they are never stored in the cache.
                failed = true;
            }
            if (!failed) {
                NexaLatestCache.store(activity, items, demo);
            }
            // Fingerprint of the result; the row is only rebuilt when it changes.
            StringBuilder sb = new StringBuilder();
            // Example fingerprint: "ok|account|vod:12:Name:url|series:7:Show:url|". Failure, demo
            // mode, item order and any change to a name or image all produce a different string.
            sb.append(failed ? "error|" : "ok|");
            sb.append(demo ? "demo|" : "account|");
            Iterator it = items.iterator();
            while (it.hasNext()) {
                MediaItem item = (MediaItem) it.next();
                sb.append(item.type).append(':').append(item.itemId).append(':').append(item.name).append(':').append(item.image).append('|');
            }
            String fingerprint = sb.toString();
            // The fetch may outlive the screen, so attachment is checked again before posting to
            // the view.
            if (!this.root.isAttachedToWindow()) {
                return;
            }
            // Effectively-final copies are needed for the lambda, because demo and failed are
            // assigned inside the try block.
            boolean isDemo = demo;
            boolean hasFailed = failed;
            root.post(() -> this.applyLibrary(fingerprint, isDemo, items, hasFailed));
        }, "zivora-home-library");
        (thread).start();
    }

    void applyLibrary(String fingerprint, boolean demo, ArrayList items, boolean failed) {
        if (!this.root.isAttachedToWindow()) {
            return;
        }
        // An identical fingerprint skips the whole rebuild, so focus and the current highlight
        // stay untouched. The repost at the end still happens.
        if (!fingerprint.equals(this.lastFingerprint[0])) {
            this.lastFingerprint[0] = fingerprint;
            this.recentTitle.setText(demo ? "Latest Movies & Series  ·  Demo" : "Latest Movies & Series");
            // Remembers which poster index held focus before the row is cleared, so focus can be
            // put back on the same position afterwards.
            int selectedIndex = -1;
            int i = 0;
            while (i < this.posterRow.getChildCount()) {
                if (this.posterRow.getChildAt(i).hasFocus()) {
                    selectedIndex = i;
                }
                i++;
            }
            MediaItem selected = (MediaItem)this.featuredRef.get();
            this.posterRow.removeAllViews();
            // Clears the down targets, which would otherwise name tiles that were just removed. In
            // the empty case they stay cleared.
            for (View view : this.menuTiles) {
                view.setNextFocusDownId(-1);
            }
            if (items.isEmpty()) {
                ZivoraHome.stopTrailer(this.activity);
                this.featuredRef.set(null);
                this.title.setText("Your entertainment awaits");
                this.description.setText(failed ? "Could not load recent titles. Trying again…" : "No English movies or series from this year yet.");
                this.artwork.setImageDrawable(null);
                this.backdrop.setImageDrawable(null);
                this.watchButton.setText("Browse movies");
                this.posterRow.addView(ZivoraHome.text(this.activity, failed ? "Could not load titles." : "No English releases from this year yet.", 12.0F, -5723468, false));
            } else {
                // Keeps the featured item if the new list still has the same type and itemId;
                // otherwise the newest item becomes featured.
                MediaItem selectedItem = (MediaItem) items.get(0);
                if (selected != null) {
                    Iterator it = items.iterator();
                    while (it.hasNext()) {
                        MediaItem item = (MediaItem) it.next();
                        if (item.type.equals(selected.type) && item.itemId.equals(selected.itemId)) {
                            selectedItem = item;
                            break;
                        }
                    }
                }

                this.featuredRef.set(selectedItem);
                this.trailer.selectFavorite(selectedItem);
                this.title.setText(selectedItem.name);
                this.title.setMaxLines(2);
                this.description.setText(demo ? "Cartoon sample: Big Buck Bunny, Blender Foundation, CC BY 3.0" : "English releases from this year");
                this.watchButton.setText("▶   Watch now");
                this.backdrops.show(selectedItem, null);
                // Preloads backdrops for the featured item and the next item, so moving one tile
                // to the right can show artwork already fetched.
                this.backdrops.warm(selectedItem);
                if (items.size() > 1) {
                    this.backdrops.warm((MediaItem) items.get(1));
                }

                View[] tiles = new View[items.size()];
                // Takes two ninths of the screen width after subtracting 72dp and 45dp, with a
                // floor of 100dp. Example at 1920px and density 2: (1920 − 144 − 90) × 2 / 9 =
                // 374px. That is above 200px, so tiles are 374 × 210px, since the height is width
                // × 9 / 16.
                int tileWidth = Math.max(ZivoraHome.dp(this.activity, 100.0F), ((int) ((this.activity.getResources().getDisplayMetrics().widthPixels - ZivoraHome.dp(this.activity, 72.0F)) - ZivoraHome.dp(this.activity, 45.0F)) * 2) / 9);

                for (int index = 0; index < items.size(); index++) {
                    MediaItem item2 = (MediaItem) items.get(index);
                    FrameLayout tile = new FrameLayout(this.activity);
                    tile.setId(View.generateViewId());
                    tile.setPadding(ZivoraHome.dp(this.activity, 3.0F), ZivoraHome.dp(this.activity, 3.0F), ZivoraHome.dp(this.activity, 3.0F), ZivoraHome.dp(this.activity, 3.0F));
                    tile.setBackground(ZivoraHome.bg(-13354427, 7.0F, 0, this.activity));
                    tile.setFocusable(true);
                    tile.setClickable(true);
                    tile.setContentDescription(item2.name);
                    tiles[index] = tile;

                    ImageView poster = new ImageView(this.activity);
                    poster.setScaleType(ImageView.ScaleType.FIT_XY);
                    tile.addView(poster, new FrameLayout.LayoutParams(-1, -1));
                    ZivoraProgress.add(tile, item2, false);
                    // The pivot sits on the left edge, so the 1.06 focus scale grows the tile
                    // rightwards and not over the tile to its left.
                    tile.setPivotX(0.0F);
                    tile.setOnFocusChangeListener(new FocusHighlight(this.activity, this.scroll, this.featuredRef, item2, this.title, this.backdrops, poster, this.root, items, index, this.trailer));
                    tile.setOnClickListener(v -> {
                        if (this.activity instanceof HomeActivity) {
                            ((HomeActivity) this.activity).openItem(item2);
                        }
                    });

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tileWidth, (tileWidth * 9) / 16);
                    if (index > 0) {
                        params.leftMargin = ZivoraHome.dp(this.activity, 9.0F);
                    }
                    this.posterRow.addView(tile, params);
                    ArtworkCache.load(this.activity, item2.image, poster, false, item2.name, false);
                }

                // A one-pixel-high spacer five tiles wide plus 45dp. It lets the scroller reach
                // the left edge of the last tiles, because smoothScrollTo cannot go past the end
                // of the content.
                this.posterRow.addView(new View(this.activity), new LinearLayout.LayoutParams((tileWidth * 5) + ZivoraHome.dp(this.activity, 45.0F), 1));

                for (int index = 0; index < items.size(); index++) {
                    // Maps a poster to the menu tile above it. With 4 or more items the divisor is
                    // 4, so tiles 0, 1 and 2 go up to menus 0, 1 and 2 and every later tile goes
                    // to menu 3. With 2 items, tile 0 goes to menu 0 and tile 1 to menu 2.
                    int row = Math.min(3, (index * 4) / Math.min(4, items.size()));
                    tiles[index].setNextFocusUpId(this.menuTiles[row].getId());
                    // Left and right wrap around the row. With 30 items, left from tile 0 goes to
                    // tile 29 and right from tile 29 goes to tile 0.
                    tiles[index].setNextFocusLeftId(tiles[(index + items.size() - 1) % items.size()].getId());
                    tiles[index].setNextFocusRightId(tiles[(index + 1) % items.size()].getId());
                }

                // The inverse mapping downward. With 4 or more items, menu m goes to tile m. With
                // 2 items the result is (1 × m) / 3, so menus 0–2 go to tile 0 and menu 3 goes to
                // tile 1.
                for (int menuIndex = 0; menuIndex < this.menuTiles.length; menuIndex++) {
                    this.menuTiles[menuIndex].setNextFocusDownId(tiles[((Math.min(4, items.size()) - 1) * menuIndex) / 3].getId());
                }

                // Focus is restored only if a poster had it before the rebuild. The index is
                // clamped to the new size, so a focus on tile 25 moves to tile 19 when only 20
                // items remain.
                if (selectedIndex >= 0) {
                    tiles[Math.min(selectedIndex, items.size() - 1)].requestFocus();
                }
            }
        }
        // Reached on every attached call, whether or not anything changed. This line is what
        // schedules the next refresh.
        this.root.postDelayed(this, 15000L);
    }

    /**
     * Draws the last cached result at once, without waiting for the network. Cached data is always
     * treated as a success.
     */
    public final void showCached() {
        NexaLatestCache.Snapshot snap = NexaLatestCache.get(activity);
        if (snap == null) return;
        applyLibrary(snap.fingerprint, snap.demo, snap.items, false);
        // Cancels the 15-second repost that applyLibrary just queued. The caller starts the loop
        // itself by posting the loader, and without this line two refresh loops would run.
        root.removeCallbacks(this);
    }

    /**
     * Applies or removes the focus look on a poster. The unfocused path only resets the
     * background, scale and elevation.
     */
    static void highlightTile(Activity activity, HorizontalScrollView scroll, AtomicReference reference, MediaItem item, TextView titleView, ZivoraHome.Backdrops backdrops, ImageView artworkView, FrameLayout root, ArrayList items, int position, HomeTrailer trailer, View view, boolean focused) {
        view.setBackground(ZivoraHome.bg(-13354427, 7.0F, focused ? -2242592 : 0, activity));
        view.setScaleX(focused ? 1.06F : 1.0F);
        view.setScaleY(focused ? 1.06F : 1.0F);
        view.setElevation(focused ? ZivoraHome.dp(activity, 8.0F) : 0.0F);
        if (focused) {
            // Posted so the scroll uses the tile's position after the pending layout pass,
            // bringing the focused tile to the left edge.
            view.post(() -> scroll.smoothScrollTo(view.getLeft(), 0));
            reference.set(item);
            titleView.setText(item.name);
            ZivoraHome.stopTrailer(activity);
            // Shows the item at once, using the tile's loaded poster as a placeholder while the
            // larger artwork loads.
            backdrops.show(item, artworkView.getDrawable());
            // Preloading the neighbours and starting the trailer wait 500ms. When focus moves
            // quickly across tiles, each earlier runnable finds that its view no longer has focus
            // and does nothing.
            Runnable runnable = () -> {
                if (view.hasFocus() && root.isAttachedToWindow()) {
                    backdrops.warm(item);
                    if (items.size() > 1) {
                        backdrops.warm((MediaItem)items.get((position + 1) % items.size()));
                        backdrops.warm((MediaItem)items.get((position + items.size() - 1) % items.size()));
                    }
                    trailer.selectFavorite(item);
                }
            };
            // Recorded per screen so ZivoraHome.stopTrailer can cancel it. A later focus
            // overwrites the entry, and the earlier runnable stays queued but is cut off by its
            // hasFocus check.
            ZivoraHome.pendingTrailers.put(root, runnable);
            root.postDelayed(runnable, 500L);
        }
    }
}
