package app.ui;

import android.graphics.Bitmap;

import tv.dorsavik.iptv.BrowseActivity;

/**
 * Kind 0: the artwork of a browse grid selection; it becomes the backdrop only while that item is
 * still the selected one.
 */
public final class FetchCallback implements BitmapCallback {
    public final SelectionListener listener;
    public final MediaItem item;
    public final int kind;

    public FetchCallback(SelectionListener listener, MediaItem item, int kind) {
        this.listener = listener;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        BrowseActivity activity = (BrowseActivity) listener.target;
        int index = activity.focusedIndex;
        if (bitmap == null || !UiHelper.isActivityAlive(activity)) return;
        if (index >= 0 && index < activity.items.size() && activity.items.get(index) == item) {
            DisplayUtil.setBackgroundBitmap(bitmap, false);
        }
    }
}
