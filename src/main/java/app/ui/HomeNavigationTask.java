/*
 * A posted task for the home screen, with two behaviors chosen by kind. Kind 0 loads the hero
 * artwork, but only if the route is still the activity's current heroKey. Any other kind navigates
 * to a section: it rebuilds the home screen with focus on the dock when the section is already
 * showing, and otherwise opens the section.
 */
package app.ui;

import tv.dorsavik.iptv.HomeActivity;

public final class HomeNavigationTask implements Runnable {
    public final int kind;
    public final HomeActivity activity;
    public final String route;

    public HomeNavigationTask(HomeActivity activity, String route, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.route = route;
    }

    @Override
    public final void run() {
        String route = this.route;
        HomeActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                // A route that no longer matches heroKey is ignored, so a result that arrives late
                // for an earlier hero does nothing.
                if (route.equals(activity.heroKey)) {
                    activity.heroArtworkReady = true;
                    activity.loadHeroArtwork();
                }
                break;
            }
            default: {
                // Every route with the "latest_" prefix maps to the single "latest" section, so
                // "latest_movies" becomes "latest".
                if (route.startsWith("latest_")) {
                    route = "latest";
                }

                if (activity.section.equals(route)) {
                    // The extra is set before rebuildHome so the rebuild can find it on the
                    // intent.
                    activity.getIntent().putExtra("focus_dock", true);
                    activity.rebuildHome();
                } else {
                    activity.openSection(route);
                }
                break;
            }
        }
    }
}
