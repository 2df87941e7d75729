/*
 * BooleanSupplier that reports whether the ImageView held in an ArtworkTag still carries that same
 * tag, so work for a view that has since been given another tag can be recognized. Mode 0 also
 * requires the view to be shown and attached to a window; other modes check only the tag.
 */
package app.ui;

import android.widget.ImageView;

import java.lang.ref.Reference;
import java.util.function.BooleanSupplier;

public final class ImageTagCheck implements BooleanSupplier {
    public final ArtworkTag holder;
    public final int mode;

    public ImageTagCheck(ArtworkTag tag, int mode) {
        this.mode = mode;
        this.holder = tag;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.mode) {
            case 0: {
                ArtworkTag tag = this.holder;
                Reference imageRef = tag.imageRef;
                // The reference is read twice and both results are null-checked, since a Reference
                // can be cleared between reads.
                ImageView view = (ImageView) imageRef.get();
                ImageView taggedView = (ImageView) imageRef.get();
                return taggedView != null
                        && taggedView.getTag() == tag
                        && view != null
                        && view.isShown()
                        && view.isAttachedToWindow();
            }
            default: {
                ArtworkTag tag = this.holder;
                ImageView view = (ImageView) tag.imageRef.get();
                // The tag is compared by identity, so a different ArtworkTag with equal contents
                // does not match.
                return view != null && view.getTag() == tag;
            }
        }
    }
}
