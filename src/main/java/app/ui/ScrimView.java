/*
 * Fills the whole view with a vertical five-stop gradient and hides itself from accessibility
 * services. The gradient is rebuilt in onSizeChanged so that it spans the current height, and
 * onDraw only applies it to the paint.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

public final class ScrimView extends View {
  public LinearGradient gradient;
  public final Paint paint = new Paint();

  public ScrimView(Activity activity) { super(activity); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

  @Override public final void onDraw(Canvas canvas) {
    paint.setShader(gradient);
    canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
  }

  @Override public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    gradient = new LinearGradient(0, 0, 0, h, new int[] { 0x77101114, 0x00101114, 0x18101114, 0xBF101114, 0xFF101114 }, new float[] { 0f, .25f, .45f, .73f, 1f }, Shader.TileMode.CLAMP);
  }
}
