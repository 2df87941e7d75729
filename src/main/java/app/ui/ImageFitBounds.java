package app.ui;

public final class ImageFitBounds
{
  public final boolean isWide;
  public final float sourceWidth;
  public final float offsetX;
  public final float offsetY;
  public final float bottom;
  // Scales an image to fill the target area, anchored to the right edge and shifted up by part of the overflow.
  public ImageFitBounds(int view_width, int view_height, float srcW, float poster_height)
  {
    float width = view_width;
    float height = view_height;
    float minimumScale = Math.max(srcW / width, poster_height / height);
    float maxScale = 2.0F;
    // Wide fill applies only to an area at least 1.3 times as wide as tall that needs a scale of 2
    // or less. Otherwise the scale is 1.08 times poster height over area height, capped at 2, or
    // at 2.75 for portrait areas at least 300 wide.
    isWide = width >= 1.3F * height && minimumScale <= 2.0F;
    if(view_width >= 300 && view_width < view_height) maxScale = 2.75F;
    float widthScale = minimumScale;
    if(!isWide) widthScale = Math.min(maxScale, 1.08F * poster_height / height);
    float scaledRight = width * widthScale;
    float scaledBottom = height * widthScale;
    sourceWidth = srcW;
    offsetX = srcW - scaledRight;
    // The image is lifted by 22% of its vertical overflow.
    offsetY = -Math.max(0.0F, scaledBottom - poster_height) * 0.22F;
    bottom = offsetY + scaledBottom;
  }
}
