/*
 * Paints a badge: a rounded rectangle filled with one color, with the text centered inside it in a
 * second color and clipped to at most three lines. The text layout is built only in
 * onBoundsChange, so draw paints just the background until bounds have been set. One TextPaint
 * serves both the fill and the text. Its color is switched between the two on every draw, and the
 * alpha set through setAlpha is carried over each time.
 */
package app.ui;

import android.graphics.Paint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

public final class BadgeDrawable extends Drawable {
    public final TextPaint paint;
    public final String text;
    public final int padding;
    public StaticLayout layout;

    public BadgeDrawable(Context context, String text) {
        super();
        // A null text becomes empty. padding serves as both corner radius and text inset.
        this.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.text = text == null ? "" : UiHelper.stripYear(text);
        this.padding = DisplayUtil.dpToPx(context, 10.0f);
        this.paint.setColor(-4799020);
        this.paint.setTextSize(DisplayUtil.dpToPx(context, 12.0f));
        this.paint.setTypeface(Typeface.create("sans-serif-medium", 0));
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = this.getBounds();
        // Paint.setColor also replaces the alpha with the color's own, so the alpha set by the
        // caller is saved here and put back after each color change.
        int alpha = this.paint.getAlpha();
        this.paint.setColor(-15194056);
        this.paint.setAlpha(alpha);
        canvas.drawRoundRect(new RectF(bounds), this.padding, this.padding, this.paint);
        if (this.layout != null) {
            if (!this.text.isEmpty()) {
                this.paint.setColor(-4799020);
                this.paint.setAlpha(alpha);
                canvas.save();
                // The text starts one padding in from the left, which matches the layout width of
                // bounds width minus twice the padding. It is centered vertically: a 100px-high
                // bound with a 40px-high layout gets top + 30.
                canvas.translate(bounds.left + this.padding, bounds.top + ((bounds.height() - this.layout.getHeight()) / 2f));
                this.layout.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public final int getOpacity() {
        // Reported as translucent because the corners are rounded and the alpha can vary.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        // The width is clamped to at least 1 so the layout can still be built when the bounds are
        // narrower than two paddings. For example, with a padding of 20px and a width of 30px, 30
        // - 40 = -10, which becomes 1. Any text beyond three lines is ellipsized at the end.
        this.layout = StaticLayout.Builder.obtain(this.text, 0, this.text.length(), this.paint, Math.max(1, bounds.width() - (this.padding * 2)))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setMaxLines(3)
            .setIncludePad(false)
            .build();
    }

    @Override
    public final void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
