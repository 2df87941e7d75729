/*
 * Paints the scene state held in DisplayUtil, and registers itself in DisplayUtil.views so that
 * every setter there triggers a redraw. Each frame lays down a dark base, a center-cropped
 * backdrop, a light tint, the scene bitmap above the clip with fades into the base color, and
 * finally a fade over the lowest 35% of the view. Dimmed mode or a zero size stops after the base
 * fill.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public final class SceneBackgroundView extends View {
    private static final int BG = 0xFF0B131F;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public LinearGradient horizontalGradient;
    public LinearGradient verticalGradient;
    public float lastWidth;
    public float lastHeight;

    public SceneBackgroundView(BaseActivity context) {
        super(context);
        DisplayUtil.views.put(this, Boolean.TRUE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        canvas.drawColor(BG);
        if (DisplayUtil.dimmed || width <= 0 || height <= 0) {
            return;
        }
        // A negative DisplayUtil clip falls back to the full height; clipTop is also clamped to
        // 0..height.
        float clipTop = DisplayUtil.clipTop >= 0 ? Math.max(0, Math.min(height, (float) DisplayUtil.clipTop)) : height;
        float clipBottom = DisplayUtil.clipBottom >= 0 ? Math.min(height, (float) DisplayUtil.clipBottom) : height;
        // No fit is computed without a scene bitmap or when the clip bottom is at or above the
        // top, and the backdrop then shows on its own.
        ImageFitBounds fit = (DisplayUtil.sceneBitmap == null || clipBottom <= 0) ? null : new ImageFitBounds(DisplayUtil.sceneBitmap.getWidth(), DisplayUtil.sceneBitmap.getHeight(), width, clipBottom);
        if (DisplayUtil.backgroundBitmap != null && (DisplayUtil.fullscreen || fit == null || fit.isWide)) {
            int saved = canvas.save();
            if (!DisplayUtil.fullscreen && DisplayUtil.clipTop >= 0) canvas.clipRect(0, 0, width, clipTop);
            // Backdrop alpha is 105 in fullscreen and 145 otherwise, scaled by DisplayUtil.alpha
            // only when a clip top is set outside fullscreen; an alpha of 0.5 gives round(72.5) =
            // 73.
            int blurAlpha = DisplayUtil.fullscreen ? 105 : 145;
            float blurOpacity = DisplayUtil.fullscreen || DisplayUtil.clipTop < 0 ? 1.0f : DisplayUtil.alpha;
            paint.setAlpha(Math.round(blurAlpha * blurOpacity));
            // The larger scale factor makes the bitmap cover the view: a 100x50 bitmap in a
            // 400x400 view scales by 8 to 800x400 and is shifted left by 200.
            float scale = Math.max(width / DisplayUtil.backgroundBitmap.getWidth(), height / DisplayUtil.backgroundBitmap.getHeight());
            float scaledWidth = DisplayUtil.backgroundBitmap.getWidth() * scale;
            float scaledHeight = DisplayUtil.backgroundBitmap.getHeight() * scale;
            canvas.drawBitmap(DisplayUtil.backgroundBitmap, null, new RectF((width - scaledWidth) / 2f, (height - scaledHeight) / 2f, (width + scaledWidth) / 2f, (height + scaledHeight) / 2f), paint);
            paint.setAlpha(255);
            canvas.restoreToCount(saved);
        }
        canvas.drawColor(0x400B131F);
        // fit is non-null here because this condition requires a scene bitmap and a positive clip
        // bottom.
        if (!DisplayUtil.fullscreen && DisplayUtil.sceneBitmap != null && DisplayUtil.alpha > 0 && clipBottom > 0 && clipTop > 0) {
            int saved = canvas.save();
            float topLimit = DisplayUtil.clipTop >= 0 ? Math.min(height, (float) DisplayUtil.clipTop) : height;
            canvas.clipRect(0, 0, width, topLimit);
            paint.setAlpha(Math.round(DisplayUtil.alpha * 255));
            canvas.drawBitmap(DisplayUtil.sceneBitmap, null, new RectF(fit.offsetX, fit.offsetY, fit.sourceWidth, fit.bottom), paint);
            paint.setAlpha(255);
            if (!fit.isWide) {
                // The fade rectangles start one pixel left of the floored image edge, and not
                // below 0, so the column where the image begins is covered.
                float leak = Math.max(0, (float) Math.floor(fit.offsetX) - 1);
                // The left fade spans 28% of the image's drawn width, capped at 14% of the view
                // width.
                float leftBlend = Math.min((fit.sourceWidth - fit.offsetX) * 0.28f, width * 0.14f);
                paint.setShader(new LinearGradient(fit.offsetX, 0, fit.offsetX + leftBlend, 0, BG, 0x000B131F, Shader.TileMode.CLAMP));
                canvas.drawRect(leak, 0, width, clipBottom, paint);
                float topBlend = fit.offsetY + Math.min(70f, (fit.bottom - fit.offsetY) * 0.10f);
                paint.setShader(new LinearGradient(0, fit.offsetY, 0, topBlend, BG, 0x000B131F, Shader.TileMode.CLAMP));
                canvas.drawRect(leak, 0, width, clipBottom, paint);
                float bottomStart = Math.max(0, Math.min(clipTop, fit.bottom) - height * 0.24f);
                paint.setShader(new LinearGradient(0, bottomStart, 0, Math.min(clipTop, fit.bottom), 0x000B131F, BG, Shader.TileMode.CLAMP));
                canvas.drawRect(leak, 0, width, clipBottom, paint);
                paint.setShader(null);
            }
            // The two full-width gradients depend only on width and clip top, so they are rebuilt
            // only when either of those changes.
            if (lastWidth != width || lastHeight != clipTop) {
                lastWidth = width;
                lastHeight = clipTop;
                int[] horizontalColors = {BG, 0xFB0B131F, 0xEB0B131F, 0x940B131F, 0x100B131F, 0x000B131F};
                float[] horizontalStops = {0f, 0.23f, 0.38f, 0.58f, 0.82f, 1f};
                horizontalGradient = new LinearGradient(0, 0, width, 0, horizontalColors, horizontalStops, Shader.TileMode.CLAMP);
                int[] verticalColors = {0x1C0B131F, 0x000B131F, 0x000B131F, BG};
                float[] verticalStops = {0f, 0.10f, 0.66f, 1f};
                verticalGradient = new LinearGradient(0, 0, 0, clipTop, verticalColors, verticalStops, Shader.TileMode.CLAMP);
            }
            paint.setShader(horizontalGradient);
            canvas.drawRect(0, 0, width, clipBottom, paint);
            paint.setShader(verticalGradient);
            canvas.drawRect(0, 0, width, clipBottom, paint);
            paint.setShader(null);
            canvas.restoreToCount(saved);
        }
        int[] tailColors = {0x000B131F, BG};
        paint.setShader(new LinearGradient(0, height * 0.65f, 0, height, tailColors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
    }
}
