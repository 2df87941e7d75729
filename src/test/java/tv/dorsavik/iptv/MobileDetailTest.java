/*
 * Drives a phone MobileActivity through a series' detail view, using a library built from
 * StubServer, and follows its "Watch now" button into the intent that starts the player. Before
 * each test, setup signs in through HomeScreenTest and then empties ResponseCache. The view
 * lookups use find and waitFor from PlayerActivityTest, which idle the main looper until the view
 * tree shows the expected text.
 */
package tv.dorsavik.iptv;

import static tv.dorsavik.iptv.PlayerActivityTest.waitFor;
import static tv.dorsavik.iptv.PlayerActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.LibraryUtils;
import app.ui.ResponseCache;
import stubs.StubServer;

/** The phone details of a series (MobileActivity.showDetail) from the stand-in provider. */
@RunWith(RobolectricTestRunner.class)
public class MobileDetailTest {
    private HttpServer server;
    private Application context;

    @Before
    public void signInAndSync() throws Exception {
        // Port 0 is passed, and nothing later assumes a fixed port; the address in use is read
        // back from the server when it is needed.
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        HomeScreenTest.signInWithLibrary(context, server);
        // Both cache resets run after sign-in, so anything ResponseCache holds from sign-in is
        // dropped before the detail screen is built and makes its own requests.
        ResponseCache.invalidateAll();
        ResponseCache.diskCache = null;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void seriesShowsSeasonsEpisodesAndPlaysTheFirstWithItsSeason() throws Exception {
        MobileActivity phone = Robolectric.buildActivity(MobileActivity.class).setup().get();
        // queryItems returns the library's matches for the title; the first match is the series
        // handed to showDetail.
        phone.showDetail(LibraryUtils.queryItems(context, "series", "", "Harbour Lights", 1, 0).get(0));
        View screen = phone.getWindow().getDecorView();
        // The detail view fills in after the series info arrives, so the test waits for the
        // episode heading before it checks anything else.
        waitFor(() -> find(screen, text("Episodes (5)")) != null);
        assertEquals("Detectives of a port town.", ((TextView) find(screen, text("Detectives of a port town."))).getText().toString());
        // The season switcher is matched by content description, not by visible text, so a view
        // without a description (String.valueOf gives "null") never matches.
        assertNotNull(find(screen, v -> "Season 2".contentEquals(String.valueOf(v.getContentDescription()))));

        View play = find(screen, text("Watch now"));
        assertTrue(play.isEnabled());
        play.performClick();
        // The player is started from a click handler whose start may be posted, so the test polls
        // the application's started activities instead of reading them at once.
        waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
        Intent player = shadowOf(context).getNextStartedActivity();
        // The "item" extra is the episode as JSON; "Watch now" starts the first episode, whose id
        // is 3101.
        assertEquals("3101", new JSONObject(player.getStringExtra("item")).getString("id"));
        // The queue does not travel in the intent. The "queue" extra is a file name under the
        // cache directory, and that file holds the season as a UTF-8 JSON array: 3 episodes here,
        // which is season 1 only and not all 5.
        JSONArray queue = new JSONArray(new String(Files.readAllBytes(
                new File(context.getCacheDir(), player.getStringExtra("queue")).toPath()), "UTF-8"));
        assertEquals(3, queue.length());
    }

    private static Predicate<View> text(String value) {
        // contentEquals compares the TextView's CharSequence directly, so styled text matches too;
        // views that are not TextViews never match.
        return v -> v instanceof TextView && value.contentEquals(((TextView) v).getText());
    }
}
