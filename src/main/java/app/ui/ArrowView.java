/*
 * Draws a triangular pointer at horizontal position x: a filled triangle with its base on one edge
 * of the view and its tip on the opposite edge, then a thin stroke along its two slanted sides.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class ArrowView extends View
{
	public final boolean pointsUp;
	public final int x;
	public final Activity host;
	public final Paint paint = new Paint(3);

	public ArrowView(Activity activity, boolean pointsUp, int x, Activity host)
	{
		super(activity);
		this.pointsUp = pointsUp;
		this.x = x;
		this.host = host;
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		Path path = new Path();
		// With pointsUp true the base lies on the top edge and the tip on the bottom; otherwise
		// the reverse. If dpToPx gives 18 for 9dp, x = 100 puts the base from 82 to 118.
		float edgeY = this.pointsUp ? 0.0F : (float) this.getHeight();
		float tipY = this.pointsUp ? (float) this.getHeight() : 0.0F;
		Activity host = this.host;
		path.moveTo((float) (this.x - DisplayUtil.dpToPx(host, 9)), edgeY);
		path.lineTo((float) this.x, tipY);
		path.lineTo((float) (DisplayUtil.dpToPx(host, 9) + this.x), edgeY);
		path.close();
		Paint paint = this.paint;
		paint.setColor(-232639417);
		canvas.drawPath(path, paint);
		paint.setColor(1523968504);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth((float) DisplayUtil.dpToPx(host, 0.6F));
		// The outline path stays open, so only the two slanted sides are stroked.
		path = new Path();
		path.moveTo((float) (this.x - DisplayUtil.dpToPx(host, 9)), edgeY);
		path.lineTo((float) this.x, tipY);
		path.lineTo((float) (DisplayUtil.dpToPx(host, 9) + this.x), edgeY);
		canvas.drawPath(path, paint);
		// The paint is reused by every draw, so it goes back to fill for the next onDraw.
		paint.setStyle(Paint.Style.FILL);
	}
}
