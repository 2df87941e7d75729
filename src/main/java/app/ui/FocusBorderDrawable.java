/*
 * Draws a rounded card with a gradient fill, a gradient outline and an optional arc highlight.
 * onBoundsChange insets the rectangle by the stroke width and rebuilds both shaders, so draw
 * depends on the bounds having been set first. draw then paints the fill, the outline and the
 * highlight in that order with one shared Paint. setAlpha stores the alpha that each draw applies,
 * and the outline reported for shadows uses the bounds before the inset.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class FocusBorderDrawable extends Drawable {
  public final Paint paint = new Paint(1);
  public final RectF bounds = new RectF();
  public final float strokeWidth, radius;
  public final boolean dark, thickStroke, showHighlight;
  public LinearGradient fillShader, strokeShader;
  public int alpha = 255;
  public FocusBorderDrawable(Context context, int radiusDp, boolean dark, boolean thickStroke, boolean showHighlight) {
    radius = DisplayUtil.dpToPx(context, radiusDp);
    // The stroke is 0.65dp but never thinner than 1 px: at density 3 it is 1.95 px, and at density
    // 1 it is 1.
    strokeWidth = Math.max(1, 0.65f * context.getResources().getDisplayMetrics().density);
    this.dark = dark;
    this.thickStroke = thickStroke;
    this.showHighlight = showHighlight;
  }
  @Override public final void onBoundsChange(Rect rect) {
    // Insetting by the full stroke width keeps the stroked edge inside the drawable's bounds.
    bounds.set(rect); bounds.inset(strokeWidth, strokeWidth);
    // The fill gradient's axis ends a quarter of the width across, so colours past that point are
    // clamped to the last stop.
    fillShader = new LinearGradient(0f, bounds.top, bounds.width() * 0.25f, bounds.bottom,
      dark ? new int[]{ 0xE0686C73, 0xD43B3F46, 0xEB292D33 } : new int[]{ 0xC44C5057, 0xB1282B31, 0xE11C1F24 },
      new float[]{ 0f, 0.45f, 1f }, Shader.TileMode.CLAMP);
    strokeShader = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
      new int[]{ thickStroke ? -1 : 0xA8FFFFFF, 0x14FFFFFF, 0x54D7DBE1 }, new float[]{ 0f, 0.52f, 1f }, Shader.TileMode.CLAMP);
  }
  @Override public final void draw(Canvas canvas) {
    paint.setAlpha(alpha); paint.setStyle(Paint.Style.FILL); paint.setShader(fillShader);
    canvas.drawRoundRect(bounds, radius, radius, paint);
    // A thick stroke is drawn at twice the base width.
    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(thickStroke ? strokeWidth * 2 : strokeWidth); paint.setShader(strokeShader);
    canvas.drawRoundRect(bounds, radius, radius, paint); paint.setShader(null);
    if (showHighlight) {
      // The highlight alpha is its base alpha scaled by the drawable alpha; for example, 0x38 at
      // alpha 128 gives 28.
      paint.setColor(dark ? 0x38FFFFFF : 0x20FFFFFF); paint.setAlpha((dark ? 0x38 : 0x20) * alpha / 255);
      RectF arc = new RectF(bounds); arc.inset(strokeWidth * 2, strokeWidth * 2);
      // The arc sweeps 120 degrees from 200 degrees, across the top of the inset oval, and is
      // drawn as an open stroke because the paint is still in stroke style.
      canvas.drawArc(arc, 200, 120, false, paint); 
    }
    paint.setStyle(Paint.Style.FILL);
  }
  @Override public final void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
  @Override public final void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
  @Override public final int getOpacity() { return PixelFormat.TRANSLUCENT; }
  @Override public final void getOutline(Outline outline) { outline.setRoundRect(getBounds(), radius); }
}
