/*
 * Runnable that performs one home-screen action on the HomeActivity it holds, chosen by the id
 * given at construction. Most actions use the activity's current selectedItem and do nothing when
 * it is null. Ids 2, 4 and 5 open the folder picker for a fixed key, and any id above 7 falls to
 * the default, which focuses the Live TV navigation button.
 */
package app.ui;

import tv.dorsavik.iptv.HomeActivity;

public final class HomeActions implements Runnable {
    public final int action;
    public final tv.dorsavik.iptv.HomeActivity activity;

    public HomeActions(HomeActivity activity, int id) {
        this.action = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.action;
        HomeActivity homeActivity = this.activity;
        switch (i) {
            case 0 -> homeActivity.rebuildHome();
            case 1 -> {
                LiveTvLayout liveTvLayout = homeActivity.liveTv;
                // The live TV layout may be null, in which case nothing is opened or focused.
                if (liveTvLayout != null) {
                    liveTvLayout.openAllInitially();
                    homeActivity.liveTv.recent.requestFocus();
                }
            }
            case 2 -> homeActivity.openFolderPicker("latest_vod");
            case 3 -> {
                app.ui.MediaItem mediaItem = homeActivity.selectedItem;
                if (mediaItem != null) {
                    // Series go to the details screen, and every other type starts playback
                    // directly with a null extra argument.
                    if (mediaItem.type.equals("series"))
                        homeActivity.openDetails(homeActivity.selectedItem);
                    else
                        tv.dorsavik.iptv.PlayerActivity.openItem(homeActivity, homeActivity.selectedItem, null);
                }
            }
            case 4 -> homeActivity.openFolderPicker("latest_series");
            case 5 -> homeActivity.openFolderPicker("latest_live");
            case 6 -> {
                app.ui.MediaItem mediaItem = homeActivity.selectedItem;
                if (mediaItem != null)
                    homeActivity.openDetails(mediaItem);
            }
            case 7 -> {
                app.ui.MediaItem mediaItem = homeActivity.selectedItem;
                if (mediaItem != null) {
                    app.ui.LibraryUtils.toggleFavorite(homeActivity, mediaItem);
                    // Toggling a live channel rebuilds the whole home screen, while other types
                    // only refresh the favourite button.
                    if ("live".equals(mediaItem.type)) {
                        homeActivity.rebuildHome();
                    } else {
                        homeActivity.updateFavoriteButton();
                    }
                }
            }
            default -> homeActivity.navigator.focusButton("Live TV");
        }
    }
}
