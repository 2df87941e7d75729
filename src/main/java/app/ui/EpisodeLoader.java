/*
 * Runnable with two jobs chosen by constructor. Mode 0 switches a PlayerActivity to a given
 * episode, but only if the player's generation still matches. Mode 1 resolves the series an
 * episode belongs to: it looks the series up by id in the library database, or else builds one
 * from the episode's own JSON. It then reads the cached series info and posts a follow-up task to
 * the activity's handler. A DialogTaskRunnable is posted when no episode list is cached; otherwise
 * a PlayerRetryTask carries the parsed episodes.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import org.json.JSONObject;

import tv.dorsavik.iptv.PlayerActivity;

public final class EpisodeLoader implements Runnable {
    public final PlayerActivity activity;
    public final int position;
    public final MediaItem item;
    public final String query;
    public final int mode;

    /**
     * Mode 0: position carries the player generation seen when the task was made, and query is
     * passed on to switchItem.
     */
    public EpisodeLoader(PlayerActivity activity, int position, MediaItem episode, String query) {
        this.mode = 0;
        this.activity = activity;
        this.position = position;
        this.item = episode;
        this.query = query;
    }

    /**
     * Mode 1: query holds the series id, and position is an episode index passed unchanged to
     * whichever task gets posted.
     */
    public EpisodeLoader(PlayerActivity activity, String seriesId, MediaItem episode, int position) {
        this.mode = 1;
        this.activity = activity;
        this.query = seriesId;
        this.item = episode;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PlayerActivity playback = this.activity;
                // The switch happens only if no newer generation has begun, the activity is not
                // finishing and playback has started; a null episode does nothing.
                if (this.position == playback.generation && !playback.isFinishing() && playback.started) {
                    MediaItem episode = this.item;
                    if (episode != null) playback.switchItem(episode, this.query);
                }
                return;
            }
            default: {
                PlayerActivity activity = this.activity;
                Handler handler = activity.handler;
                MediaItem series = null;

                // An empty series id skips the database and goes straight to the fallback record.
                if (!this.query.isEmpty()) {
                    SQLiteDatabase database = LibraryUtils.openLibrary(activity);
                    if (database != null) {
                        // The outer try closes the database after the cursor has been closed.
                        try (database) {
                            // The limit of "1" returns at most one row whose type is series and
                            // whose id matches.
                            try (Cursor c = database.query(
                                    "items",
                                    null,
                                    "type=? AND id=?",
                                    new String[]{"series", this.query},
                                    null,
                                    null,
                                    null,
                                    "1"
                            )) {
                                // An empty result leaves series null and leads to the fallback.
                                if (c.moveToFirst()) series = LibraryUtils.readItem(c);
                            }
                        }
                    }
                }

                // The fallback takes the episode's fields, sets the series id, clears the parent
                // and strips the episode suffix from the name: "Show · S2 E5 Pilot" becomes
                // "Show".
                if (series == null) {
                    series = MediaItem.fromJson(this.item.toJson());
                    series.itemId = query;
                    series.parent = "";
                    series.name = this.item.name.replaceFirst(
                            " · S[^ ]+ E.*$",
                            ""
                    );
                }

                JSONObject info = ResponseCache.loadFromDisk(activity, series, true);

                int episodeIndex = this.position;
                // Missing info, or info without an "episodes" key, posts a DialogTaskRunnable in
                // mode 1 rather than a retry.
                if (info == null || !info.has("episodes")) {
                    handler.post(new DialogTaskRunnable(activity, episodeIndex, series, 1));
                    return;
                }

                EpisodeParser episodes = EpisodeParser.parseEpisodes(series, info);

                // Both posted tasks get the same episode index and the resolved series.
                handler.post(new PlayerRetryTask(activity, episodeIndex, series, episodes, 0));
            }
        }
    }
}
