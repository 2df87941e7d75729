/*
 * Receives the result of a PixelCopy request and, only when the copy succeeded, passes the
 * captured bitmap to DisplayUtil.setBackgroundBitmap with false.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.PixelCopy;

public final class FrameCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final Bitmap bitmap;

    public FrameCopyListener(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        if (result == PixelCopy.SUCCESS) {
            DisplayUtil.setBackgroundBitmap(bitmap, false);
        }
    }
}
