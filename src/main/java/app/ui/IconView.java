/*
 * Draws one of a fixed set of line icons, chosen by a string name, on a 24 by 24 unit grid that
 * onDraw stretches to the view's current width and height. Each frame resets the shared Paint to a
 * rounded 1.65-unit stroke in the current color. A chain of name comparisons then picks the
 * shapes, and some branches switch the paint to fill or set a text size and typeface. setColor
 * changes the color and requests a redraw, while iconName is read on every draw, so changing it
 * directly needs an invalidate before it shows.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * The drawing scales to whatever bounds the layout gives the view, so a non-square view stretches
 * the icon unevenly.
 */
public final class IconView extends View {
    /**
     * One Paint serves every draw and every branch, and branches change its style, stroke width,
     * text size and typeface. The stroke settings are therefore set again at the start of each
     * frame, and every branch that draws text sets its own size and typeface.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * ARGB with full alpha in the top byte. It reaches the paint only at the start of each draw,
     * not when assigned.
     */
    public int color = 0xFFF5FAFF;
    /**
     * Compared with equals on every draw, so it must not be null. A value that matches no branch
     * draws a circle with a vertical bar.
     */
    public String iconName;

    public IconView(Context context, String iconName) {
        super(context);
        this.iconName = iconName;
        // The icon is hidden from accessibility services, so a containing view has to carry any
        // description.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Stores the color and calls invalidate so the next onDraw applies it; the paint itself is
     * updated only inside onDraw.
     */
    public final void setColor(int color) { this.color = color; invalidate(); }

    @Override
    public final void onDraw(Canvas canvas) {
        // Paired with the restore at the end so the scale below does not carry over to drawing
        // done after this view.
        canvas.save();
        // Maps the grid onto the view: a 48 by 36 pixel view gives factors 2 and 1.5, so point
        // (12, 12) lands at (24, 18). Stroke widths are in the same units and scale with it.
        canvas.scale(getWidth() / 24f, getHeight() / 24f);
        // Resetting the width each frame undoes the 1.5 that the episodes branch sets, and
        // resetting the style undoes FILL left by earlier branches.
        paint.setColor(color); paint.setStrokeWidth(1.65f);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        // One path per draw, used by whichever branch needs it. Branches only add to it, so it
        // never needs a reset.
        Path path = new Path();
        // Names are tested in order and the first match wins. The star branch walks ten points
        // from the top in 36-degree steps, alternating radius 9 and 4: point 0 is (12, 3) and
        // point 1 is about (14.35, 8.76). The settings branch adds eight ticks 45 degrees apart
        // from radius 8 to 10, the first running from (20, 12) to (22, 12).
        if (iconName.equals("menu")) for (int y : new int[]{6, 12, 18}) canvas.drawLine(4, y, 20, y, paint);
        else if (iconName.equals("more")) { paint.setStyle(Paint.Style.FILL); for (int x : new int[]{5, 12, 19}) canvas.drawCircle(x, 12, 1.8f, paint); }
        else if (iconName.equals("bell")) {
            // The bell body is one closed outline: a flared base at y 17, straight sides, and a
            // cubic whose control points at y 2 round the top to an apex at y 3.75.
            path.moveTo(5, 17); path.lineTo(7, 14); path.lineTo(7, 9); path.cubicTo(7, 2, 17, 2, 17, 9);
            path.lineTo(17, 14); path.lineTo(19, 17); path.close(); canvas.drawPath(path, paint);
            // A 0-to-180-degree arc sweeps clockwise through the bottom of its box, forming the
            // clapper below the body.
            canvas.drawArc(new RectF(9, 17, 15, 22), 0, 180, false, paint);
        } else if (iconName.equals("home")) { path.moveTo(3, 11); path.lineTo(12, 3); path.lineTo(21, 11); path.lineTo(21, 21); path.lineTo(15, 21); path.lineTo(15, 14); path.lineTo(9, 14); path.lineTo(9, 21); path.lineTo(3, 21); path.close(); canvas.drawPath(path, paint); }
        else if (iconName.equals("explore")) for (int x : new int[]{4, 14}) for (int y : new int[]{4, 14}) canvas.drawRoundRect(new RectF(x, y, x + 6, y + 6), 1, 1, paint);
        else if (iconName.equals("check")) { path.moveTo(4, 12); path.lineTo(9, 17); path.lineTo(20, 6); canvas.drawPath(path, paint); }
        else if (iconName.equals("plus")) { canvas.drawLine(12, 4, 12, 20, paint); canvas.drawLine(4, 12, 20, 12, paint); }
        else if (iconName.equals("search")) { canvas.drawCircle(10, 10, 6.5f, paint); canvas.drawLine(15, 15, 21, 21, paint); }
        else if (iconName.equals("refresh")) { canvas.drawArc(new RectF(4, 4, 20, 20), 40, 285, false, paint); path.moveTo(20, 3); path.lineTo(20, 9); path.lineTo(14, 9); canvas.drawPath(path, paint); }
        else if (iconName.equals("server")) for (int y : new int[]{3, 10, 17}) { canvas.drawRoundRect(new RectF(3, y, 21, y + 4), 1, 1, paint); canvas.drawCircle(6, y + 2, .5f, paint); }
        else if (iconName.equals("link")) { canvas.save(); canvas.rotate(-40, 12, 12); canvas.drawRoundRect(new RectF(2, 8, 13, 16), 4, 4, paint); canvas.drawRoundRect(new RectF(11, 8, 22, 16), 4, 4, paint); canvas.drawLine(8, 12, 16, 12, paint); canvas.restore(); }
        else if (iconName.equals("info")) { canvas.drawCircle(12, 12, 8, paint); canvas.drawLine(12, 11, 12, 17, paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12, 7, 1, paint); }
        else if (iconName.equals("profile")) { canvas.drawCircle(12, 7, 3.6f, paint); canvas.drawArc(new RectF(4, 13, 20, 26), 185, 170, false, paint); }
        else if (iconName.equals("back")) { path.moveTo(14, 4); path.lineTo(6, 12); path.lineTo(14, 20); canvas.drawPath(path, paint); }
        else if (iconName.equals("play")) { paint.setStyle(Paint.Style.FILL); path.moveTo(8, 4); path.lineTo(20, 12); path.lineTo(8, 20); path.close(); canvas.drawPath(path, paint); }
        else if (iconName.equals("pause")) { canvas.drawLine(8, 5, 8, 19, paint); canvas.drawLine(16, 5, 16, 19, paint); }
        else if (iconName.equals("close")) { canvas.drawLine(5, 5, 19, 19, paint); canvas.drawLine(19, 5, 5, 19, paint); }
        else if (iconName.equals("settings")) { canvas.drawCircle(12, 12, 3.2f, paint); canvas.drawCircle(12, 12, 7.2f, paint); for (int i = 0; i < 8; i++) { double angle = i * Math.PI / 4; canvas.drawLine(12 + (float)Math.cos(angle) * 8, 12 + (float)Math.sin(angle) * 8, 12 + (float)Math.cos(angle) * 10, 12 + (float)Math.sin(angle) * 10, paint); } }
        else if (iconName.equals("heart")) { path.moveTo(12, 21); path.cubicTo(8, 17, 2, 12, 3, 7); path.cubicTo(4, 2, 10, 2, 12, 7); path.cubicTo(14, 2, 20, 2, 21, 7); path.cubicTo(22, 12, 16, 17, 12, 21); canvas.drawPath(path, paint); }
        else if (iconName.equals("folder")) { path.moveTo(3, 7); path.lineTo(10, 7); path.lineTo(12, 9); path.lineTo(21, 9); path.lineTo(21, 20); path.lineTo(3, 20); path.close(); canvas.drawPath(path, paint); }
        else if (iconName.equals("calendar")) { canvas.drawRoundRect(new RectF(4, 5, 20, 21), 2, 2, paint); canvas.drawLine(4, 10, 20, 10, paint); canvas.drawLine(8, 3, 8, 7, paint); canvas.drawLine(16, 3, 16, 7, paint); canvas.drawLine(8, 14, 10, 14, paint); canvas.drawLine(14, 14, 16, 14, paint); }
        else if (iconName.equals("star")) { for (int i = 0; i < 10; i++) { double angle = -Math.PI / 2 + i * Math.PI / 5; float radius = i % 2 == 0 ? 9 : 4; float x = 12 + (float)Math.cos(angle) * radius, y = 12 + (float)Math.sin(angle) * radius; if (i == 0) path.moveTo(x, y); else path.lineTo(x, y); } path.close(); canvas.drawPath(path, paint); }
        else if (iconName.equals("trailer")) { canvas.drawRoundRect(new RectF(2, 4, 22, 20), 3, 3, paint); paint.setStyle(Paint.Style.FILL); path.moveTo(10, 8); path.lineTo(17, 12); path.lineTo(10, 16); path.close(); canvas.drawPath(path, paint); }
        else if (iconName.equals("movies")) { canvas.drawRoundRect(new RectF(3, 5, 21, 20), 2, 2, paint); canvas.drawLine(3, 10, 21, 10, paint); canvas.drawLine(7, 5, 10, 10, paint); canvas.drawLine(14, 5, 17, 10, paint); }
        else if (iconName.equals("series") || iconName.equals("live")) { canvas.drawRoundRect(new RectF(3, 5, 21, 17), 2, 2, paint); canvas.drawLine(8, 21, 16, 21, paint); if (iconName.equals("live")) canvas.drawCircle(12, 11, 2, paint); else { canvas.drawLine(10, 17, 10, 21, paint); canvas.drawLine(14, 17, 14, 21, paint); } }
        // The Parental controls tile asks for "lock", which had no drawing: a padlock.
        else if (iconName.equals("lock")) { canvas.drawRoundRect(new RectF(5, 11, 19, 21), 2, 2, paint); canvas.drawArc(new RectF(8, 3, 16, 15), 180, 180, false, paint); canvas.drawLine(8, 9, 8, 11, paint); canvas.drawLine(16, 9, 16, 11, paint); }
        else if (iconName.equals("history")) { canvas.drawCircle(12, 12, 8, paint); canvas.drawLine(12, 7, 12, 12, paint); canvas.drawLine(12, 12, 16, 14, paint); }
        else if (iconName.equals("audio")) { path.moveTo(3, 9); path.lineTo(7, 9); path.lineTo(12, 5); path.lineTo(12, 19); path.lineTo(7, 15); path.lineTo(3, 15); path.close(); canvas.drawPath(path, paint); canvas.drawArc(new RectF(9, 5, 21, 19), -65, 130, false, paint); }
        else if (iconName.startsWith("quality")) {
            // Text size 9 and the typeface stay on the shared paint after this branch, but no
            // shape branch reads them.
            canvas.drawRoundRect(new RectF(2, 5, 22, 19), 2, 2, paint); paint.setStyle(Paint.Style.FILL); paint.setTextSize(9); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Any name starting with quality other than exactly quality4k or qualitysd is labeled
            // HD, for example qualityhd or quality720.
            String label = iconName.equals("quality4k") ? "4K" : iconName.equals("qualitysd") ? "SD" : "HD";
            // Centers the label on x 12 by moving left half its measured width, so a label 10
            // units wide starts at 7. Baseline 15 keeps the glyphs inside the frame that runs from
            // 5 to 19.
            canvas.drawText(label, 12 - paint.measureText(label) / 2, 15, paint);
        }
        else if (iconName.equals("subtitles")) { canvas.drawRoundRect(new RectF(2, 5, 22, 19), 2, 2, paint); paint.setStyle(Paint.Style.FILL); paint.setTextSize(9); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); canvas.drawText("CC", 5, 15, paint); }
        else if (iconName.equals("rewind") || iconName.equals("forward")) { canvas.drawArc(new RectF(4, 4, 20, 20), iconName.equals("rewind") ? 200 : -20, 290, false, paint); paint.setStyle(Paint.Style.FILL); paint.setTextSize(8); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); canvas.drawText("10", 7, 15, paint); }
        else if (iconName.equals("restart")) { canvas.drawArc(new RectF(4, 4, 20, 20), 205, 295, false, paint); path.moveTo(3, 3); path.lineTo(3, 9); path.lineTo(9, 9); canvas.drawPath(path, paint); }
        else if (iconName.equals("picture")) { canvas.drawRoundRect(new RectF(2, 5, 22, 19), 2, 2, paint); canvas.drawLine(7, 8, 5, 8, paint); canvas.drawLine(5, 8, 5, 11, paint); canvas.drawLine(17, 16, 19, 16, paint); canvas.drawLine(19, 16, 19, 13, paint); }
        else if (iconName.equals("close")) { canvas.drawLine(6, 6, 18, 18, paint); canvas.drawLine(18, 6, 6, 18, paint); }
        else if (iconName.equals("channels")) for (int y : new int[]{6, 12, 18}) { canvas.drawCircle(4, y, 1, paint); canvas.drawLine(9, y, 21, y, paint); }
        else if (iconName.equals("pip")) { canvas.drawRoundRect(new RectF(2, 4, 22, 20), 2, 2, paint); canvas.drawRoundRect(new RectF(12, 11, 20, 18), 1, 1, paint); }
        else if (iconName.equals("episodes")) { paint.setStrokeWidth(1.5f); canvas.drawRoundRect(new RectF(3, 5, 21, 19), 2, 2, paint); canvas.drawLine(7, 9, 17, 9, paint); canvas.drawLine(7, 13, 14, 13, paint); canvas.drawLine(7, 16, 11, 16, paint); }
        else if (iconName.equals("previous")) { paint.setStyle(Paint.Style.FILL); canvas.drawRect(4, 5, 6, 19, paint); path.moveTo(19, 5); path.lineTo(8, 12); path.lineTo(19, 19); path.close(); canvas.drawPath(path, paint); }
        else if (iconName.equals("next")) { paint.setStyle(Paint.Style.FILL); path.moveTo(5, 5); path.lineTo(16, 12); path.lineTo(5, 19); path.close(); canvas.drawPath(path, paint); canvas.drawRect(18, 5, 20, 19, paint); }
        else { canvas.drawCircle(12, 12, 8, paint); canvas.drawLine(12, 8, 12, 16, paint); }
        // Undoes the scale from the start of onDraw; the inner save and restore in the link branch
        // balance on their own.
        canvas.restore();
    }

}
