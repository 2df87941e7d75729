/*
 * Drawable that paints a rounded panel over a shared blurred backdrop. draw() clips to the rounded
 * path and draws the slice of DisplayUtil.backgroundBitmap that sits behind the view on screen. It
 * then adds a tint fill and a vertical gloss gradient. After restoring the clip it strokes a
 * diagonal gradient border. The constructor registers the target in DisplayUtil.views, so views
 * are invalidated when a new backdrop is published. One Paint is reused across every step, so each
 * step resets the shader, style, alpha and filter it changes.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class RoundedBackground extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final float radius;
    public final boolean translucent;
    public final View target;
    public boolean focused;
    public boolean pressed;
    public boolean showBackdrop = true;
    /**
     * A grayscale filter applied only to the backdrop; set on non-TV devices and cleared by
     * setColorFilter.
     */
    private ColorFilter backdropFilter;

    public RoundedBackground(View target, float radius, boolean translucent) {
        this.target = target;
        // radius is taken in dp and stored in pixels.
        this.radius = DisplayUtil.dpToPx(target.getContext(), radius);
        this.translucent = translucent;

        if (!LibraryUtils.isTelevision(target.getContext())) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.0F);
            backdropFilter = new ColorMatrixColorFilter(matrix);
        }

        // Registration makes this view redraw whenever a new backdrop bitmap is set.
        DisplayUtil.views.put(target, Boolean.TRUE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF rect = new RectF(bounds);
        // The 1 px inset keeps part of the centered border stroke inside the drawable's bounds.
        rect.inset(1.0F, 1.0F);

        Path path = new Path();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);

        canvas.save();
        // Clipping makes the backdrop and both fills follow the rounded corners.
        canvas.clipPath(path);

        // Draw the shared blurred backdrop aligned to the screen.
        if (showBackdrop && DisplayUtil.backgroundBitmap != null) {
            int[] location = new int[2];
            target.getLocationOnScreen(location);

            View root = target.getRootView();
            paint.setShader(null);
            paint.setAlpha(translucent ? 125 : 180);
            // The previous filter is saved and restored at the end, so the grayscale filter
            // affects only the backdrop and not the fills.
            ColorFilter previousFilter = paint.getColorFilter();
            if (backdropFilter != null) {
                paint.setColorFilter(backdropFilter);
            }

            // The bitmap is stretched over the whole screen and offset by the view's screen
            // position, so each view shows the part behind it. A view at (100, 200) on a 1920x1080
            // screen gets the destination rect (-100, -200, 1820, 880).
            canvas.drawBitmap(
                    DisplayUtil.backgroundBitmap,
                    null,
                    new RectF(
                            -location[0],
                            -location[1],
                            Math.max(root.getWidth(), target.getResources().getDisplayMetrics().widthPixels) - location[0],
                            Math.max(root.getHeight(), target.getResources().getDisplayMetrics().heightPixels) - location[1]
                    ),
                    paint
            );

            paint.setAlpha(255);
            paint.setColorFilter(previousFilter);
        }

        // setColor also replaces the alpha set for the backdrop. Translucent panels vary with the
        // pressed state and opaque ones with the focused state.
        paint.setColor(
                translucent
                        ? (pressed ? -535551952 : -1072422864)
                        : (focused ? -1469936739 : 1799049828)
        );

        canvas.drawRect(rect, paint);

        paint.setShader(new LinearGradient(
                0.0F,
                rect.top,
                0.0F,
                rect.bottom,
                new int[]{
                        focused ? 1676737535 : 854718463,
                        115996671,
                        371935329
                },
                new float[]{0.0F, 0.45F, 1.0F},
                Shader.TileMode.CLAMP
        ));

        canvas.drawRect(rect, paint);
        paint.setShader(null);
        // The clip is restored before the border so the stroke is not cut by the clip path.
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtil.dpToPx(target.getContext(), focused ? 1.6F : 0.7F));

        paint.setShader(new LinearGradient(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom,
                new int[]{
                        focused ? -1640193 : 2029058815,
                        306934151,
                        focused ? -1176965121 : 676687748
                },
                new float[]{0.0F, 0.55F, 1.0F},
                Shader.TileMode.CLAMP
        ));

        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setShader(null);
        // The style is reset to FILL because the next draw starts with fills on this shared paint.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        // An external color filter permanently drops the backdrop grayscale filter, so the
        // backdrop is then drawn with the caller's filter.
        backdropFilter = null;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void getOutline(Outline outline) {
        // The outline uses the full bounds, not the inset rect, with the same corner radius.
        outline.setRoundRect(getBounds(), radius);
    }
}
