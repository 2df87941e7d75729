/*
 * Runs the adjacent-item lookup off the main thread, then posts an EpisodeLoader carrying the
 * request id, the result and the label through the player's handler, so the result is applied on
 * that handler's thread.
 */
package app.ui;

import tv.dorsavik.iptv.PlayerActivity;

// Looks up the item in the background and hands the result (or null on
// failure) back to the player's handler.
public final class PlayerLoadTask implements Runnable {

    public final PlayerActivity player;
    public final String key;
    public final String label;
    public final int count;
    public final int requestId;

    public PlayerLoadTask(PlayerActivity player, String key, String message, int max, int state) {
        this.player = player;
        this.key = key;
        this.label = message;
        this.count = max;
        this.requestId = state;
    }

    @Override
    public void run() {
        MediaItem next;
        PlayerActivity player = this.player;
        String key = this.key;
        String label = this.label;
        int count = this.count;
        // Any exception from the lookup becomes a null result, so an EpisodeLoader is still posted
        // on every run.
        try {
            next = LibraryUtils.findAdjacentItem(player, key, label, count);
        } catch (Exception ignored) {
            next = null;
        }
        PlayerActivity playerActivity = player;
        playerActivity.handler.post(new EpisodeLoader(playerActivity, requestId, next, label));
    }
}
