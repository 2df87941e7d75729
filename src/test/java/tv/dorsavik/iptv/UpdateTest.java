/*
 * Tests app updates end to end against the stub update host, with a library signed in on the stub
 * provider. Before each test the server starts, https is routed to it and
 * UpdateChecker.nextCheckTime is set to 0. After each test the server stops, and both the
 * stubs.update.apk override and the static pendingNotice are cleared so no test's state reaches
 * the next one. The phone test reads the update badge. The settings tests go through
 * updateOffered, choose Update, play the DownloadManager's part with deliver, and then check what
 * the app does with the file.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tv.dorsavik.iptv.PlayerActivityTest.find;
import static tv.dorsavik.iptv.PlayerActivityTest.waitFor;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import app.ui.UpdateChecker;
import stubs.HostRouting;
import stubs.StubServer;

/**
 * App updates against the update host's stand-in (stubs.UpdateHandler, which serves
 * stubs/data/updates/app.apk, release 2.0.18), signed in to the stand-in provider.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private HttpServer server;
    /**
     * This is the Robolectric application, read once for each test instance.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        server = StubServer.start(0);
        HostRouting.install(server.getAddress().getPort());
        // UpdateChecker keeps its schedule and notice in static fields, which outlive a single
        // test. Resetting them here and in stopServer keeps the tests independent of their run
        // order.
        UpdateChecker.nextCheckTime = 0;
        HomeScreenTest.signInWithLibrary(app, server);
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("stubs.update.apk");
        UpdateChecker.pendingNotice = null;
    }

    @Test
    public void aNewerVersionOnTheHostLightsTheBadge() throws Exception {
        MobileActivity phone = Robolectric.buildActivity(MobileActivity.class).setup().get();
        // onResume runs the update check; its result restyles the update button (UpdateBadge).
        Predicate<View> badge = v -> "Update available: Nexa TV 2.0.18".contentEquals(String.valueOf(v.getContentDescription()));
        waitFor(() -> find(phone.getWindow().getDecorView(), badge) != null);
        // The badge is a ViewGroup whose child at index 1 is the dot, and the dot must be visible
        // when a newer version is offered.
        View dot = ((ViewGroup) find(phone.getWindow().getDecorView(), badge)).getChildAt(1);
        assertEquals(View.VISIBLE, dot.getVisibility());
    }

    @Test
    public void theUpdaterDownloadsVerifiesAndHandsThePackageToTheInstaller() throws Exception {
        SettingsActivity screen = updateOffered();
        SettingsTest.choose("Update");
        // deliver returns the content URI the download is served under, and the installer intent
        // must carry that exact URI with the APK MIME type.
        Uri file = deliver(screen);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent installer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(file, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void aPackageNotMatchingItsChecksumIsRefused() throws Exception {
        // A temporary copy is used so that appending to it leaves the shared data file untouched
        // for other tests.
        Path apk = Files.createTempFile("update", ".apk");
        Files.copy(StubServer.dataDir().resolve("updates/app.apk"), apk, StandardCopyOption.REPLACE_EXISTING);
        // From here on the host serves the copy, so the manifest read by updateOffered still
        // matches the package bytes at that point.
        System.setProperty("stubs.update.apk", apk.toString());
        SettingsActivity screen = updateOffered();
        // The package changes on the host after its checksum was published.
        Files.write(apk, "altered\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
        SettingsTest.choose("Update");
        deliver(screen);
        waitFor(() -> SettingsTest.dialogShows("Update not installed"));
        // No installer activity was started for the altered package.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Settings, "Check for app updates": the updater reads the manifest and offers 2.0.18. */
    private SettingsActivity updateOffered() throws InterruptedException {
        // The test device reports the TV (leanback) feature and is allowed to request package
        // installs before the settings screen opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        SettingsActivity screen = SettingsTest.settings();
        SettingsTest.tile(screen, "Check for app updates").performClick();
        waitFor(() -> SettingsTest.dialogShows("Version 2.0.18 is ready. Your playlists and settings will be kept."));
        return screen;
    }

    /**
     * The host's DownloadManager: fetches the app's queued request from its URL (the stand-in
     * host), writes the bytes where the app asked, serves them under the download's content URI
     * and marks the download done.
     */
    private static Uri deliver(Activity activity) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request is expected, so the scan below is sure to find it and end.
        waitFor(() -> downloads.getRequestCount() == 1);
        long id = 0;
        while (downloads.getRequest(id) == null) id++;
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        File file = new File(request.getDestination().getPath());
        // The app's destination folder may not exist yet, so it is created before the copy.
        file.getParentFile().mkdirs();
        // The request URI points at the https update host, and HostRouting sends it to the local
        // server.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id);
        // Each call opens a new FileInputStream, so the app can read the file more than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                // The supplier cannot throw checked exceptions, so a FileNotFoundException is
                // wrapped as unchecked.
                throw new UncheckedIOException(e);
            }
        });
        // The download is marked successful only after the bytes and the content URI are in place,
        // so the app never sees it finished before the file can be read.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return uri;
    }
}
