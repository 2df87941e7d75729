/*
 * Consumer that casts each accepted object to MediaItem and opens it in the mobile activity's
 * detail view.
 */
package app.ui;

import java.util.function.Consumer;

import tv.dorsavik.iptv.MobileActivity;

public final class PlayRequestConsumer implements Consumer {
    public final tv.dorsavik.iptv.MobileActivity activity;

    public PlayRequestConsumer(MobileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(java.lang.Object obj) {
        app.ui.MediaItem mediaItem = (app.ui.MediaItem) obj;
        this.activity.showDetail(mediaItem);
    }
}
