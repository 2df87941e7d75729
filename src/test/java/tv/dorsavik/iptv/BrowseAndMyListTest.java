/*
 * Exercises the Series section, the browse grid, search, My List and watch progress against a
 * local HTTP server whose library the app downloads through its own sync before each test. Helpers
 * open fully set-up activities, read item names from any AdapterView's adapter, find the first
 * GridView in a view tree and look movies up in the local library by name. Work that loads in the
 * background is awaited with HomeScreenTest.waitFor rather than asserted at once. Results are
 * checked through adapter contents, started intents and the favourites and watch-progress stores.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.dorsavik.iptv.HomeScreenTest.findByDescription;
import static tv.dorsavik.iptv.HomeScreenTest.findByText;
import static tv.dorsavik.iptv.HomeScreenTest.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ui.Account;
import app.ui.FavoriteCallback;
import app.ui.LabelledValue;
import app.ui.LibrarySync;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PosterCardView;
import app.ui.PrefsHelper;
import stubs.StubServer;

/**
 * The Series section, the browse grid, search, My List and watch progress, signed in to the
 * stand-in provider (stubs.StubServer) with its library downloaded by the app's own sync.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseAndMyListTest {
    /**
     * Static and shared by every test; started once in startProvider and stopped in stopProvider.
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
        // Signs in and downloads afresh before each test, so every test queries a filled local
        // library.
        HomeScreenTest.signInAndDownload(app, server);
    }

    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume, so the returned screen is already laid out.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The names in a list or grid, as its adapter holds them. */
    private static List<String> names(AdapterView<?> view) {
        ArrayList<String> out = new ArrayList<>();
        // Reads the adapter rather than child views, so rows not on screen are counted too; every
        // item must be a MediaItem or the cast fails.
        for (int i = 0; i < view.getAdapter().getCount(); i++) out.add(((MediaItem) view.getAdapter().getItem(i)).name);
        return out;
    }

    private static GridView grid(View root) {
        // Depth-first: the root itself, then each child in order, returning the first GridView
        // met, or null when the tree has none. A view that is not a ViewGroup ends its branch
        // because the loop condition fails at once.
        if (root instanceof GridView) return (GridView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            GridView found = grid(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private MediaItem movie(String name) {
        // Takes the first vod match for the name; get(0) throws if nothing matched.
        return LibraryUtils.queryItems(app, "vod", "", name, 1, 0).get(0);
    }

    @Test
    public void theSeriesSectionListsTheSeriesAndTheYearFilterReadsTheCatalogue() throws Exception {
        HomeActivity series = open(HomeActivity.class, new Intent().putExtra("type", "series").putExtra("section", "series"));
        // Robolectric shows views in touch mode until they are attached, so the menu's first
        // choice ("All") is lost there; a library update builds the screen again while attached.
        LibrarySync.startSyncNow(app, true);
        // Waits until the sync has finished and the screen has rebuilt from that same successful
        // sync, whose time it keeps in lastSuccess.
        waitFor(() -> !LibrarySync.running.get() && series.lastSuccess == LibraryUtils.getLastSuccess(series));
        waitFor(() -> grid(series.content).getAdapter().getCount() == 2);
        // Exactly two series, in this order.
        assertEquals(List.of("Harbour Lights", "Small Worlds"), names(grid(series.content)));
        // The release-year filter streams the provider's catalogue (get_vod_streams).
        ReleaseYear.Result year = ReleaseYear.find(app, "vod", "", "", 2021, false, () -> false);
        // Year 2021 over the whole vod catalogue finds one film; with "11" in place of "" the same
        // year finds none.
        assertEquals(1, year.items.size());
        assertTrue(year.items.get(0).name.startsWith("Paper Lanterns"));
        assertEquals(0, ReleaseYear.find(app, "vod", "11", "", 2021, false, () -> false).items.size());
    }

    @Test
    public void scopedSearchAndASideMenuFolderFillTheBrowseGrid() throws Exception {
        // The side menu's section search field opens the grid for one type with the query.
        BrowseActivity search = open(BrowseActivity.class, new Intent().putExtra("search", true)
                .putExtra("type", "vod").putExtra("query", "harb"));
        // The grid fills in the background, so the size is awaited before the name is checked.
        waitFor(() -> search.items.size() == 1);
        assertTrue(((MediaItem) search.items.get(0)).name.startsWith("The Quiet Harbour"));
        // A folder picked in the side menu's folder list opens the grid of that folder.
        LabelledValue drama = null;
        // drama stays null if no vod folder is named "Drama"; when several are, the last one wins.
        for (LabelledValue folder : LibraryUtils.getFolders(app, "vod", false)) if ("Drama".equals(folder.name)) drama = folder;
        new FavoriteCallback(search.navigator, "vod", 3).accept(drama);
        // The started intent is replayed into a new BrowseActivity, so the folder grid is built
        // from exactly the extras the callback set.
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), intent.getComponent().getClassName());
        BrowseActivity folder = open(BrowseActivity.class, intent);
        waitFor(() -> folder.items.size() == 2);
        assertEquals(List.of("The Quiet Harbour (2024)", "Paper Lanterns (2021)"), names(folder.grid));
    }

    @Test
    public void globalSearchFindsItemsByPartOfTheirName() throws Exception {
        BrowseActivity search = open(BrowseActivity.class, new Intent().putExtra("search", true)
                .putExtra("global_search", true).putExtra("query", "harb"));
        // The results view is found by its content description.
        AdapterView<?> results = (AdapterView<?>) findByDescription(search.content, "Search results");
        waitFor(() -> results.getAdapter().getCount() == 2);
        // One movie and one series match "harb", so the global search covers both types.
        assertEquals(List.of("The Quiet Harbour (2024)", "Harbour Lights"), names(results));
        // Typing another part of a name on the search keyboard searches again after the pause.
        findByDescription(search.content, "Search titles").performClick();
        View keys = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Four backspaces empty the four letters of "harb" before "lante" is typed.
        for (int i = 0; i < 4; i++) findByText(keys, "⌫  Backspace").performClick();
        for (String key : new String[]{"l", "a", "n", "t", "e"}) findByText(keys, key).performClick();
        // Advancing 300 ms lets the typing pause elapse, so the search runs again for the new
        // text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        waitFor(() -> names(results).equals(List.of("Paper Lanterns (2021)")));
        // Back returns to Home, which puts focus on its search control again.
        search.handleBack();
        // returnToSearch is static, set by handleBack for Home to read when it opens.
        assertTrue(ZivoraHome.returnToSearch);
        assertEquals(HomeActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favouritesAddedOnHomeShowInMyListUntilRemoved() throws Exception {
        // The controller is kept so Home can be paused and resumed later, which makes it read the
        // favourite state again.
        org.robolectric.android.controller.ActivityController<HomeActivity> homeScreen =
                Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        HomeActivity home = homeScreen.get();
        // The favourite button acts on selectedItem, so the test waits until Home has picked one.
        waitFor(() -> home.selectedItem != null);
        MediaItem featured = home.selectedItem;
        home.favoriteButton.performClick();
        // The description flips to the remove wording once the item is a favourite.
        assertEquals("Remove from Favorites", home.favoriteButton.getContentDescription());

        MyListActivity myList = open(MyListActivity.class, new Intent());
        assertNotNull(findByDescription(myList.root, "Back to home"));
        AdapterView<?> saved = (AdapterView<?>) findByDescription(myList.content, "Favorite items");
        waitFor(() -> names(saved).equals(List.of(featured.name)));
        findByDescription(myList.content, "Remove selected favorite").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, saved.getAdapter().getCount());
        assertTrue(LibraryUtils.getFavorites(app, featured.type).isEmpty());
        // Only after pause and resume is Home expected to show the add wording again.
        homeScreen.pause().resume();
        waitFor(() -> "Add to Favorites".contentEquals(home.favoriteButton.getContentDescription()));

        // A title watched for a while joins the favourites by itself.
        MediaItem watched = movie("Paper");
        // 60 000 ms of a 100 000 ms title is 60% watched, and that alone must add it to the
        // favourites without a click.
        LibraryUtils.saveWatchProgress(app, watched, 60_000, 100_000, PrefsHelper.getActiveId(app));
        waitFor(() -> LibraryUtils.isFavorite(app, watched));
        MyListActivity again = open(MyListActivity.class, new Intent());
        AdapterView<?> list = (AdapterView<?>) findByDescription(again.content, "Favorite items");
        waitFor(() -> names(list).equals(List.of(watched.name)));
    }

    @Test
    public void aWatchedMovieShowsItsProgressAndContinuesWatching() throws Exception {
        MediaItem watched = movie("Quiet");
        LibraryUtils.saveWatchProgress(app, watched, 60_000, 100_000, PrefsHelper.getActiveId(app));
        HomeActivity latest = open(HomeActivity.class, new Intent().putExtra("section", "latest"));
        // At least two shelves are awaited; the first one must be the continue-watching shelf.
        waitFor(() -> latest.shelfRows.size() >= 2);
        assertNotNull(findByText(latest.shelfContainer, "Continue watching"));
        // shelfRows holds raw ArrayLists of cards; the first card of the first shelf must be the
        // watched movie.
        PosterCardView card = (PosterCardView) ((ArrayList) latest.shelfRows.get(0)).get(0);
        assertEquals(watched.itemId, card.item.itemId);
        ProgressBar bar = card.posterFrame.findViewWithTag("nova-watch-progress");
        // 60 000 / 100 000 = 0.6 and the bar reads 600, so the bar counts progress in thousandths.
        assertEquals(600, bar.getProgress());
    }
}
