/*
 * One click listener class serves several screens. type picks the branch that runs, and target and
 * payload are cast to the types that branch expects, so a mismatched pair fails with
 * ClassCastException only at click time. The branches open the updater, switch a mobile section,
 * play an item, pick a season, launch the featured item, open details, or ask to delete a profile.
 * Any type other than 0 to 5 takes the profile branch.
 */
package app.ui;

public final class ClickDispatcher implements android.view.View.OnClickListener {
    public final int type;
    public final android.view.KeyEvent.Callback target;
    public final java.lang.Object payload;

    public ClickDispatcher(android.view.KeyEvent.Callback target, java.lang.Object payload, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (this.type) {
            case 0 -> {
                app.ui.AnimatedOverlayView overlay = (app.ui.AnimatedOverlayView) this.target;
                app.ui.BaseActivity activity = (app.ui.BaseActivity) this.payload;
                overlay.stopAnimation();
                app.ui.UpdateChecker.openUpdater(activity);
            }
            case 1 -> {
                tv.dorsavik.iptv.MobileActivity mobileActivity = (tv.dorsavik.iptv.MobileActivity) this.target;
                java.lang.String section = (java.lang.String) this.payload;
                // Clicking the section already shown does nothing. A new section resets detail,
                // folder, search and paging offset to their start values before the screen is
                // rendered again.
                if (!mobileActivity.section.equals(section)) {
                    mobileActivity.detailItem = null;
                    mobileActivity.section = section;
                    mobileActivity.folder = "";
                    mobileActivity.search = "";
                    mobileActivity.offset = 0;
                    mobileActivity.renderScreen();
                }
            }
            case 2 -> {
                tv.dorsavik.iptv.MobileActivity mobileActivity = (tv.dorsavik.iptv.MobileActivity) this.target;
                app.ui.MediaItem mediaItem = (app.ui.MediaItem) this.payload;
                tv.dorsavik.iptv.PlayerActivity.openItem(mobileActivity, mediaItem, null);
            }
            case 3 -> {
                app.ui.SeriesEpisodesView seriesEpisodesView = (app.ui.SeriesEpisodesView) this.target;
                seriesEpisodesView.selectedSeason = (java.lang.String) this.payload;
                // Choosing a season starts the episode list again from its first 20 entries.
                seriesEpisodesView.episodeLimit = 20;
                seriesEpisodesView.render();
            }
            case 4 -> {
                app.ui.FeaturedView featuredView = (app.ui.FeaturedView) this.target;
                app.ui.PlayRequestConsumer consumer = (app.ui.PlayRequestConsumer) this.payload;
                // The backdrop is cached before the item is handed on, and selectedIndex must be a
                // valid index into items or get throws.
                app.ui.ArtworkCache.cacheDisplayed(featuredView.backdropImage);
                consumer.accept(featuredView.items.get(featuredView.selectedIndex));
            }
            case 5 -> {
                app.ui.MyListLayout myListLayout = (app.ui.MyListLayout) this.target;
                app.ui.MediaItem mediaItem = (app.ui.MediaItem) this.payload;
                myListLayout.activity.openDetails(mediaItem);
            }
            default -> {
                tv.dorsavik.iptv.ProfileActivity profileActivity = (tv.dorsavik.iptv.ProfileActivity) this.target;
                app.ui.KeyedEntry profile = (app.ui.KeyedEntry) this.payload;
                // The profile is stored on the activity first so the confirm step has it to act
                // on.
                profileActivity.editingProfile = profile;
                profileActivity.showDeleteConfirm();
            }
        }
    }
}
