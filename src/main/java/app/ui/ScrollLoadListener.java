/*
 * Triggers loading of more rows when a list is scrolled close to its end, with mode choosing the
 * target type: a browse activity, a live TV layout or a channel drawer.
 */
package app.ui;

import android.widget.AbsListView;

import tv.dorsavik.iptv.BrowseActivity;

public final class ScrollLoadListener implements AbsListView.OnScrollListener {
    public final int mode;
    public final Object target;

    public ScrollLoadListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    private void onFirstScroll(AbsListView view, int scrollState) {
    }

    private void onMiddleScroll(AbsListView view, int scrollState) {
    }

    private void onLastScroll(AbsListView view, int scrollState) {
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                   int totalItemCount) {
        switch (mode) {
            case 0:
                // With 100 items, first visible index 85 and 5 visible rows, 90 >= 90 fires
                // loadPage; it fires on every scroll callback while this holds, and an empty list
                // never triggers.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        - 10) ((BrowseActivity) target).loadPage(false);
                break;
            case 1:
                // Live and drawer targets fire within 8 rows of the end instead of 10.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        - 8) ((LiveTvLayout) target).loadMoreChannels();
                break;
            default:
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        - 8) ((ChannelDrawer) target).loadNextPage();
                break;
        }
    }
}
