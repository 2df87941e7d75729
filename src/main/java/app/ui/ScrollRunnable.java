/*
 * Runs a deferred action on the list screen: kind 0 selects the "vod" type, and any other kind
 * refocuses the stored selection.
 */
package app.ui;

import tv.dorsavik.iptv.MyListActivity;

public final class ScrollRunnable implements Runnable {
    public final int kind;

    public final MyListActivity activity;

    public ScrollRunnable(MyListActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MyListActivity activity = this.activity;
        switch (kind) {
                case 0: {
                activity.selectType("vod");
                    break;
                }
                default: {
                    // The row and column are read when the task runs, not when it is built, so the
                    // latest selection is used.
                    activity.focusItem(activity.selectedRow, activity.selectedColumn);
                }
        }
    }
}
