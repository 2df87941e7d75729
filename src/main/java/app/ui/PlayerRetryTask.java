/*
 * Defers a call to the player's onEpisodesLoaded with a captured index, item and parsed episodes
 * until the task runs; both switch branches make the identical call, so mode does not change the
 * outcome.
 */
package app.ui;

import tv.dorsavik.iptv.PlayerActivity;

public final class PlayerRetryTask implements Runnable {
        public final int mode;
        public final PlayerActivity activity;
        public final int index;
        public final MediaItem item;
        public final EpisodeParser callback;

        public PlayerRetryTask(PlayerActivity activity, int index, MediaItem item,
                               EpisodeParser callback, int mode) {
            this.mode = mode;
            this.activity = activity;
            this.index = index;
            this.item = item;
            this.callback = callback;
        }
        @Override public void run() {
            switch (mode) {
                case 0:
                    activity.onEpisodesLoaded(index, item, callback);
                    break;
                default:
                    activity.onEpisodesLoaded(index, item, callback);
                    break;
            }
        }
    }
