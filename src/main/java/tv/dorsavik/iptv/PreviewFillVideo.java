package tv.dorsavik.iptv;

import android.content.Context;
import android.view.View;
import android.widget.VideoView;

/**
 * VideoView that fills the size it is given instead of keeping the video's
 * aspect ratio.
 */
public final class PreviewFillVideo extends VideoView {

    public PreviewFillVideo(Context context) {
        super(context);
    }

    /**
     * Width and height are ignored, and only a new layout pass is requested.
     */
    public void setVideoDimensions(int width, int height) {
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Takes the spec sizes as they are, so the video stretches to fill the space given.
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getSize(heightSpec));
    }
}
