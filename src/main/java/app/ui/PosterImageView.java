/*
 * Recomputes its scaling whenever its size or its drawable changes, because either can arrive
 * first and the matrix depends on both.
 */
package app.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public final class PosterImageView extends ImageView {
    // Portrait artwork in a wide view is scaled to fill and anchored near the top.
    public final void updateScale() {
        Drawable drawable = getDrawable();
        // Until both the drawable and a measured size exist there is nothing to fit, so the other
        // trigger will run it later.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        // Wide means width more than 1.2 times height; portrait means the image is taller than it
        // is wide.
        if (getWidth() > getHeight() * 1.2f && drawableHeight > drawableWidth) {
            setScaleType(ImageView.ScaleType.MATRIX);
            // The larger ratio makes the image cover the view: a 1200x600 view and a 400x600 image
            // give max(3, 1) = 3, or 1200x1800.
            float scale = Math.max((float) getWidth() / drawableWidth, (float) getHeight() / drawableHeight);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Centred horizontally, with the vertical overflow split 18% above: (600 - 1800) *
            // 0.18 = -216, so 216 px are cropped at the top.
            matrix.postTranslate((getWidth() - (drawableWidth * scale)) / 2.0f, (getHeight() - (drawableHeight * scale)) * 0.18f);
            setImageMatrix(matrix);
        } else if (getScaleType() == ImageView.ScaleType.MATRIX) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    @Override
    public final void onSizeChanged(int i, int i2, int oldw, int oldh) {
        super.onSizeChanged(i, i2, oldw, oldh);
        updateScale();
    }

    @Override
    public final void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateScale();
    }

    public PosterImageView(Context context) {
        super(context);
    }
}
