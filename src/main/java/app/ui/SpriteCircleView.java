/*
 * A circular avatar tile that draws one cell of a shared sprite sheet, or a plus sign, inside a
 * filled disc with an outline ring. The sprite bitmap and its loading flag are static. A
 * constructor that finds no sprite and no load in progress starts a StartupTask on
 * UiHelper.loaderPool, under the lock on the instance set, so concurrent constructors start at
 * most one load while the flag is set. Until the sprite is set and the view redraws, no avatar
 * appears.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class SpriteCircleView extends View {
    public static Bitmap sprite;
    public static boolean spriteLoading;
    /**
     * Weak keys let views be collected without explicit removal; the constructor adds to the set
     * while holding a lock on the set.
     */
    public static final Set<SpriteCircleView> instances = Collections.newSetFromMap(new WeakHashMap<SpriteCircleView, Boolean>());

    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Rect srcRect = new Rect();
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();
    public final int iconIndex;
    public boolean highlighted;

    public SpriteCircleView(BaseActivity activity, int iconIndex) {
        super(activity);
        this.iconIndex = iconIndex;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        synchronized (instances) {
            instances.add(this);
            if (sprite == null && !spriteLoading) {
                spriteLoading = true;
                final Context appContext = activity.getApplicationContext();
                UiHelper.loaderPool.execute(new StartupTask(appContext, 1));
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float halfMin = Math.min(getWidth(), getHeight()) / 2f;
        float halfWidth = getWidth() / 2f;
        float halfHeight = getHeight() / 2f;
        // A highlighted view insets its disc by 5 dp instead of 2, which leaves a wider gap inside
        // the outline ring.
        float insetPx = DisplayUtil.dpToPx(getContext(), highlighted ? 5 : 2);

        // The disc fits the largest centered square, inset on each side: a 100x60 view has a half
        // size of 30, and at a 2 px inset the bounds run 22..78 horizontally and 2..58 vertically.
        bounds.set(halfWidth - halfMin + insetPx, halfHeight - halfMin + insetPx, halfWidth + halfMin - insetPx, halfHeight + halfMin - insetPx);
        paint.setColor(0xFF243447);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(bounds, paint);

        // -1 shows the active profile's avatar, -2 draws a plus sign.
        int index = iconIndex == -1 ? PrefsHelper.getActiveProfile(getContext()).avatar : iconIndex;
        if (index == -2) {
            paint.setColor(highlighted ? 0xFFFFFFFF : 0xFFA9B9C9);
            paint.setStrokeWidth(DisplayUtil.dpToPx(getContext(), 2));
            float armLength = halfMin * 0.25f;
            canvas.drawLine(halfWidth - armLength, halfHeight, halfWidth + armLength, halfHeight, paint);
            canvas.drawLine(halfWidth, halfHeight - armLength, halfWidth, halfHeight + armLength, paint);
        } else {
            Bitmap localSprite = sprite;
            // Until the shared sprite has loaded, only the empty disc and the ring are drawn.
            if (localSprite != null) {
                // The sprite sheet is a 3x2 grid of avatars.
                int cellWidth = localSprite.getWidth() / 3;
                int cellHeight = localSprite.getHeight() / 2;
                // Cells are taken row by row: index 4 is column 1, row 1, so indices 0 to 2 form
                // the top row and 3 to 5 the bottom row.
                int column = index % 3;
                int row = index / 3;
                srcRect.set(column * cellWidth, row * cellHeight, (column + 1) * cellWidth, (row + 1) * cellHeight);
                int save = canvas.save();
                clipPath.reset();
                clipPath.addOval(bounds, Path.Direction.CW);
                canvas.clipPath(clipPath);
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(localSprite, srcRect, bounds, paint);
                canvas.restoreToCount(save);
            }
        }

        paint.setColor(highlighted ? 0xFFFFD600 : 0xFF687E94);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtil.dpToPx(getContext(), 1));
        canvas.drawCircle(halfWidth, halfHeight, halfMin - DisplayUtil.dpToPx(getContext(), 1.5f), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining window focus repaints the view, which also picks up a sprite or an active
        // avatar that changed in the meantime.
        if (hasFocus) invalidate();
    }

}
