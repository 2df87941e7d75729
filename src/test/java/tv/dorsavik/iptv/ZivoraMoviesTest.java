/*
 * Drives the Movies section of HomeActivity over a library synced from the stub provider. The
 * category menu (a ListView) and title grid (a GridView) are read through their adapters. Each
 * test signs in and syncs first; openMovies then starts the screen with type and section "vod" and
 * waits until the screen's own sync has finished and it has rebuilt. The tests cover category
 * names and counts with a sort change, the hundred-title cap on the recently added list, and a
 * category under the parental PIN being left out.
 */
package tv.dorsavik.iptv;

import static tv.dorsavik.iptv.PlayerActivityTest.waitFor;
import static tv.dorsavik.iptv.PlayerActivityTest.find;
import static tv.dorsavik.iptv.DetailsActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PrefsHelper;
import stubs.StubServer;

/** The Movies browser (ZivoraMovies) over the library synced from the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
public class ZivoraMoviesTest {
    private HttpServer server;
    /**
     * This field is set by openMovies. menu() and grid() search its content view, so openMovies
     * must run before them.
     */
    private HomeActivity home;

    @Before
    public void signInAndSync() throws Exception {
        server = StubServer.start(0);
        android.app.Application context = RuntimeEnvironment.getApplication();
        HomeScreenTest.signInWithLibrary(context, server);
    }

    private void openMovies() throws Exception {
        android.app.Application context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, HomeActivity.class).putExtra("type", "vod").putExtra("section", "vod");
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The screen starts a library sync of its own and rebuilds when its last broadcast comes.
        waitFor(() -> !app.ui.LibrarySync.running.get() && home.lastSuccess == LibraryUtils.getLastSuccess(home));
        // The fixed pause and the main-looper idle let posted rebuild work run before the test
        // reads any views.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void categoriesShowTheirNamesAndSortChangesTheOrder() throws Exception {
        openMovies();
        // There are six entries: four come before the provider categories (position 3 opens the
        // recently added list in the next test), followed by Drama and Comedy.
        waitFor(() -> menu().getAdapter().getCount() == 6);
        ListView menu = menu();
        // Provider categories by name, with their counts (ids 10 and 11 are only queried).
        assertEquals(List.of("Drama", "2"), texts(menu.getAdapter().getView(4, null, menu)));
        assertEquals(List.of("Comedy", "1"), texts(menu.getAdapter().getView(5, null, menu)));

        GridView grid = grid();
        // The click passes a null view, with position and id both set to 4, the Drama row.
        menu.performItemClick(null, 4, 4);
        waitFor(() -> names(grid).size() == 2);
        assertEquals(List.of("The Quiet Harbour (2024)", "Paper Lanterns (2021)"), names(grid));

        find(home.content, v -> "Sort movies".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Option 1 of the sort dialog puts "Paper Lanterns" before "The Quiet Harbour". The next
        // test's name calls this option sorting by name.
        sort.getListView().performItemClick(null, 1, 1);
        // The grid refills after the sort, so the test waits for the new first title instead of
        // checking at once.
        waitFor(() -> !names(grid).isEmpty() && names(grid).get(0).startsWith("Paper"));
        assertEquals(List.of("Paper Lanterns (2021)", "The Quiet Harbour (2024)"), names(grid));
    }

    @Test
    public void recentlyAddedSortedByNameKeepsTheNewestHundred() throws Exception {
        openMovies();
        // An old title that sorts first, and 100 newer ones added one second apart.
        SQLiteDatabase library = LibraryUtils.openLibrary(home);
        library.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(library.getPath(), null, 0);
        long now = System.currentTimeMillis() / 1000;
        // i = -1 gives "Aardvark Old" with added 1 and id 8999. Values 0 to 99 give "New 000" to
        // "New 099" with added now to now+99 and ids 9000 to 9099, all in category 10.
        for (int i = -1; i < 100; i++) {
            ContentValues row = new ContentValues();
            row.put("type", "vod");
            row.put("id", String.valueOf(9000 + i));
            row.put("name", i < 0 ? "Aardvark Old" : String.format("New %03d", i));
            row.put("category", "10");
            row.put("added", i < 0 ? 1 : now + i);
            row.put("ordinal", 100 + i);
            db.insert("items", null, row);
        }
        db.close();
        GridView grid = grid();
        menu().performItemClick(null, 3, 3);
        // The recently added list shows the newest first, so "New 099" (added now+99) is at the
        // top.
        waitFor(() -> !names(grid).isEmpty() && names(grid).get(0).equals("New 099"));
        find(home.content, v -> "Sort movies".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> !names(grid).isEmpty() && !names(grid).get(0).equals("New 099"));
        // After sorting by name the list holds exactly New 000 to New 099. "Aardvark Old" would
        // sort first but is the oldest, so the hundred-title cap leaves it out.
        assertEquals("New 000", names(grid).get(0));
        assertEquals(100, names(grid).size());
        assertEquals("New 099", names(grid).get(99));
    }

    @Test
    public void lockedCategoryStaysOutOfTheBrowser() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The parental settings of this provider and profile put Comedy (11) under the PIN.
        Set<String> include = new HashSet<>(List.of("11"));
        // The key is provider:profile:vod:include in voltex_parental, and its set holds the
        // category ids under the PIN.
        context.getSharedPreferences("voltex_parental", 0).edit().putStringSet(
                LibraryUtils.getActiveProvider(context) + ":" + PrefsHelper.getActiveId(context) + ":vod:include", include).commit();
        openMovies();
        // Until it is unlocked it is neither a menu entry nor part of "All".
        waitFor(() -> names(grid()).size() == 2);
        // The menu has one entry fewer than the six seen without the lock, and Comedy's row is
        // gone.
        assertEquals(5, menu().getAdapter().getCount());
        assertEquals(List.of("Drama", "2"), texts(menu().getAdapter().getView(4, null, menu())));
        assertEquals(List.of("The Quiet Harbour (2024)", "Paper Lanterns (2021)"), names(grid()));
    }

    private ListView menu() {
        return (ListView) find(home.content, v -> v instanceof ListView);
    }

    private GridView grid() {
        return (GridView) find(home.content, v -> v instanceof GridView);
    }

    private static List<String> names(GridView grid) {
        ArrayList<String> out = new ArrayList<>();
        Adapter adapter = grid.getAdapter();
        // Each grid item is a MediaItem, and only its name field is collected.
        for (int i = 0; i < adapter.getCount(); i++) out.add(((MediaItem) adapter.getItem(i)).name);
        return out;
    }
}
