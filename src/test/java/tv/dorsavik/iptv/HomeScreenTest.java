/*
 * Runs HomeActivity on a simulated TV against a provider served by StubServer, which is started
 * once for the class and shared by every test. Before each test the account is saved and the
 * library is downloaded through LibrarySync, and home() waits until at least two shelves are
 * built, so each test starts from a filled screen. Most tests click a view and read the next
 * started activity's intent. signIn and signInAndDownload are also called from DvrTest and
 * LiveTvTest.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ui.Account;
import app.ui.ImportProgress;
import app.ui.LibrarySync;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PosterCardView;
import app.ui.ScopedContext;
import stubs.StubServer;

/**
 * The TV home screen, signed in to the stand-in provider (stubs.StubServer) with its library
 * downloaded by the app's own sync.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Static, because startProvider and stopProvider bracket the whole class; each test still
     * signs in and syncs again before it runs.
     */
    private static HttpServer server;
    private Context app;

    @BeforeClass
    public static void startProvider() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopProvider() {
        server.stop(0);
    }

    @Before
    public void signInAndDownload() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signInAndDownload(app, server);
    }

    /**
     * On a TV, signs in to the stand-in provider as sign-in saves a new provider, then downloads
     * its library through the app's own sync.
     */
    static void signInAndDownload(Context app, HttpServer server) throws Exception {
        // Declares the leanback feature before signing in and syncing, so the app sees a TV from
        // the start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        signIn(app, server, true);
        // true requests the sync now. The wait needs the running flag cleared and the library
        // ready together before it returns.
        LibrarySync.startSyncNow(app, true);
        waitFor(() -> !LibrarySync.running.get() && LibraryUtils.isLibraryReady(app));
    }

    /** Logs in to the stand-in provider and saves the account, as the sign-in screen does. */
    static Account signIn(Context app, HttpServer server, boolean newProvider) throws Exception {
        // The base URL uses the server's actual port with fixed test credentials; the last two
        // arguments are always false and true in these tests.
        Account account = new Account("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                "viewer", "stand-in-pass", false, true);
        // newProvider chooses between saving as a new provider and reusing one. signInWithLibrary
        // passes false so the first provider is used.
        account.save(app, "Stand-in", account.toJson(), newProvider);
        return account;
    }

    /** Saves the stand-in account in the first provider and builds its library from the provider. */
    static void signInWithLibrary(Context app, HttpServer server) throws Exception {
        signIn(app, server, false);
        // Rebuilds the library directly instead of through LibrarySync, inside a context scoped to
        // the active provider and for the account just saved.
        LibraryUtils.rebuildLibrary(new ScopedContext(app, LibraryUtils.getActiveProvider(app)),
                Account.current(app), new ImportProgress(null, null, app));
    }

    /** Runs the main looper until the condition holds; background loads finish meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds, each idling the main looper and sleeping 10 ms, so the sleeps
        // alone add up to about five seconds. The final evaluation decides the result, so a
        // condition met on the last round still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private HomeActivity home(Intent intent) throws InterruptedException {
        // The activity is created, resumed and given window focus; two or more shelfRows is taken
        // as the sign that the shelves are built.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().windowFocusChanged(true).get();
        waitFor(() -> activity.shelfRows.size() >= 2);
        return activity;
    }

    static View findByDescription(View view, String description) {
        // A null content description counts as empty. The search is depth-first, checks the view
        // itself first and returns the first match.
        if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View findByText(View view, String text) {
        // Only an exact, full-text match counts, not a prefix.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Intent started(HomeActivity activity) {
        // getNextStartedActivity consumes the intent, so each call sees the next one; null fails
        // at once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void heroAndShelvesComeFromTheLibrary() throws Exception {
        HomeActivity activity = home(new Intent());
        // The hero must feature the first of LibraryUtils's latest vod items, the same list the
        // Latest Movies shelf is checked against.
        ArrayList<MediaItem> latest = LibraryUtils.getLatestItems(activity, "vod", null);
        assertFalse(latest.isEmpty());
        assertNotNull(findByText(activity.shelfContainer, "Latest Movies"));
        assertNotNull(findByText(activity.shelfContainer, "Latest Series"));
        // The first latest title is featured once the shelves are in.
        assertEquals(activity.selectedItem.itemId, latest.get(0).itemId);
        assertTrue(activity.heroTitle.getText().length() > 0);
    }

    @Test
    public void focusingAPosterFeaturesIt() throws Exception {
        HomeActivity activity = home(new Intent());
        // The last card of the last shelf. Focusing it must move selectedItem to it and set
        // heroKey to type:itemId, for example vod:201.
        ArrayList row = (ArrayList) activity.shelfRows.get(activity.shelfRows.size() - 1);
        PosterCardView card = (PosterCardView) row.get(row.size() - 1);
        card.requestFocus();
        assertEquals(card.item.itemId, activity.selectedItem.itemId);
        assertEquals(activity.heroKey, card.item.type + ":" + card.item.itemId);
    }

    @Test
    public void aFocusedLatestMoviePlaysItsTrailerBehindTheHero() throws Exception {
        // Routes host names to the local server's port, so the trailer lookups named below are
        // answered by the stubs.
        stubs.HostRouting.install(server.getAddress().getPort());
        HomeActivity activity = home(new Intent());
        PosterCardView harbour = null;
        // Scans every shelf and keeps the first card whose name starts with The Quiet Harbour.
        for (Object row : activity.shelfRows) for (Object card : (ArrayList) row)
            if (harbour == null && ((PosterCardView) card).item.name.startsWith("The Quiet Harbour")) harbour = (PosterCardView) card;
        harbour.requestFocus();
        // Its details give its TMDB id; the trailer host (stubs.KinoCheckHandler) gives the YouTube id.
        View root = activity.findViewById(android.R.id.content);
        PlayerActivityTest.waitFor(() -> PlayerActivityTest.find(root, v -> v instanceof android.webkit.WebView) != null);
        android.webkit.WebView web = (android.webkit.WebView) PlayerActivityTest.find(root, v -> v instanceof android.webkit.WebView);
        // The HTML the WebView loads must embed the video id returned by the trailer host.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("videoId:'qHarbour001'"));
        // The page's "playing" report shows the preview and its shade.
        Object bridge = shadowOf(web).getJavascriptInterface("DorsavikTrailer");
        // The page reports playback through a JavaScript interface. Its playing method is found by
        // reflection and invoked, and setAccessible lets the call through even when the bridge
        // class is not public.
        java.lang.reflect.Method playing = bridge.getClass().getMethod("playing");
        playing.setAccessible(true);
        playing.invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isHomePreviewPlaying());
        // Alpha 1 with zero tolerance: the WebView must be fully shown once playing is reported.
        assertEquals(1f, web.getAlpha(), 0f);
    }

    @Test
    public void aPosterOpensItsDetails() throws Exception {
        HomeActivity activity = home(new Intent());
        ArrayList row = (ArrayList) activity.shelfRows.get(activity.shelfRows.size() - 1);
        // The first card of the last shelf. The details intent carries the item as JSON under
        // item, read back with MediaItem.fromJson.
        PosterCardView card = (PosterCardView) row.get(0);
        card.performClick();
        Intent intent = started(activity);
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(card.item.itemId, MediaItem.fromJson(new JSONObject(intent.getStringExtra("item"))).itemId);
    }

    @Test
    public void eachHomeTileOpensItsSection() throws Exception {
        HomeActivity activity = home(new Intent());
        // Each row holds the tile label, the expected activity and the expected section extra, or
        // null when the section is not checked.
        String[][] tiles = {
            {"Movies", HomeActivity.class.getName(), "vod"},
            {"Series", HomeActivity.class.getName(), "series"},
            {"Live TV", HomeActivity.class.getName(), "live"},
            {"Favorites", MyListActivity.class.getName(), null},
            {"Search", BrowseActivity.class.getName(), null},
        };
        for (String[] tile : tiles) {
            // The overlay is attached again and found again by its tag before every click, so each
            // click acts on a freshly attached overlay.
            ZivoraHome.attach(activity);
            View preview = activity.findViewById(android.R.id.content).findViewWithTag("zivora-home-preview");
            findByDescription(preview, tile[0]).performClick();
            Intent intent = started(activity);
            // The label is the assertion message, so a failure names the tile.
            assertEquals(tile[0], tile[1], intent.getComponent().getClassName());
            if (tile[2] != null) assertEquals(tile[2], intent.getStringExtra("section"));
        }
        ZivoraHome.attach(activity);
        View preview = activity.findViewById(android.R.id.content).findViewWithTag("zivora-home-preview");
        findByText(preview, "⚙  Settings").performClick();
        assertEquals(SettingsActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void eachSideMenuEntryOpensItsScreen() throws Exception {
        HomeActivity activity = home(new Intent());
        // Each row holds the navigator key and the expected activity.
        String[][] entries = {
            {"Search", BrowseActivity.class.getName()},
            {"Home", HomeActivity.class.getName()},
            {"Movies", HomeActivity.class.getName()},
            {"Series", HomeActivity.class.getName()},
            {"Live TV", HomeActivity.class.getName()},
            {"Favorites", MyListActivity.class.getName()},
            {"Settings", SettingsActivity.class.getName()},
        };
        for (String[] entry : entries) {
            // moveFocusLeft runs before each lookup; the button comes from navigator.buttonsById
            // under the entry's label.
            activity.moveFocusLeft();
            View button = (View) ((java.util.HashMap) activity.navigator.buttonsById).get(entry[0]);
            button.performClick();
            assertEquals(entry[0], entry[1], started(activity).getComponent().getClassName());
        }
    }

    @Test
    public void headerActionsOpenThePlaylistManager() throws Exception {
        HomeActivity activity = home(new Intent());
        findByText(activity.root, "+  Add playlist").performClick();
        Intent intent = started(activity);
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
        // The playlist_manager extra must be true.
        assertTrue(intent.getBooleanExtra("playlist_manager", false));
        // The activation entry joins the same bar.
        assertNotNull(findByText(activity.root, "Activation"));
    }

    @Test
    public void theIntroStaysOverTheHomeOverlay() throws Exception {
        // launch_intro asks for the startup intro. The intro must be present and visible, and the
        // home overlay must also be attached beneath it.
        HomeActivity activity = home(new Intent().putExtra("launch_intro", true));
        View intro = findByDescription(activity.findViewById(android.R.id.content), "Nexa TV startup intro");
        assertNotNull(intro);
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertNotNull(activity.findViewById(android.R.id.content).findViewWithTag("zivora-home-preview"));
    }

    @Test
    public void aLibraryUpdateRebuildsTheShownScreen() throws Exception {
        HomeActivity activity = home(new Intent());
        // generation counts screen rebuilds. A second sync must raise it, and waitFor fails if it
        // does not rise in time.
        int generation = activity.generation;
        LibrarySync.startSyncNow(app, true);
        waitFor(() -> activity.generation > generation);
    }

    @Test
    public void theLatestSectionIsKeptWhenTheViewerComesBack() throws Exception {
        // Opened directly on the latest vod section rather than through home().
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("type", "vod").putExtra("section", "latest")).setup();
        HomeActivity activity = controller.get();
        // Waits until no sync is running and the activity's lastSuccess equals the library's, so
        // the screen has already taken in the latest sync before the cycle.
        waitFor(() -> !LibrarySync.running.get() && activity.lastSuccess == LibraryUtils.getLastSuccess(activity));
        int generation = activity.generation;
        // A full pause, stop, restart and resume cycle must not rebuild the screen: generation
        // must stay the same.
        controller.pause().stop().restart().start().resume();
        assertEquals(generation, activity.generation);
    }

    @Test
    public void customizeLatestPutsTheChosenFolderOnHome() throws Exception {
        HomeActivity activity = home(new Intent());
        // A long press on the top bar's Home entry.
        findByText(activity.dock, "Home").performLongClick();
        // In the long-press dialog, the Movies label's parent row is clicked, and the next dialog
        // lists the folders.
        View movies = findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Movies");
        ((View) movies.getParent()).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        android.widget.ListView folders = (android.widget.ListView) findByDescription(picker.getWindow().getDecorView(), "Home folders");
        waitFor(() -> folders.getAdapter().getCount() > 0);
        // Index of the last folder named Drama, or -1 if none exists; performItemClick is given a
        // null view.
        int drama = -1;
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if ("Drama".equals(((app.ui.LabelledValue) folders.getAdapter().getItem(i)).name)) drama = i;
        }
        folders.performItemClick(null, drama, 0);
        findByText(picker.getWindow().getDecorView(), "Done").performClick();
        // Done starts the section after a delay, so the test waits for an intent before consuming
        // it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent latest = started(activity);
        assertEquals("latest", latest.getStringExtra("section"));
        HomeActivity section = home(latest);
        // The opened section must show a shelf titled with the chosen folder.
        assertNotNull(findByText(section.shelfContainer, "Latest movies · Drama"));
    }

    @Test
    public void theStartupFavouritePlaysAfterTheIntroDelay() throws Exception {
        // The first live channel in the library becomes a favourite, so there is a favourite to
        // start.
        MediaItem channel = LibraryUtils.queryItems(app, "live", "", "", 1, 0).get(0);
        LibraryUtils.toggleFavorite(app, channel);
        // StartupFavorite keeps a static attempted flag. Setting it to false by reflection lets
        // this test see the startup playback even after an earlier test in the same JVM has set
        // it.
        java.lang.reflect.Field attempted = StartupFavorite.class.getDeclaredField("attempted");
        attempted.setAccessible(true);
        attempted.set(null, false); // a new process
        HomeActivity activity = home(new Intent());
        // Advances the main looper's clock by 7.6 seconds, so delayed work due within that time
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(7_600));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PlayerActivity.class.getName(), started(activity).getComponent().getClassName());
    }
}
