/*
 * ScrollView for the home screen that forwards scroll changes to the owning HomeActivity. It also
 * blocks the automatic scroll-to-focused-child behavior. A non-null listener must be a
 * CallbackAdapter whose owner is a HomeActivity, or the cast throws. Events are acted on only when
 * this view is the activity's scrollView.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ScrollView;

import java.util.concurrent.ExecutorService;

import tv.dorsavik.iptv.HomeActivity;

public final class ObservableScrollView extends ScrollView {
    public EmptyMarker scrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    @Override
    public final int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Returning 0 stops ScrollView from scrolling on its own when a focused child is off
        // screen.
        return 0;
    }

    @Override
    public final void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);

        EmptyMarker listener = scrollListener;

        if (listener != null) {
            HomeActivity activity = (HomeActivity) ((CallbackAdapter) listener).owner;

            if (this == activity.scrollView && UiHelper.isActivityAlive(activity)) {
                // Runs on every scroll change, in both directions, while the activity is alive.
                activity.updateHeroScroll(scrollY);
            }

            if (this == activity.scrollView) {
                // Only downward movement can trigger loading more shelves.
                if (scrollY > oldScrollY) {
                    int visibleBottom = getHeight() + scrollY;
                    int contentHeight = activity.shelfContainer.getHeight();
                    ExecutorService executor = UiHelper.loaderPool;
                    // Example at density 2: the threshold is 480 px. With 3000 px of content and a
                    // 1080 px view, loadShelves(1) fires once scrollY reaches 3000-480-1080 =
                    // 1440.
                    int loadThreshold = DisplayUtil.dpToPx(activity, 240.0F);

                    // Load more when scrolling down near the bottom.
                    if (visibleBottom >= contentHeight - loadThreshold) {
                        activity.loadShelves(1);
                    }
                }
            }
        }
    }

    public void setScrollListener(EmptyMarker listener) {
        scrollListener = listener;
    }
}
