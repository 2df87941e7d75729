/*
 * Runnable that acts on one MediaItem for MobileActivity. Kinds 0 and 1 both open the item in the
 * player with a null third argument; any other kind dismisses the item from history and redraws
 * the screen.
 */
package app.ui;

import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.PlayerActivity;

public final class PlaybackLauncher implements Runnable {
    public final int kind;

    public final MobileActivity activity;
    public final MediaItem item;

    public PlaybackLauncher(MobileActivity activity, MediaItem item, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
        PlayerActivity.openItem(activity, item, null);
                break;
            }
            case 1: {
        PlayerActivity.openItem(activity, item, null);
                break;
            }
            default: {
        LibraryUtils.dismissHistoryItem(activity, item);
        // Redraws so the dismissed item no longer appears.
        activity.renderScreen();
                break;
            }
        }
    }
}
