/*
 * Tests the details screen for movies and series against a local HTTP server that also answers for
 * the https metadata and trailer hosts, routed there by HostRouting. Each test starts its own
 * server, signs in with a library and clears the static response and artwork caches, so no cached
 * result carries from one test to the next. Items are looked up in the local library by name and
 * passed to DetailsActivity as JSON in the "item" extra. The screen is then checked through its
 * fields, visible texts, dialogs and started intents, with background work awaited through
 * PlayerActivityTest.waitFor.
 */
package tv.dorsavik.iptv;

import static tv.dorsavik.iptv.PlayerActivityTest.waitFor;
import static tv.dorsavik.iptv.PlayerActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ui.EpisodeParser;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.ResponseCache;
import app.ui.SeasonEpisodeDialog;
import stubs.HostRouting;
import stubs.StubServer;

/**
 * The details screen against the stand-in provider and the stand-ins of the public metadata and
 * trailer hosts (stubs.StubServer; the https hosts are routed to it by stubs.HostRouting).
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    /**
     * One server per test, not per class, because one test stops it midway to prove that reads
     * come from the cache.
     */
    private HttpServer server;
    private Application context;

    @Before
    public void signInAndSync() throws Exception {
        server = StubServer.start(0);
        // Must follow start: with port 0 the real port is known only once the server is bound.
        HostRouting.install(server.getAddress().getPort());
        context = RuntimeEnvironment.getApplication();
        HomeScreenTest.signInWithLibrary(context, server);
        // The details cache is static: every test starts from an empty one, in its own cacheDir.
        ResponseCache.invalidateAll();
        ResponseCache.diskCache = null;
        app.ui.ArtworkCache.diskCache = null;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void movieOpensWithItsInfoAndRecordButton() throws Exception {
        DetailsActivity details = open(item("vod", "Quiet Harbour"));
        waitFor(() -> details.detailsJson != null);
        // Once details arrive, the plot text is shown in loadingText.
        assertEquals("A harbour master keeps a secret for thirty years.", details.loadingText.getText().toString());
        List<String> chips = texts(details.infoRow);
        // The info row holds year, kind, runtime and rating as separate texts; only their presence
        // is checked, not their order.
        assertTrue(chips.toString(), chips.containsAll(List.of("2024", "Movie", "1h 44m", "7.4")));
        assertEquals("Drama", details.typeLabel.getText().toString());
        // The cast follows a label, with two spaces on each side of the middle dot.
        assertEquals("Cast  ·  B. One, C. Two", details.overviewText.getText().toString());
        assertEquals("▶  Watch now", details.primaryButton.getText().toString());
        // For a movie the action buttons sit in episodeRow.
        List<String> actions = texts(details.episodeRow);
        assertTrue(actions.toString(), actions.containsAll(List.of("▶  Trailer", "Other Source", "Favorites", "●  Record")));
    }

    @Test
    public void theLandscapeBackdropWinsOverThePoster() throws Exception {
        // The provider's details name a 500×750 poster and a 1280×720 backdrop (stubs.TmdbImageHandler).
        DetailsActivity details = open(item("vod", "Quiet Harbour"));
        // The backdrop is fetched in the background, so its size is read only after backdropLoaded
        // is set.
        waitFor(() -> details.backdropLoaded);
        assertEquals(1280, details.backdrop.getWidth());
        assertEquals(720, details.backdrop.getHeight());
    }

    @Test
    public void movieWithSavedProgressOffersResume() throws Exception {
        MediaItem movie = item("vod", "Quiet Harbour");
        // 6 240 000 ms is 104 minutes, the same 1h 44m the info row shows; 31 000 ms already
        // watched is enough to turn the button into Resume.
        LibraryUtils.saveWatchProgress(context, movie, 31_000L, 6_240_000L, app.ui.PrefsHelper.getActiveId(context));
        assertEquals("▶  Resume", open(movie).primaryButton.getText().toString());
    }

    @Test
    public void seriesListsSeasonsAndAnEpisodePlaysWithItsSeason() throws Exception {
        DetailsActivity details = open(item("series", "Harbour Lights"));
        // sourceCache fills once the provider's series details arrive; its keys are the season
        // numbers as strings, in season order.
        waitFor(() -> !details.sourceCache.isEmpty());
        assertEquals(List.of("1", "2"), new ArrayList<>(details.sourceCache.keySet()));
        // Five episodes over both seasons: three in season 1 and two in season 2, as the dialog
        // test below confirms.
        assertEquals("Episodes (5)", details.episodesButton.getText().toString());

        details.showEpisodes();
        // Idling lets the dialog lay out before its season tabs are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View page = details.dialog.getWindow().getDecorView();
        click(page, "Season 2");
        // The episode is found by the prefix of its content description, and the match must be the
        // clickable view itself.
        View episode = find(page, v -> v.isClickable() && String.valueOf(v.getContentDescription()).startsWith("Episode 2"));
        episode.performClick();

        // peek leaves the intent queued, so the next line can still take it.
        waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
        Intent player = shadowOf(context).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("3202", new JSONObject(player.getStringExtra("item")).getString("id"));
        // The season is the player's queue, handed over as a file in the cache directory.
        JSONArray queue = new JSONArray(new String(java.nio.file.Files.readAllBytes(
                new File(context.getCacheDir(), player.getStringExtra("queue")).toPath()), "UTF-8"));
        // Season 2 is exactly the two episodes 3201 and 3202, in that order, with the clicked 3202
        // second.
        assertEquals(2, queue.length());
        assertEquals("3201", queue.getJSONObject(0).getString("id"));
        assertEquals("2", details.statusText);
    }

    @Test
    public void episodesDialogSwitchesSeasonAndHandsOnTheEpisode() throws Exception {
        // The player's Episodes dialog, over a screen that holds the series' provider details.
        MediaItem series = item("series", "Harbour Lights");
        DetailsActivity host = open(series);
        waitFor(() -> !host.sourceCache.isEmpty());
        // Reuses the response the host already cached instead of fetching again.
        EpisodeParser parsed = EpisodeParser.parseEpisodes(series, ResponseCache.peekCached(host, series));
        // An array because a lambda can only capture effectively final locals; the callback writes
        // into it and the test reads it after.
        Object[] picked = new Object[2];
        SeasonEpisodeDialog dialog = new SeasonEpisodeDialog(host, host.primaryButton, series.name,
                parsed.episodesBySeason, parsed.episodesById, "1", "3101", (season, episode) -> {
                    picked[0] = season;
                    picked[1] = episode;
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Season 1  ·  3 episodes", dialog.header.getText().toString());

        ((ListView) dialog.seasonList).performItemClick(null, 1, 1);
        assertEquals("Season 2  ·  2 episodes", dialog.header.getText().toString());
        ((ListView) dialog.episodeList).performItemClick(null, 1, 1);
        assertEquals("2", picked[0]);
        assertEquals("3202", ((MediaItem) picked[1]).itemId);
        assertFalse(dialog.dialog.isShowing());
    }

    @Test
    public void secondOpenOfAMovieComesFromMemoryThenFromDisk() throws Exception {
        MediaItem movie = item("vod", "Quiet Harbour");
        DetailsActivity first = open(movie);
        waitFor(() -> first.detailsJson != null);
        // Waits for a file in the details directory, so the disk copy exists before the server
        // goes.
        waitFor(() -> new File(context.getCacheDir(), "details").list().length > 0);
        // From here the provider is gone: what the screen shows can only come from the cache.
        server.stop(0);
        DetailsActivity second = open(movie);
        // Checked at once without waiting: the memory copy fills the text during setup.
        assertEquals("A harbour master keeps a secret for thirty years.", second.loadingText.getText().toString());

        // With memory emptied and the server gone, the third open can only be served from disk.
        ResponseCache.memoryCache.evictAll();
        DetailsActivity third = open(movie);
        waitFor(() -> third.detailsJson != null);
        assertEquals("7.4", third.detailsJson.getString("rating"));
    }

    @Test
    public void discoveryShelvesFillFromTheStandIns() throws Exception {
        DetailsActivity details = open(item("vod", "Quiet Harbour"));
        // Cast from the provider, with the photos found through Wikidata and Commons.
        waitFor(() -> portrait(details, "B. One") != null && portrait(details, "B. One").getDrawable() != null);
        assertNotNull(find(details.root, v -> "C. Two".contentEquals(String.valueOf(v.getContentDescription()))));
        // Similar: the library's other drama; trending: the popular recent film the library has.
        waitFor(() -> find(details.root, v -> "Wrong Train Home (2025)".equals(String.valueOf(v.getContentDescription()))) != null);
        assertNotNull(find(details.root, v -> "Paper Lanterns (2021)".equals(String.valueOf(v.getContentDescription()))));
        // Titles of the catalog the library lacks are not offered.
        assertEquals(null, find(details.root, v -> String.valueOf(v.getContentDescription()).startsWith("Northern Static")));
    }

    @Test
    public void otherSourceFindsTheLibrarysOtherCopy() throws Exception {
        // A second copy of a library film, as another provider category would list it.
        MediaItem copy = MediaItem.fromJson(new JSONObject().put("id", "999").put("type", "vod")
                .put("name", "The Quiet Harbour (2024) 1080p").put("category", "11"));
        DetailsActivity details = open(copy);
        click(details.root, "Other Source");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, choices.getAdapter().getCount());
        // The single choice is the library copy, labelled with its folder name.
        assertEquals("Drama · The Quiet Harbour (2024)", choices.getAdapter().getItem(0).toString());

        choices.performItemClick(null, 0, 0);
        Intent next = shadowOf(context).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
        // Choosing it opens details for that copy, id 201.
        assertEquals("201", new JSONObject(next.getStringExtra("item")).getString("id"));
    }

    @Test
    public void trailerPreviewPlaysBehindThePageAndGoesFullScreen() throws Exception {
        DetailsActivity details = open(item("vod", "Quiet Harbour"));
        // The provider's tmdb id leads through KinoCheck to the YouTube trailer.
        waitFor(() -> find(details.root, v -> v instanceof WebView) != null);
        WebView web = (WebView) find(details.root, v -> v instanceof WebView);
        // The player page is loaded as HTML data, so the check looks for the video id inside that
        // data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("videoId:'qHarbour001'"));

        View page = find(details.root, v -> v instanceof android.widget.ScrollView);
        click(details.root, "▶  Trailer");
        // Full screen hides the page scroll view, keeping its layout, while a loading text shows.
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertNotNull(find(details.root, v -> v instanceof TextView && "Loading trailer…".contentEquals(((TextView) v).getText())));
        // Back is sent as a down then an up event; it must leave full screen and show the page
        // again, not close the screen.
        details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, page.getVisibility());
        assertFalse(details.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private MediaItem item(String type, String name) {
        ArrayList<MediaItem> found = LibraryUtils.queryItems(context, type, "", name, 5, 0);
        // The first match is used; an empty result fails with the missing name.
        assertFalse("not in the library: " + name, found.isEmpty());
        return found.get(0);
    }

    private DetailsActivity open(MediaItem item) {
        // The item travels as its JSON text in the "item" extra.
        Intent intent = new Intent(context, DetailsActivity.class).putExtra("item", item.toJson().toString());
        ActivityController<DetailsActivity> controller = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
        return controller.get();
    }

    private ImageView portrait(DetailsActivity details, String name) {
        // Requiring a ViewGroup means a plain view with the same description is not taken as the
        // card; the card's first ImageView is the portrait.
        View card = find(details.root, v -> name.contentEquals(String.valueOf(v.getContentDescription())) && v instanceof ViewGroup);
        return card == null ? null : (ImageView) find(card, v -> v instanceof ImageView);
    }

    private static void click(View root, String label) {
        View view = find(root, v -> v instanceof TextView && label.contentEquals(((TextView) v).getText()));
        assertNotNull(label, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Idling runs the work the click posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> texts(View root) {
        ArrayList<String> out = new ArrayList<>();
        // The predicate always returns false, so find walks every view and matches none; it is
        // used only to collect texts in traversal order.
        find(root, v -> {
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
            return false;
        });
        return out;
    }
}
