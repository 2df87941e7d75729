package app.ui;

import org.json.JSONObject;

import tv.dorsavik.iptv.PlayerActivity;

// Serves both as the series info callback and as a listener event carrying two positions and an int
public final class SeriesInfoCallback implements JsonCallback, f.l_2 {
    /**
     * Fields are typed Object because each constructor fills them with different types for its
     * role.
     */
    public final Object request;
    public final int position;
    public final Object target;

    /**
     * This is the listener-event role, used by c(). Building with this constructor and calling
     * accept2 fails on the casts.
     */
    public SeriesInfoCallback(int position, c.o0_2 target, c.o0_2 request) {
        this.position = position;
        this.target = target;
        this.request = request;
    }

    /**
     * This is the series-info role, used by accept2(). Calling c() on an object built this way
     * fails on the casts.
     */
    public SeriesInfoCallback(PlayerActivity playerActivity, MediaItem mediaItem, int i) {
        this.target = playerActivity;
        this.request = mediaItem;
        this.position = i;
    }
    @Override public void accept2(JSONObject result) {
        PlayerActivity activity = (PlayerActivity) target;
        MediaItem playing = (MediaItem) request;
        int i = position;
        // Responses without "episodes" are dropped without any UI update.
        if (!result.has("episodes")) return;
        UiHelper.loaderPool.execute(new UiUpdateRunnable(activity, playing, result, i, 4));
    }
    @Override public void c(Object result) {
        c.o0_2 target = (c.o0_2) SeriesInfoCallback.this.target;
        c.o0_2 request = (c.o0_2) SeriesInfoCallback.this.request;
        c.n0_2 callback = (c.n0_2) result;
        int position = SeriesInfoCallback.this.position;
        callback.o(position, target, request);
    }

}
