/*
 * Draws one of three overlays chosen by the mode passed at construction: a dark edge scrim built
 * from four linear gradients, a backdrop that fades the shared DisplayUtil.backgroundBitmap out
 * toward the right under a dark gradient, or three pulsing loading dots. Only mode 2 is marked as
 * an accessible "Loading" element, and the other modes get bitmap filtering on their paint. The
 * one paint is reused on every draw, so the gradient branches reset their shader and xfermode
 * before returning. The dots keep themselves animating by posting a redraw every 33 ms while the
 * view is shown.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.concurrent.ExecutorService;

public final class FadeView extends View {
    public final Paint paint;
    // 0: edge scrim, 1: faded backdrop, anything else: animated loading dots
    public final int mode;

    public FadeView(Activity activity, int i) {
        super(activity);
        mode = i;
        switch (i) {
            case 2: paint = new Paint(Paint.ANTI_ALIAS_FLAG); setContentDescription("Loading"); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES); break;
            default: paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); break;
        }
    }

    /**
     * Convenience constructor that always picks mode 1, the faded backdrop.
     */
    public FadeView(BaseActivity baseActivity) { this((Activity) baseActivity, 1); }

    @Override public final void onDraw(Canvas canvas) {
        switch (mode) { case 0:
                float width = getWidth(), height = getHeight();
                // The left strip covers 36% of the width. With a width of 1000 it is opaque at
                // x=0, 0xef alpha at x=72, and transparent at x=360.
                LinearGradient sideGradient = new LinearGradient(0, 0, width * 0.36f, 0, new int[]{0xff0b131f, 0xef0b131f, 0x000b131f}, new float[]{0f, 0.20f, 1f}, Shader.TileMode.CLAMP);
                paint.setShader(sideGradient);
                canvas.drawRect(0, 0, width * 0.36f, height, paint);
                // The remaining bands are the top 28% fading downward, the bottom from 66% down,
                // and the right 9% fading outward.
                Shader topGradient = new LinearGradient(0, 0, 0, height * 0.28f, new int[]{0xff0b131f, 0x000b131f}, null, Shader.TileMode.CLAMP);
                paint.setShader(topGradient);
                canvas.drawRect(0, 0, width, height * 0.28f, paint);
                Shader bottomGradient = new LinearGradient(0, height * 0.66f, 0, height, new int[]{0x000b131f, 0xff0b131f}, null, Shader.TileMode.CLAMP);
                paint.setShader(bottomGradient);
                canvas.drawRect(0, height * 0.66f, width, height, paint);
                Shader afterGradient = new LinearGradient(width * 0.91f, 0, width, 0, new int[]{0x000b131f, 0xff0b131f}, null, Shader.TileMode.CLAMP);
                paint.setShader(afterGradient);
                canvas.drawRect(width * 0.91f, 0, width, height, paint);
                paint.setShader(null); return;
            // Both the fade mask and the dark gradient end at 64% of the width, and CLAMP holds
            // their last color beyond that point.
            case 1: float overlayWidth = getWidth() * 0.64f;
                Bitmap frame = DisplayUtil.backgroundBitmap;
                // The offscreen layer confines the DST_IN step below to the bitmap alone, so
                // content already drawn under this view is not erased; restoreToCount composites
                // the result back.
                if (frame != null) { int save = canvas.saveLayer(0f, 0f, getWidth(), getHeight(), null);
                    paint.setAlpha(160);
                    canvas.drawBitmap(DisplayUtil.backgroundBitmap, null, new RectF(0f, 0f, getWidth(), getHeight()), paint);
                    paint.setAlpha(255);
                    LinearGradient fade = new LinearGradient(0f, 0f, overlayWidth, 0f, new int[]{0xffffffff, 0xffffffff, 0x00000000}, new float[]{0f, 0.46f, 1f}, Shader.TileMode.CLAMP);
                    paint.setShader(fade);
                    // DST_IN keeps the bitmap only where the gradient is opaque. With a width of
                    // 1000 the overlay width is 640, so the bitmap stays fully visible up to about
                    // x=294 and is gone from x=640.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
                    paint.setXfermode(null);
                    paint.setShader(null);
                    canvas.restoreToCount(save); }
                // The dark gradient is drawn even without a bitmap, so the left side is always
                // darkened.
                LinearGradient textGradient = new LinearGradient(0f, 0f, overlayWidth, 0f, new int[]{0xfe111b2b, 0xf3111c2c, 0xc3142032, 0x00142032}, new float[]{0f, 0.36f, 0.62f, 1f}, Shader.TileMode.CLAMP);
                paint.setShader(textGradient);
                canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
                paint.setShader(null); return;
            // The uptime within each second maps to 0 to 2π, giving one full wave per second.
            default: float progress = ((SystemClock.uptimeMillis() % 1000L) / 1000f) * (float) (Math.PI * 2.0);
                for (int index = 0; index < 3; index++) {
                    // Each dot lags 0.8 rad behind the one before it, which makes the pulse travel
                    // across the three dots.
                    float wave = (float) Math.sin(progress - index * 0.8f);
                    paint.setColor(0xffffffff);
                    // Alpha ranges from 170 when wave is -1 to 240 when wave is 1.
                    paint.setAlpha((int) (170 + ((wave + 1f) * 70f / 2f)));
                    ExecutorService executor = UiHelper.loaderPool;
                    // The dots sit 11dp apart around the center (index - 1 gives -1, 0, 1) and
                    // rise by up to 3dp at the crest.
                    canvas.drawCircle(getWidth() / 2f + (index - 1) * DisplayUtil.dpToPx(getContext(), 11), getHeight() / 2f - wave * DisplayUtil.dpToPx(getContext(), 3), DisplayUtil.dpToPx(getContext(), 2.8f), paint);
                    }
                // Once the view is hidden the loop stops and resumes only after something else
                // invalidates it.
                if (isShown()) postInvalidateDelayed(33); return; }
    }
}
