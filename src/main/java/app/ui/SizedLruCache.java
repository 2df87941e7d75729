package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Caches values under a size budget: kind 0 counts bitmaps by their allocated bytes, and any other
 * kind counts CacheEntry values by their sizeEstimate, so maxSize is measured in that same unit.
 */
public final class SizedLruCache extends LruCache {
    public final int kind;
    public SizedLruCache(int maxSize, int kind) { super(maxSize); this.kind = kind; }

    @Override public final int sizeOf(Object key, Object value) {
        switch (kind) {
            case 0: return ((Bitmap) value).getAllocationByteCount();
            default: return ((CacheEntry) value).sizeEstimate;
        }
    }
}
