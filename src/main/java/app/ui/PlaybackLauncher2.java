/*
 * Two-step launch of PlayerActivity. Mode 0 writes an episode list as a JSON array to a new temp
 * file in the cache directory. It then passes the file name to a mode 1 instance run through
 * runOnUiThread. Mode 1 starts the player with the item's JSON, the queue file name, the live
 * folder and the history profile as extras. If the activity is finishing or destroyed it deletes
 * the queue file instead.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;

import tv.dorsavik.iptv.PlayerActivity;

public final class PlaybackLauncher2 implements Runnable {
    public final Object subject;
    public final MediaItem item;
    public final String queue;
    public final String liveFolder;
    public final Object payload;
    public final int mode;

    /**
     * Mode 1 fields hold what their names say: queue is the file name and payload the history
     * profile.
     */
    public PlaybackLauncher2(Activity subject, MediaItem item, String queue, String liveFolder, String payload) {
        this.mode = 1;
        this.subject = subject;
        this.item = item;
        this.queue = queue;
        this.liveFolder = liveFolder;
        this.payload = payload;
    }

    /**
     * In mode 0 the fields are shifted: queue holds the live folder and liveFolder the history
     * profile; run passes both to the mode 1 constructor in their proper slots.
     */
    public PlaybackLauncher2(List subject, Context context, MediaItem item, String liveFolder, String profile) {
        this.mode = 0;
        this.subject = subject;
        this.payload = context;
        this.item = item;
        this.queue = liveFolder;
        this.liveFolder = profile;
    }

    @Override
    public final void run() {
        // Path stays empty when there are no episodes or the write fails, so the player then gets
        // an empty queue. In mode 1 it is also the value sent when liveFolder is null.
        String path = "";
        switch (this.mode) {
            case 0: {
                List<MediaItem> episodes = (List<MediaItem>) this.subject;
                Context context = (Context) this.payload;
                // The queue is written to a cache file; only the file name is handed to the player
                if (episodes != null && !episodes.isEmpty()) {
                    try {
                        JSONArray array = new JSONArray();
                        for (MediaItem episode : episodes) {
                            array.put(episode.toJson());
                        }
                        // Each call makes a file with a unique name between the "episode-queue-"
                        // prefix and the ".json" suffix.
                        File file = File.createTempFile("episode-queue-", ".json", context.getCacheDir());
                        try (FileOutputStream stream = new FileOutputStream(file)) {
                            stream.write(array.toString().getBytes("UTF-8"));
                        }
                        // Only the name is passed; the receiver must resolve it against the cache
                        // directory.
                        path = file.getName();
                    } catch (Exception ignored) {
                    }
                }
                // The context must be an Activity here, or the cast throws.
                Activity activity = (Activity) context;
                activity.runOnUiThread(new PlaybackLauncher2(activity, item, path, queue, liveFolder));
                return;
            }
            default: {
                Activity activity = (Activity) this.subject;
                String profile = (String) this.payload;
                // New File(queue).getName() drops any directory part, so deletion stays inside the
                // cache directory.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    if (!queue.isEmpty()) {
                        new File(activity.getCacheDir(), new File(queue).getName()).delete();
                    }
                    return;
                }
                activity.startActivity(new Intent(activity, PlayerActivity.class)
                        .putExtra("item", item.toJson().toString())
                        .putExtra("queue", queue)
                        .putExtra("live_folder", liveFolder != null ? liveFolder : path)
                        .putExtra("history_profile", profile));
                return;
            }
        }
    }
}
