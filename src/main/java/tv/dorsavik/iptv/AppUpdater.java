/*
 * Checks a remote JSON manifest for a newer build, offers it in a dialog, downloads the package
 * through the system DownloadManager and opens the Android installer only after the file's SHA-256
 * digest matches the manifest. badge and open each run latest() on a new background thread,
 * compare the manifest's version code with installed(), then post UI work back with runOnUiThread,
 * skipping it when the activity is finishing or destroyed. The Update button calls download. On
 * API 26+ download first needs the install permission. It then enqueues the file and starts
 * awaitDownload on another thread, which polls the status, hashes the finished file and launches
 * the installer.
 */
package tv.dorsavik.iptv;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdater {
    /**
     * Both addresses are fixed, so the sha256 in the manifest is what ties the manifest to
     * whatever file is served at APK.
     */
    private static final String MANIFEST = "https://updates.example/download/version.json";
    private static final String APK = "https://updates.example/download/app.apk";

    /**
     * Parsed and validated manifest entry: any constructed Release has a positive code, a dotted
     * numeric name and a 64-character lowercase hex digest.
     */
    private static final class Release {
        final long code;
        final String name;
        final String sha256;

        Release(JSONObject o) throws Exception {
            code = o.getLong("versionCode");
            name = o.getString("versionName");
            // Lowercased with Locale.ROOT so it can be compared exactly with the lowercase hex
            // string that awaitDownload builds, whatever the device locale.
            sha256 = o.getString("sha256").toLowerCase(Locale.ROOT);
            // name must be three or four dot-separated groups of one to four digits, e.g. 2.10.3
            // passes and 2.10 fails; any rejected field throws, so callers handle it like a failed
            // check.
            if (code <= 0 || !name.matches("[0-9]{1,4}(\\.[0-9]{1,4}){2,3}") || !sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid update metadata");
            }
        }
    }

    private static Release latest() throws Exception {
        // The current time as a query parameter makes each request URL distinct, so a cached
        // response is not reused; setUseCaches(false) below does the same for the connection
        // itself.
        HttpURLConnection c = (HttpURLConnection) new URL(MANIFEST + "?t=" + System.currentTimeMillis()).openConnection();
        // Connecting and each read wait at most 8 seconds, so a stalled server ends as an
        // exception on the background thread instead of blocking it indefinitely.
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setUseCaches(false);
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[1024];
            int read;
            while ((read = in.read(b)) != -1) {
                out.write(b, 0, read);
                // Checked after each write, so reading stops once more than 8192 bytes have
                // arrived; one read adds at most 1024 bytes, so at most 9216 bytes are ever held.
                if (out.size() > 8192) throw new IllegalArgumentException("Update metadata too large");
            }
            // getLong and getString throw on missing keys and the constructor throws on bad
            // values, so any malformed manifest ends in the callers' catch blocks.
            return new Release(new JSONObject(out.toString("UTF-8")));
        } finally {
            c.disconnect();
        }
    }

    /**
     * Reads this package's own version code; getLongVersionCode exists from API 28, and older
     * releases only offer the int field.
     */
    private static long installed(Activity activity) throws Exception {
        PackageInfo p = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
    }

    /**
     * Runs synchronously and never throws: a failed package lookup falls back to a generic label.
     */
    public static String versionLabel(Activity activity) {
        try {
            return "Version " + activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "Installed version";
        }
    }

    /**
     * The network check runs off the main thread and target is only touched on the UI thread; the
     * bullet appears when the manifest code is higher, e.g. 42 against installed 41 shows it, 41
     * against 41 does not.
     */
    public static void badge(Activity activity, TextView target) {
        new Thread(() -> {
            try {
                boolean available = latest().code > installed(activity);
                activity.runOnUiThread(() -> {
                    // The result can arrive after the user has left the screen, and views of a
                    // finishing or destroyed activity are left alone.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    target.setText(available ? "↑•" : "↑");
                    target.setContentDescription(available ? "App update available" : "Check app updates");
                });
            } catch (Exception ignored) {
                // The badge keeps its current text when the check fails.
            }
        }).start();
    }

    /**
     * User-started check: a toast appears at once, then one of three dialogs, for a newer code, no
     * newer code, or a check that threw.
     */
    public static void open(Activity activity) {
        Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                Release release = latest();
                // Strictly greater, so a manifest code equal to or lower than the installed one
                // reports up to date.
                boolean available = release.code > installed(activity);
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (!available) {
                        new CinemaDialog(activity).setTitle("App updates")
                                .setMessage("Your app is up to date.")
                                .setPositiveButton("OK", null).show();
                        return;
                    }
                    // The Update callback captures release, so download gets the same metadata,
                    // digest included, that produced this dialog.
                    new CinemaDialog(activity).setTitle("Update available")
                            .setMessage("Version " + release.name + " is ready. Your playlists and settings will be kept.")
                            .setNegativeButton("Later", null)
                            .setPositiveButton("Update", (d, w) -> download(activity, release)).show();
                });
            } catch (Exception e) {
                // Network, parse and validation failures all land here and share one message.
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        new CinemaDialog(activity).setTitle("Could not check for updates")
                                .setMessage("Check your connection and try again.")
                                .setPositiveButton("OK", null).show();
                    }
                });
            }
        }).start();
    }

    private static void download(Activity activity, Release release) {
        // From API 26 the app needs the per-app install permission before it can hand a package to
        // the installer; without it the user is sent to settings and must tap Update again, since
        // nothing resumes the download.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            new CinemaDialog(activity).setTitle("Allow app updates")
                    .setMessage("Allow Orbit Player to install updates, then return and select Update again.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Settings", (d, w) -> {
                        try {
                            // Opens the install-permission settings page for this package; if no
                            // activity handles the intent, startActivity throws and the toast asks
                            // the user to find the setting themselves.
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception e) {
                            Toast.makeText(activity, "Open device settings to allow app updates", Toast.LENGTH_LONG).show();
                        }
                    }).show();
            return;
        }
        try {
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK))
                    .setTitle("Orbit Player update")
                    .setMimeType("application/vnd.android.package-archive");
            // Saved in the app's external files directory; the name holds the version code and
            // current time, so each attempt gets a new file name.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                    "update-" + release.code + "-" + System.currentTimeMillis() + ".apk");
            long downloadId = dm.enqueue(request);
            Toast.makeText(activity, "Downloading update…", Toast.LENGTH_LONG).show();
            // Polling blocks, so it runs on its own thread and the UI thread returns right after
            // the toast.
            new Thread(() -> awaitDownload(activity, dm, downloadId, release)).start();
        } catch (Exception e) {
            Toast.makeText(activity, "Could not start the update download", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Polls the download once a second for up to five minutes, hashes the finished file and starts
     * the installer only when the hex digest equals release.sha256; a failure, timeout or mismatch
     * ends in the same dialog.
     */
    private static void awaitDownload(Activity activity, DownloadManager dm, long id, Release release) {
        try {
            // 5 * 60 * 1000 = 300000 ms, five minutes counted from the first poll.
            long deadline = System.currentTimeMillis() + 5 * 60 * 1000;
            while (System.currentTimeMillis() < deadline) {
                Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
                try {
                    // No row for this id means the entry no longer exists in DownloadManager, so
                    // waiting longer cannot succeed.
                    if (c == null || !c.moveToFirst()) throw new IllegalStateException("Download missing");
                    int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_FAILED) throw new IllegalStateException("Download failed");
                    // Pending, running and paused statuses skip this block and fall through to the
                    // one-second sleep.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        Uri uri = dm.getUriForDownloadedFile(id);
                        if (uri == null) throw new IllegalStateException("Download missing");
                        // The file is read from the content URI in 32 KB chunks, so memory use
                        // stays fixed whatever the package size.
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                            if (in == null) throw new IllegalStateException("Download missing");
                            byte[] buffer = new byte[32768];
                            int read;
                            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
                        }
                        StringBuilder actual = new StringBuilder();
                        // b & 0xff turns the signed byte into 0..255 so %02x gives two lowercase
                        // hex digits, e.g. byte -1 becomes ff; 32 digest bytes give the 64
                        // characters the manifest must hold.
                        for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                        // A mismatch throws, so the installer is never opened for a file that
                        // differs from the manifest digest.
                        if (!release.sha256.contentEquals(actual)) throw new SecurityException("Download did not match release");
                        activity.runOnUiThread(() -> {
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            try {
                                // The read grant lets the installer open the content URI returned
                                // by DownloadManager.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(uri, "application/vnd.android.package-archive")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                            } catch (Exception e) {
                                Toast.makeText(activity, "Could not open the Android installer", Toast.LENGTH_LONG).show();
                            }
                        });
                        // Returning inside the try still runs the finally block, so the cursor is
                        // closed.
                        return;
                    }
                } finally {
                    // Runs on every pass, including when an exception is thrown, so each poll's
                    // cursor is released before the next query.
                    if (c != null) c.close();
                }
                // Reached only when the download has neither failed nor succeeded yet.
                Thread.sleep(1000);
            }
            // Turned into the shared failure dialog by the catch below.
            throw new IllegalStateException("Download timed out");
        } catch (Exception e) {
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    new CinemaDialog(activity).setTitle("Update not installed")
                            .setMessage("The download could not be verified. Please try again.")
                            .setPositiveButton("OK", null).show();
                }
            });
        }
    }
}
