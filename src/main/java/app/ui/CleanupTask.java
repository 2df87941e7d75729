/*
 * Runnable whose mode picks a small job. Mode 0 walks the artwork connection map and disconnects
 * each HttpURLConnection whose PosterRequest fails ArtworkCache.hasActiveTarget. Modes 1 to 3, and
 * any other mode, only read one static field of another class and return.
 */
package app.ui;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.ProviderActivity;
import tv.dorsavik.iptv.SettingsActivity;

public final class CleanupTask implements Runnable {
    public final int mode;

    public CleanupTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Drop connections whose poster request no longer has a live target
                for (Map.Entry entry : (Set<Map.Entry>) ArtworkCache.keyCache.entrySet()) {
                    // Disconnecting aborts that connection; the entry itself is left in the map
                    // here.
                    if (!ArtworkCache.hasActiveTarget((PosterRequest) entry.getValue())) ((HttpURLConnection) entry.getKey()).disconnect();
                }

                return;
            }
            case 1: {
                int i = MobileActivity.INITIAL_STATE;
                return;
            }
            case 2: {
                ExecutorService executorService = PlayerActivity.backgroundExecutor;
                return;
            }
            case 3: {
                int i = ProviderActivity.DEFAULT_CODE;
                return;
            }
            default: {
                int i = SettingsActivity.INITIAL_INDEX;
            }
        }
    }
}
