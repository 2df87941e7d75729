/*
 * Opens what a home-screen view was bound to when clicked: in mode 0 a media item goes to the
 * player or its details page, in any other mode a string array names a section to open.
 */
package app.ui;

import android.view.View;

import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.PlayerActivity;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final HomeActivity activity;
    public final boolean openPlayer;
    public final Object payload;
    public ItemClickListener(HomeActivity activity, boolean openPlayer, Object payload, int mode) { this.mode = mode;
        this.activity = activity; this.openPlayer = openPlayer;
        this.payload = payload; }
    @Override public void onClick(View view) {
        if (mode == 0) {
            MediaItem item = (MediaItem) payload;
            if (openPlayer) PlayerActivity.openItem(activity, item, null);
            else activity.openDetails(item);
        } else {
            String[] values = (String[]) payload;
            // A section payload with openPlayer set does nothing on click.
            if (openPlayer) return;
            activity.openSection(values[1]);
        }
    }
}
