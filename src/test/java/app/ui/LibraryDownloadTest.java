/*
 * Runs full library downloads and checks what they leave behind: the folder and item counts from
 * LibraryUtils, the sync state in the nabawy_sync provider preferences, the daily job and the
 * texts of a LibraryProgressView. Each test first signs in, either to a local provider server that
 * is started per test and stopped after it, or to the demo account. Tests that run download twice
 * show that a second run replaces the library, and that a failed run keeps the library it already
 * has.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

/**
 * The library download: LibrarySync.startSyncNow → DispatchTask 5 → LibraryUtils.rebuildLibrary,
 * against the stand-in provider (stubs/data/provider.json: 3/2/2 categories, 4 channels,
 * 3 movies, 2 series) and against the demo account's asset library.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set per test, so stopServer shuts down only the server that this test started.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // This is null when the test used the demo account or already stopped the server itself.
        if (server != null) server.stop(0);
    }

    private void signIn(Account account) throws Exception {
        // toJson signs in against the provider, and the login it returns is saved with the
        // account, which makes this account the active provider.
        account.save(app, "Test provider", account.toJson(), true);
    }

    /** Signs in to the stand-in provider (stubs.StubServer, data stubs/data/provider.json). */
    private void signInToStandIn() throws Exception {
        server = StubServer.start(0);
        signIn(new Account("http://127.0.0.1:" + server.getAddress().getPort() + "/", "viewer", "stand-in-pass", false, true));
    }

    /** Runs a forced download and waits for the sync thread to finish it. */
    private void download() throws Exception {
        LibrarySync.startSyncNow(app, true);
        // get throws a TimeoutException after 60 s, so a hung download fails the test instead of
        // blocking it.
        LibrarySync.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        // Runs the work the sync posted to the main thread before the assertions read the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<String> names(ArrayList<MediaItem> items) {
        ArrayList<String> names = new ArrayList<>();
        for (MediaItem item : items) names.add(item.name);
        return names;
    }

    @Test
    public void downloadFillsTheLibraryFromTheProvider() throws Exception {
        signInToStandIn();
        download();

        assertTrue(LibraryUtils.isLibraryReady(app));
        assertEquals(3, LibraryUtils.getFolders(app, "live", true).size());
        assertEquals("News", LibraryUtils.getFolders(app, "live", true).get(0).name);
        assertEquals(2, LibraryUtils.getFolders(app, "vod", true).size());
        assertEquals(2, LibraryUtils.getFolders(app, "series", true).size());
        // A limit of 60 is above every count here, so each size is the full count for its type;
        // passing "1" instead of "" narrows live to that category.
        assertEquals(4, LibraryUtils.queryItems(app, "live", "", null, 60, 0).size());
        assertEquals(3, LibraryUtils.queryItems(app, "vod", "", null, 60, 0).size());
        assertEquals(2, LibraryUtils.queryItems(app, "series", "", null, 60, 0).size());
        assertTrue(names(LibraryUtils.queryItems(app, "live", "1", null, 60, 0)).contains("Stand-in News"));
        SharedPreferences sync = LibraryUtils.getProviderPrefs(app, "nabawy_sync");
        // The -1 defaults make a missing count fail rather than match.
        assertEquals("Library is up to date", sync.getString("phase", ""));
        assertEquals(3, sync.getInt("movies", -1));
        assertEquals(4, sync.getInt("channels", -1));
        assertEquals(2, sync.getInt("series", -1));
        // The next daily run is scheduled.
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(88021) != null);
    }

    @Test
    public void progressShowsInTheProgressCard() throws Exception {
        signInToStandIn();
        // The card is on screen before the download starts, as on the home screens.
        LibraryProgressView card = new LibraryProgressView(app);
        download();

        // Right after a first download the card shows the finished state with the counts.
        card.updateState();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Library ready", card.titleView.getText().toString());
        // 9 is 3 movies plus 4 channels plus 2 series, and downloadCounts holds them in that
        // order, movies first.
        assertEquals("9 titles added", card.subtitleView.getText().toString());
        assertEquals("3", card.downloadCounts[0].getText().toString());
        assertEquals("4", card.downloadCounts[1].getText().toString());
        assertEquals("2", card.downloadCounts[2].getText().toString());
    }

    @Test
    public void secondDownloadReplacesTheLibrary() throws Exception {
        signInToStandIn();
        download();
        // The counts stay the same after two runs, so the second download replaces the library
        // instead of adding to it, while attempt_count records both runs.
        download();

        assertEquals(4, LibraryUtils.queryItems(app, "live", "", null, 60, 0).size());
        assertEquals(3, LibraryUtils.queryItems(app, "vod", "", null, 60, 0).size());
        assertEquals(3, LibraryUtils.getFolders(app, "live", true).size());
        assertEquals(2, LibraryUtils.getProviderPrefs(app, "nabawy_sync").getInt("attempt_count", 0));
    }

    @Test
    public void failedUpdateKeepsTheLastGoodLibrary() throws Exception {
        signInToStandIn();
        download();
        // With the server stopped, the second download cannot reach the provider.
        server.stop(0);
        server = null;
        download();

        SharedPreferences sync = LibraryUtils.getProviderPrefs(app, "nabawy_sync");
        assertEquals("Update could not complete", sync.getString("phase", ""));
        // The failed run sets a retry time above zero, while the library from the first run stays
        // ready with its 4 channels.
        assertTrue(sync.getLong("next_retry", 0) > 0);
        assertTrue(LibraryUtils.isLibraryReady(app));
        assertEquals(4, LibraryUtils.queryItems(app, "live", "", null, 60, 0).size());
    }

    @Test
    public void demoLibraryLoadsWithoutNetwork() throws Exception {
        signIn(new Account("demo://local/", "", "", true, false));
        download();

        assertTrue(LibraryUtils.isLibraryReady(app));
        assertTrue(names(LibraryUtils.queryItems(app, "vod", "", null, 60, 0)).contains("Big Buck Bunny (2008)"));
        assertEquals(4, LibraryUtils.queryItems(app, "live", "", null, 60, 0).size());
        assertEquals(2, LibraryUtils.queryItems(app, "series", "", null, 60, 0).size());
    }
}
