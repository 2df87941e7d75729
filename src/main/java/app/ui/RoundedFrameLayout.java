/*
 * A frame layout whose children are clipped to a rounded rectangle inset by 1.5 dp, with an
 * outline drawn on top that is thicker and lighter while the focused flag is set. The flag is read
 * only during drawing, so changing it needs an invalidate to show.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

public final class RoundedFrameLayout extends FrameLayout {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();
    public boolean focused;

    public RoundedFrameLayout(Context context) {
        super(context);
        setBackground(UiHelper.createSolidBackground(context, 12, 0xFF1A2B3C));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        float stroke = DisplayUtil.dpToPx(getContext(), 1.5f);
        float radius = DisplayUtil.dpToPx(getContext(), 11);
        RectF rect = new RectF(stroke, stroke, getWidth() - stroke, getHeight() - stroke);

        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        // The clip is restored before the outline is drawn so the stroke itself is not trimmed by
        // the same path.
        canvas.restoreToCount(save);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtil.dpToPx(getContext(), focused ? 2 : 1));
        paint.setColor(focused ? 0xFFF3FBFF : 0x637B95AA);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
