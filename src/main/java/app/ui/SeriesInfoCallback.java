package app.ui;

import org.json.JSONObject;

import tv.dorsavik.iptv.PlayerActivity;

// The series info callback. (A library listener-event role is left out.)
public final class SeriesInfoCallback implements JsonCallback {
    /**
     * Fields are typed Object because each constructor fills them with different types for its
     * role.
     */
    public final Object request;
    public final int position;
    public final Object target;

    /**
     * This is the series-info role, used by onJsonLoaded().
     */
    public SeriesInfoCallback(PlayerActivity playerActivity, MediaItem mediaItem, int i) {
        this.target = playerActivity;
        this.request = mediaItem;
        this.position = i;
    }
    @Override public void onJsonLoaded(JSONObject result) {
        PlayerActivity activity = (PlayerActivity) target;
        MediaItem playing = (MediaItem) request;
        int i = position;
        // Responses without "episodes" are dropped without any UI update.
        if (!result.has("episodes")) return;
        UiHelper.loaderPool.execute(new UiUpdateRunnable(activity, playing, result, i, 4));
    }

}
