package app.ui;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * The tag ArtworkCache.load puts on an ImageView: which URL the view is waiting for and whether
 * the large variant was asked for. A later load replaces the tag, so callbacks for an earlier URL
 * can tell they are stale by comparing the view's tag with their own.
 */
public final class ArtworkTag {
    /** Held weakly, so a pending load does not keep the view (and its activity) alive. */
    public final WeakReference imageRef;
    public final String key;
    public final boolean large;

    public ArtworkTag(ImageView view, String url, boolean large) {
        this.imageRef = new WeakReference(view);
        this.key = url != null ? url : "";
        this.large = large;
    }
}
