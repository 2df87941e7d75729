/*
 * Single-method callback that hands a Bitmap to whoever implements it.
 */
package app.ui;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
