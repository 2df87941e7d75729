/*
 * Draws a translucent panel background: a gradient-filled shape whose top, right and bottom edges
 * carry a gradient stroke, with rounded right corners and a straight, unstroked left side.
 * onBoundsChange rebuilds both paths and both gradients for the new bounds. draw then paints the
 * fill followed by the stroke, using one shared Paint.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import tv.dorsavik.iptv.MobileActivity;

public final class GradientBorderDrawable extends Drawable {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Path fillPath = new Path();

    public final Path strokePath = new Path();

    public final float cornerRadius;

    public final float strokeWidth;

    public LinearGradient fillGradient;

    public LinearGradient strokeGradient;

    public GradientBorderDrawable(MobileActivity activity) {
        cornerRadius = DisplayUtil.dpToPx(activity, 14);
        // Stroke width scales with density at 0.65 px per dp but never drops below one pixel, so
        // it is 1 at density 1 and 1.95 at density 3.
        strokeWidth = Math.max(1f, activity.getResources().getDisplayMetrics().density * 0.65f);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(fillGradient);
        canvas.drawPath(fillPath, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setShader(strokeGradient);
        canvas.drawPath(strokePath, paint);
        paint.setShader(null);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        float left = bounds.left;
        // Top, right and bottom are inset by the full stroke width so the centered stroke is not
        // cut off at those edges; the left side carries no stroke and stays at the bounds.
        float top = bounds.top + strokeWidth;
        float right = bounds.right - strokeWidth;
        float bottom = bounds.bottom - strokeWidth;

        // Open on the left edge, rounded on the right corners.
        strokePath.reset();
        strokePath.moveTo(left, top);
        strokePath.lineTo(right - cornerRadius, top);
        strokePath.quadTo(right, top, right, top + cornerRadius);
        strokePath.lineTo(right, bottom - cornerRadius);
        strokePath.quadTo(right, bottom, right - cornerRadius, bottom);
        strokePath.lineTo(left, bottom);
        // The fill copies the open stroke outline and closes it, so only the fill gains the left
        // edge.
        fillPath.set(strokePath);
        fillPath.close();

        // Both gradients run diagonally from top-left to bottom-right, with the three colors
        // spread evenly because no positions are passed.
        fillGradient = new LinearGradient(left, top, right, bottom, new int[]{
                0xC72D3036, 0xE8464B53, 0xE023262C
        }, null, Shader.TileMode.CLAMP);

        strokeGradient = new LinearGradient(left, top, right, bottom, new int[]{
                0x8CFFFFFF, 0x18FFFFFF, 0x40FFFFFF
        }, null, Shader.TileMode.CLAMP);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
