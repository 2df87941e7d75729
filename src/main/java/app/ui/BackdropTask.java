/*
 * Builds a small blurred backdrop from a source bitmap and then publishes it. Mode 0 cover-crops
 * the source into a 192x108 canvas and applies a two-pass box blur. It then posts a mode-1 task
 * carrying the result to DisplayUtil.mainHandler. Mode 1 stores the bitmap in
 * DisplayUtil.backgroundBitmap and invalidates every view registered in DisplayUtil.views. Both
 * modes compare their arg with DisplayUtil.generation, so work scheduled for a superseded
 * generation is dropped at either step.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

public final class BackdropTask implements Runnable {
    public final int arg;
    public final Bitmap bitmap;
    public final int mode;

    public BackdropTask(int arg, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.arg = arg;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                int arg = this.arg;
                Bitmap bitmap = this.bitmap;

                // A stale generation skips all work, so no mode-1 task is posted for it.
                if (arg == DisplayUtil.generation) {
                    int w = 192;
                    int h = 108;
                    Bitmap base = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(base);
                    RectF dest = new RectF(0, 0, w, h);

                    // With a null source, base stays transparent. The blur then writes alpha 255
                    // over zero RGB, so the result is opaque black.
                    if (bitmap != null) {
                        // Using the larger ratio fills the whole canvas (a cover crop). For a
                        // 400x300 source the scale is max(0.48, 0.36) = 0.48, giving sw = 192 and
                        // sh = 144.
                        float scale = Math.max(dest.width() / (float) bitmap.getWidth(), dest.height() / (float) bitmap.getHeight());
                        float sw = bitmap.getWidth() * scale;
                        float sh = bitmap.getHeight() * scale;
                        // The overflow is split around the canvas. Landscape sources center it:
                        // (144-108)*0.5 = 18 gives top = -18. Portrait sources crop only 22% of
                        // the overflow above, which keeps more of the upper part.
                        float top = dest.top - (sh - dest.height()) * ((bitmap.getHeight() > bitmap.getWidth()) ? 0.22f : 0.5f);

                        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                        canvas.drawBitmap(bitmap, null,
                                new RectF(dest.centerX() - sw / 2f, top, dest.centerX() + sw / 2f, top + sh),
                                bgPaint
                        );
                    }

                    int[] pixels = new int[w * h];
                    base.getPixels(pixels, 0, 192, 0, 0, 192, 108);

                    // Two-pass box blur: horizontal first, then vertical.
                    for (int pass = 0; pass < 2; pass++) {
                        // Reads come from pixels and writes go to the clone, so each output uses
                        // only the previous pass's values.
                        int[] blurred = pixels.clone();

                        for (int y = 0; y < h; y++) {
                            for (int x = 0; x < w; x++) {
                                int r = 0;
                                int g = 0;
                                int b = 0;
                                int count = 0;

                                // The 9-tap window is clamped at the edges, repeating border
                                // pixels. count is therefore always 9.
                                for (int i = -4; i <= 4; i++) {
                                    int xx = pass == 0 ? Math.max(0, Math.min(w - 1, x + i)) : x;
                                    int yy = pass == 1 ? Math.max(0, Math.min(h - 1, y + i)) : y;

                                    int c = pixels[yy * w + xx];

                                    r += (c >> 16) & 0xFF;
                                    g += (c >> 8) & 0xFF;
                                    b += c & 0xFF;

                                    count++;
                                }

                                // Alpha is forced to 255, so the backdrop is fully opaque whatever
                                // the source alpha was.
                                blurred[y * w + x] = (255 << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
                            }
                        }

                        pixels = blurred;
                    }

                    base.setPixels(pixels, 0, w, 0, 0, 192, 108);
                    // The result goes back with the same generation, so the mode-1 step can reject
                    // it if a newer request arrived meanwhile.
                    DisplayUtil.mainHandler.post(new BackdropTask(arg, base, 1));
                }
                return;

            default:
                arg = this.arg;
                bitmap = this.bitmap;

                if (arg == DisplayUtil.generation) {
                    DisplayUtil.backgroundBitmap = bitmap;

                    // Iterating over a copy of the key set lets the map change during the loop
                    // without a ConcurrentModificationException.
                    for (Object o : new ArrayList<>(DisplayUtil.views.keySet())) {
                        View v = (View) o;
                        if (v != null) v.invalidate();
                    }
                }

        }
    }
}
