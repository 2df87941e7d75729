/*
 * Tests the Live TV layout of HomeActivity, the catch-up and full guides, the Tools screen's guide
 * and radio lists, the player's channel drawer and the category visibility screen, all against a
 * StubServer provider. Each test starts its own server, routes host names to it, and signs in and
 * downloads the library through the app's own sync. It then opens a screen from an intent and
 * waits with PlayerActivityTest.waitFor until its background loads settle. Programme titles that
 * the screens should show are fetched from the provider's short guide through the account, so the
 * checks follow whatever the server returns at that moment.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalTime;

import java.util.ArrayList;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.ui.Account;
import app.ui.CatchupGuide;
import app.ui.LiveTvLayout;
import app.ui.LabelledValue;
import app.ui.LivePreview;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PrefsHelper;
import stubs.HostRouting;
import stubs.StubServer;

/**
 * Live TV, the guides and catch-up against the stand-in provider (stubs.StubServer), with its
 * library downloaded. Waiting and the valid preview surface are PlayerActivityTest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerActivityTest.ValidSurfaceView.class)
public class LiveTvTest {
    private HttpServer server;
    private android.app.Application context;
    /**
     * The provider's root URL, used to check stream and timeshift URLs by prefix.
     */
    private String base;

    @Before
    public void signInAndSync() throws Exception {
        server = StubServer.start(0);
        HostRouting.install(server.getAddress().getPort());
        context = RuntimeEnvironment.getApplication();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Through the app's own sync, so Home finds no sync due and never rebuilds under a test.
        HomeScreenTest.signInAndDownload(context, server);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private LiveTvLayout liveTv(Intent extras) throws Exception {
        // type live and section live open the Live TV layout; any other extras are merged in.
        return open(new Intent(context, HomeActivity.class).putExtra("type", "live").putExtra("section", "live").putExtras(extras));
    }

    private LiveTvLayout open(Intent intent) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().windowFocusChanged(true).get();
        // Waits until the layout exists, its channel list is non-empty and its loading flag is
        // clear.
        PlayerActivityTest.waitFor(() -> home.liveTv != null && home.liveTv.favoriteList.size() > 0 && !home.liveTv.loading);
        return home.liveTv;
    }

    private static ArrayList<String> names(ArrayList<?> items) {
        ArrayList<String> names = new ArrayList<>();
        // Items must be MediaItem or LabelledValue; any other type throws ClassCastException on
        // the cast.
        for (Object item : items) names.add(item instanceof MediaItem ? ((MediaItem) item).name : ((LabelledValue) item).name);
        return names;
    }

    /** The provider's programme on the channel now, as its short guide gives it. */
    private String onNow(String streamId) throws Exception {
        // Takes the first listing from get_short_epg for the stream and decodes its title with the
        // app's own decoder, so comparisons use the same text the screen shows.
        JSONObject listing = Account.current(context).request("get_short_epg", "stream_id", streamId).getJSONArray("epg_listings").getJSONObject(0);
        return LivePreview.decodeBase64Text(listing.getString("title"));
    }

    @Test
    public void liveTvListsFoldersAndPreviewsTheSelectedChannel() throws Exception {
        LiveTvLayout live = liveTv(new Intent());
        assertEquals(Arrays.asList("All channels", "News", "Sport", "Kids"), names(live.folderList.folders));
        assertEquals(View.VISIBLE, live.folderPanel.getVisibility());
        // exp_date is in seconds and is multiplied by 1000 for Date, so 1700000000 becomes
        // 1700000000000 ms. It is then formatted in the default locale as, for example, November
        // 14, 2023.
        String expires = new java.text.SimpleDateFormat("MMMM d, yyyy", java.util.Locale.getDefault())
                .format(new java.util.Date(Account.current(context).loginInfo().getJSONObject("user_info").getLong("exp_date") * 1000L));
        assertTrue(StartHarness.visibleText(live.activity).contains("Playlist:  Stand-in   |   Expiration:  " + expires));
        assertEquals(Arrays.asList("Stand-in News", "Stand-in Sport", "Stand-in Kids", "Stand-in Music"), names(live.favoriteList));
        // The first channel is previewed on its stream, with its now/next from the provider.
        PlayerActivityTest.waitFor(() -> live.preview.player != null && live.preview.nowText.getText().toString().startsWith("Now"));
        // The preview must play channel 101's live URL for the signed-in user; only the part up to
        // the extension dot is checked.
        assertTrue(live.preview.player.player.getCurrentMediaItem().localConfiguration.uri.toString().startsWith(base + "live/viewer/stand-in-pass/101."));
        assertEquals("Now · " + onNow("101"), live.preview.nowText.getText().toString());
        assertTrue(live.preview.nextText.getText().length() > 0);
        // OK plays it full screen and it joins "Recently viewed".
        live.channelList.performItemClick(null, 1, 0);
        Intent player = shadowOf(live.activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("102", MediaItem.fromJson(new JSONObject(player.getStringExtra("item"))).itemId);
        live.showRecent();
        PlayerActivityTest.waitFor(() -> "__live_recent__".equals(live.currentFolder) && live.favoriteList.size() == 1);
        assertEquals("Stand-in Sport", names(live.favoriteList).get(0));
    }

    @Test
    public void aFolderMovedByAHeldOkKeepsItsPlace() throws Exception {
        LiveTvLayout live = liveTv(new Intent());
        live.folderList.restoreFocus();
        // Selection 2 is the third folder, Sport, in the order the first test asserts.
        live.folderList.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // OK held: the key repeats and reordering starts; Up moves Sport above News; OK saves.
        key(live.folderList, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        // A second DOWN with repeat count 1 is what a held key produces; the UP then ends the hold
        // with reordering switched on.
        key(live.folderList, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1);
        key(live.folderList, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        assertTrue(live.folderList.reordering);
        key(live.folderList, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0);
        key(live.folderList, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        key(live.folderList, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        // The next Live TV screen lists the folders in the saved order.
        assertEquals(Arrays.asList("All channels", "Sport", "News", "Kids"), names(liveTv(new Intent()).folderList.folders));
    }

    private static void key(View view, int action, int code, int repeat) {
        // Down and event times are 0; the repeat count is the one given.
        view.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    @Test
    public void channelsSortAndBecomeFavouritesAndTheToolbarActs() throws Exception {
        LiveTvLayout live = liveTv(new Intent());
        // The first page and the preview's loads finish before the sort reloads the list.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) app.ui.UiHelper.loaderPool;
        PlayerActivityTest.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Name Z–A.
        View sort = find(live, "Sort channels");
        sort.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 2 must reload four channels with Sport first.
        shadowOf(dialog).clickOnItem(2);
        PlayerActivityTest.waitFor(() -> live.favoriteList.size() == 4 && "Stand-in Sport".equals(names(live.favoriteList).get(0)));
        // A long press marks a favourite; the Favorites folder lists it.
        live.onItemLongClick(live.channelList, null, 0, 0);
        live.showFavorites();
        PlayerActivityTest.waitFor(() -> "__live_favorites__".equals(live.currentFolder) && names(live.favoriteList).contains("Stand-in Sport"));
        // The first entry of the Favorites folder must be a favourite according to LibraryUtils.
        assertTrue(LibraryUtils.isFavorite(context, (MediaItem) live.favoriteList.get(0)));
        live.onItemLongClick(live.channelList, null, 0, 0);
        PlayerActivityTest.waitFor(() -> !names(live.favoriteList).contains("Stand-in Sport"));
        // The toolbar's other icons.
        find(live, "Settings").performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(live.activity).getNextStartedActivity().getComponent().getClassName());
        // Restart application must start LauncherActivity.
        find(live, "Restart application").performClick();
        assertEquals(LauncherActivity.class.getName(), shadowOf(live.activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static View find(View view, String description) {
        if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aCatchUpProgrammePlaysFromItsTimeshiftUrl() throws Exception {
        // From the Home overlay's "Catch-up" tile.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)).setup().get();
        ZivoraHome.attach(home);
        find(home.findViewById(android.R.id.content).findViewWithTag("zivora-home-preview"), "Catch-up").performClick();
        // The Catch-up tile's intent opens a Live TV layout through open, which waits as liveTv
        // does.
        LiveTvLayout live = open(shadowOf(home).getNextStartedActivity());
        // Only folders with catch-up channels, and only those channels.
        assertEquals(Arrays.asList("All channels", "News", "Sport"), names(live.folderList.folders));
        assertEquals(Arrays.asList("Stand-in News", "Stand-in Sport"), names(live.favoriteList));
        // The guide starts yesterday; its first programme has ended and replays.
        PlayerActivityTest.waitFor(() -> find(live.guide, "Save programme to catch-up favorites") != null);
        View star = find(live.guide, "Save programme to catch-up favorites");
        // The programme title is the star's sibling at index 1 in the same row.
        String programme = ((TextView) ((ViewGroup) star.getParent()).getChildAt(1)).getText().toString();
        // Its star saves it to the favourite programmes.
        star.performClick();
        CatchupGuide.openSavedPrograms(live);
        assertTrue(find(live, "Remove " + programme + " from favorite programs") != null);
        ((View) find(live.guide, "Remove saved programme").getParent()).performClick();
        Intent replay = shadowOf(live.activity).getNextStartedActivity();
        assertTrue(replay.getLongExtra("nexa_replay_start", 0) > 0);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, replay).setup();
        PlayerActivity player = controller.get();
        PlayerActivityTest.waitFor(() -> player.player != null && player.player.player.getCurrentMediaItem() != null);
        String uri = player.player.player.getCurrentMediaItem().localConfiguration.uri.toString();
        // Replays must use the timeshift path for the signed-in user and end in stream id 101 with
        // the .ts extension.
        assertTrue(uri, uri.startsWith(base + "timeshift/viewer/stand-in-pass/"));
        assertTrue(uri, uri.endsWith("/101.ts"));
        // The replay controls join the player.
        assertTrue(NexaReplayControls.active(player));
        assertTrue(find(player.getWindow().getDecorView(), "Catch-up programme timeline") != null);
        // The player is paused, stopped and destroyed, so it is released before the test ends.
        controller.pause().stop().destroy();
    }

    /** Every text under the view, shown or not. */
    private static ArrayList<String> texts(View view, ArrayList<String> out) {
        // Empty texts are skipped; hidden views are still walked and collected.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void theFullGuideShowsTheProvidersListings() throws Exception {
        LiveTvLayout live = liveTv(new Intent());
        String now = onNow("101");
        // The stand-in's full table lists nothing for Stand-in Kids (epg_table false): its row
        // takes the short guide.
        assertEquals(0, Account.current(context).request("get_simple_data_table", "stream_id", "103").getJSONArray("epg_listings").length());
        String kidsNow = onNow("103");
        // The dialog must contain both channel 101's on-now title and channel 103's, so the full
        // table and the short-guide fallback both reached it.
        find(live, "See all programmes").performClick();
        PlayerActivityTest.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).containsAll(Arrays.asList(now, kidsNow)));
    }

    /** The Tools screen's TV guide: (time, title) of the first channel's schedule rows. */
    private ArrayList<String> toolsSchedule(String tool, int channels) throws Exception {
        ActivityController<ToolsActivity> controller = Robolectric.buildActivity(ToolsActivity.class,
                new Intent(context, ToolsActivity.class).putExtra("type", "live").putExtra("tool", tool)).setup();
        ToolsActivity tools = controller.get();
        // Waits for more than six texts in the detail panel, then checks the number of channels in
        // the first ListView.
        PlayerActivityTest.waitFor(() -> texts(tools.detailPanel, new ArrayList<>()).size() > 6);
        assertEquals(channels, listIn(tools.getWindow().getDecorView()).getAdapter().getCount());
        ArrayList<String> rows = texts(tools.detailPanel, new ArrayList<>());
        controller.pause().stop().destroy();
        // The first two texts are dropped, and the copy is needed because subList is only a view
        // of rows.
        return new ArrayList<>(rows.subList(2, rows.size()));
    }

    @Test
    public void theToolsGuideShowsListingsAndTheGuideOffsetMovesThem() throws Exception {
        // The catch-up list holds the channels with an archive.
        toolsSchedule("catchup", 2);
        // Radio lists the radio station alone, and Listen plays it; the guide leaves it out.
        ToolsActivity radio = Robolectric.buildActivity(ToolsActivity.class,
                new Intent(context, ToolsActivity.class).putExtra("type", "live").putExtra("tool", "radio")).setup().get();
        PlayerActivityTest.waitFor(() -> texts(radio.detailPanel, new ArrayList<>()).contains("Listen"));
        // Exactly one entry is listed, and the detail panel's first text is its name.
        assertEquals(1, listIn(radio.getWindow().getDecorView()).getAdapter().getCount());
        assertEquals("Stand-in Music", texts(radio.detailPanel, new ArrayList<>()).get(0));
        SignInTest.click(radio.detailPanel, "Listen");
        // Listen must start playback with id 104 in the item JSON.
        assertEquals("104", new JSONObject(shadowOf(radio).getNextStartedActivity().getStringExtra("item")).getString("id"));
        ArrayList<String> plain = toolsSchedule("guide", 3);
        // Index 1 is the first row's title, which must be channel 101's on-now programme.
        assertEquals(onNow("101"), plain.get(1));
        // The offset is stored in minutes in the active provider's nova_epg_settings preferences;
        // commit writes it before the next Tools screen reads it.
        PrefsHelper.getActivePrefs(context, "nova_epg_settings").edit().putInt("offset_minutes", 60).commit();
        ArrayList<String> shifted = toolsSchedule("guide", 3);
        // Reads the last five characters of the first row as an HH:mm time and adds one hour, so
        // 18:30 becomes 19:30 and 23:30 wraps to 00:30. The shifted guide must show the same title
        // right after a row ending in that time.
        String hour = LocalTime.parse(plain.get(0).substring(plain.get(0).length() - 5)).plusHours(1).toString();
        boolean moved = false;
        for (int i = 0; i + 1 < shifted.size(); i++) moved |= shifted.get(i).endsWith(hour) && shifted.get(i + 1).equals(plain.get(1));
        assertTrue(plain + " / " + shifted, moved);
    }

    private static ListView list(View view, String description) {
        // The cast fails if the described view is not a ListView; the result is null if no view
        // has that description.
        return (ListView) find(view, description);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        // Depth-first; returns the first ListView, the view itself included, or null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void thePlayersChannelDrawerSwitchesGroupAndChannel() throws Exception {
        LiveTvLayout live = liveTv(new Intent());
        live.channelList.performItemClick(null, 0, 0);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(live.activity).getNextStartedActivity()).setup();
        PlayerActivity player = controller.get();
        // The info dialog's decor view holds the channel drawer, and its list is found by its
        // content description.
        player.showInfoDialog();
        View drawer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView channels = list(drawer, "Player channel list");
        // It opens on the channel's folder; the group button's folder dialog switches to Kids (row
        // 2 + its index 2).
        PlayerActivityTest.waitFor(() -> channels.getAdapter().getCount() == 1);
        StartHarness.find(drawer, TextView.class, "News  ▾").performClick();
        ListView groups = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Clicks position 4 of the folder dialog with a null view. The drawer must then hold two
        // channels, and row 1 must switch the player to item 104.
        groups.performItemClick(null, 4, 0);
        PlayerActivityTest.waitFor(() -> channels.getAdapter().getCount() == 2);
        channels.performItemClick(null, 1, 0);
        PlayerActivityTest.waitFor(() -> "104".equals(player.sourceItem.itemId));
        controller.pause().stop().destroy();
    }

    @Test
    public void categoryVisibilityNamesPlaceholdersAndHidesACategory() throws Exception {
        // A folder the library knows only by id gets its name from the provider's category list.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("library-" + LibraryUtils.getActiveProvider(context) + ".db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE folders SET name=? WHERE type=? AND id=?", new Object[]{"Folder 2", "live", "2"});
        db.close();
        ActivityController<FolderVisibilityActivity> controller = Robolectric.buildActivity(FolderVisibilityActivity.class,
                new Intent(context, FolderVisibilityActivity.class).putExtra("type", "live")).setup();
        FolderVisibilityActivity screen = controller.get();
        // Three entries, each named from the provider's category list, including the one renamed
        // to Folder 2 in the database.
        PlayerActivityTest.waitFor(() -> screen.entries.size() == 3);
        assertEquals(Arrays.asList("News", "Sport", "Kids"), names(screen.entries));
        // Clicking entry 1 hides that category. getFolders with true still lists it under its
        // stored placeholder name, while the list with false leaves it out.
        listIn(screen.getWindow().getDecorView()).performItemClick(null, 1, 0);
        assertEquals(Arrays.asList("News", "Folder 2"), names(LibraryUtils.getFolders(context, "live", true)).subList(0, 2));
        assertEquals(Arrays.asList("News", "Kids"), names(LibraryUtils.getFolders(context, "live", false)));
        controller.pause().stop().destroy();
    }
}
