/*
 * Replaces its span with a fixed-width slot and draws a filled circle there in the text paint's
 * current color, with the size scaled by display density.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/** Draws a circular bullet in place of the spanned text. */
public final class CircleBulletSpan extends ReplacementSpan {
    public final float dotDiameter;

    public final float width;

    /**
     * At density 2 the dot is 10 px across and the slot is 30 px wide, so the slot is always three
     * times the dot's diameter.
     */
    public CircleBulletSpan(float density) { dotDiameter = 5f * density; width = density * 15f; }

    @Override public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The width ignores the spanned text, and fm is left untouched, so the surrounding text
        // sets the line height.
        return Math.round(width);
    }

    @Override public final void draw(Canvas canvas, CharSequence text, int start, int end,
                              float x, int top, int baseline, int bottom, Paint paint) {
        // Center the dot vertically on the text.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float centerX = width / 2f + x;
        // Ascent is negative, so this is the midpoint between ascent and descent. With ascent -20
        // and descent 6 the center sits 7 px above the baseline.
        float centerY = (metrics.ascent + metrics.descent) / 2f + baseline;
        canvas.drawCircle(centerX, centerY, dotDiameter / 2f, paint);
    }
}
