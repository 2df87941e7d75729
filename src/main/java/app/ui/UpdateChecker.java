/*
 * Throttles and serialises update checks. checkForUpdates returns early when the next allowed time
 * has not arrived, unless the check is forced. It lets only one check run at a time through the
 * checking flag and hands the work to a single background thread as a DeferredTask.
 * openNoticeConnection opens the version-notice request and returns the connection only on HTTP
 * 200.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.details.DeferredTask;
import tv.dorsavik.iptv.AppUpdater;

public abstract class UpdateChecker {

    public static volatile long nextCheckTime;
    public static volatile CodecInfo pendingNotice;
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final AtomicBoolean checking = new AtomicBoolean();

    public static void checkForUpdates(Activity activity, boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (!force && now < nextCheckTime) return;
        // compareAndSet claims the flag atomically, so two quick calls start only one check. The
        // losing call only shows a toast when forced.
        if (!checking.compareAndSet(false, true)) {
            if (force) Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show();
            return;
        }
        if (force) Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show();
        worker.execute(new DeferredTask(activity, force, 1));
    }

    public static HttpURLConnection openNoticeConnection() throws IOException {
        String url = "https://updates.example/download/apk-deploy-version.json" + "?t=" + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx response fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        // On a non-200 status or a network failure, the connection is disconnected before the
        // exception is rethrown. On success, the caller owns the open connection.
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update notice unavailable");
            }
            return connection;
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
    }

    public static void openUpdater(Activity activity) {
        AppUpdater.open(activity);
    }
}
