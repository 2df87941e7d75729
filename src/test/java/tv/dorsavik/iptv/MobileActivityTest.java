/*
 * Robolectric tests that drive MobileActivity on a phone-sized screen against a local HTTP stub
 * provider, which is started once for the class and shared by every test. The helpers build on one
 * another: phone() signs in, runs the library sync to completion and then opens the activity,
 * while open() alone lets a test seed watch progress before the first draw. Views are located with
 * the shared find and waitFor helpers, started() consumes launched intents one at a time in order,
 * and posters() counts tagged cards. Together the tests cover launch routing, tabs and paging, the
 * folder sheet, search timing, detail, continue watching, the first-download card, profile
 * switching and settings rows.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.dorsavik.iptv.PlayerActivityTest.find;
import static tv.dorsavik.iptv.PlayerActivityTest.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.Account;
import app.ui.FeaturedView;
import app.ui.KeyedEntry;
import app.ui.LibrarySync;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PrefsHelper;
import stubs.StubServer;

/**
 * The phone UI (MobileActivity) on a phone-sized device, signed in to the stand-in provider
 * (stubs.StubServer) with the library downloaded by the app's own sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MobileActivityTest {
    /**
     * Shared by all tests; created in startProvider before any test runs and stopped after the
     * last one.
     */
    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startProvider() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopProvider() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    private void signIn() throws Exception {
        HomeScreenTest.signIn(app, server, true);
    }

    /** Signed in, library downloaded, the phone screen open on Movies. */
    private MobileActivity phone() throws Exception {
        // The download must finish before the activity opens, otherwise the screen shows the
        // progress card instead of the Movies grid that open() waits for.
        download();
        return open();
    }

    private void download() throws Exception {
        signIn();
        LibrarySync.startSyncNow(app, true);
        // Both conditions are needed: the running flag alone could read false before the sync has
        // begun, and readiness alone could hold while a sync is still writing.
        waitFor(() -> !LibrarySync.running.get() && LibraryUtils.isLibraryReady(app));
    }

    private MobileActivity open() throws Exception {
        MobileActivity phone = Robolectric.buildActivity(MobileActivity.class).setup().get();
        // "All movies" is the Movies grid heading, so its appearance means the first tab has drawn
        // from the downloaded library.
        waitFor(() -> has(phone, "All movies"));
        return phone;
    }

    private static Predicate<View> text(String value) {
        // contentEquals compares characters, so styled or spannable text still matches the plain
        // string.
        return v -> v instanceof TextView && value.contentEquals(((TextView) v).getText());
    }

    private static Predicate<View> described(String value) {
        // String.valueOf turns a missing description into "null", so views without one are skipped
        // instead of throwing.
        return v -> value.contentEquals(String.valueOf(v.getContentDescription()));
    }

    /** A poster card of the title (library names carry the year). */
    private static Predicate<View> poster(String name) {
        // Matches by tag prefix, so "Paper Lanterns" finds a card tagged with "Poster: Paper
        // Lanterns" followed by its year.
        return v -> String.valueOf(v.getTag()).startsWith("Poster: " + name);
    }

    private static boolean has(Activity activity, String value) {
        return find(activity.getWindow().getDecorView(), text(value)) != null;
    }

    private static void click(View root, Predicate<View> which) {
        View view = find(root, which);
        assertNotNull(view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Idling the main looper runs the work the click posted, so the caller can assert on the
        // result right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The window of the newest showing dialog with the given text. */
    private static View dialog(String value) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest; the isShowing check skips dialogs that were dismissed but
        // remain in the shown list.
        for (int i = shown.size() - 1; i >= 0; i--) {
            View window = shown.get(i).getWindow().getDecorView();
            if (shown.get(i).isShowing() && find(window, text(value)) != null) return window;
        }
        throw new AssertionError("no dialog with " + value);
    }

    private static int posters(MobileActivity phone) {
        // A one-element array, because the lambda can only capture an effectively final local.
        int[] count = {0};
        find(phone.rowContainer, v -> {
            if (String.valueOf(v.getTag()).startsWith("Poster: ")) count[0]++;
            // Returning false means no view ever matches, so find keeps walking and the counter
            // sees each tagged card under rowContainer.
            return false;
        });
        return count[0];
    }

    private Intent started() throws InterruptedException {
        // The peek leaves the intent in place while polling; the get then removes it, so the next
        // call returns the following launch.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private MediaItem movie(String name) {
        // Takes the first result; a name with no match makes get(0) throw, which fails the test.
        return LibraryUtils.queryItems(app, "vod", "", name, 1, 0).get(0);
    }

    @Test
    public void opensOnAPhoneWithAnAccountElseSignInOrTheTvHome() throws Exception {
        // With no account signed in, the activity finishes at once and hands off to
        // SignInActivity.
        MobileActivity noAccount = Robolectric.buildActivity(MobileActivity.class).setup().get();
        assertTrue(noAccount.isFinishing());
        assertEquals(SignInActivity.class.getName(), started().getComponent().getClassName());

        MobileActivity phone = phone();
        assertFalse(phone.isFinishing());

        // Once the leanback feature is present, the same activity hands off to the TV HomeActivity
        // even though an account now exists.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        MobileActivity tv = Robolectric.buildActivity(MobileActivity.class).setup().get();
        assertTrue(tv.isFinishing());
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void tabsShowHeroShelvesAndPagesOfForty() throws Exception {
        MobileActivity phone = phone();
        View root = screen(phone);
        assertTrue(has(phone, "Just added"));
        assertEquals(3 + 3, posters(phone)); // "Just added" and the grid
        FeaturedView hero = (FeaturedView) find(root, v -> v instanceof FeaturedView);
        hero.performClick();
        // Clicking the hero opens the detail screen for its first featured item; closeScreen
        // returns to the tab.
        assertEquals(((MediaItem) hero.items.get(0)).itemId, phone.detailItem.itemId);
        phone.closeScreen();

        click(screen(phone), described("Series"));
        waitFor(() -> has(phone, "All series"));
        click(screen(phone), described("Live TV"));
        // Live TV draws its four channel cards without a hero banner.
        waitFor(() -> posters(phone) == 4);
        assertNull(find(screen(phone), v -> v instanceof FeaturedView));
        click(phone.rowContainer, poster("Stand-in News")); // channels play at once
        assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());
        click(screen(phone), described("Saved"));
        waitFor(() -> has(phone, "No titles yet"));

        // 45 more movies in the library: pages of 40 with "More titles" and "Previous".
        SQLiteDatabase library = LibraryUtils.openLibrary(app);
        // Opened only to learn the file path; it is closed and reopened with flags 0, which is
        // read-write, so test rows can be inserted directly.
        library.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(library.getPath(), null, 0);
        for (int i = 0; i < 45; i++) {
            ContentValues row = new ContentValues();
            row.put("type", "vod");
            row.put("id", String.valueOf(9000 + i));
            row.put("name", "Extra " + i);
            // Category "11" is the folder the next test shows as Comedy.
            row.put("category", "11");
            row.put("ordinal", 100 + i);
            db.insert("items", null, row);
        }
        db.close();
        click(screen(phone), described("Movies"));
        waitFor(() -> has(phone, "More titles"));
        // The library had 3 movies, and 45 extras make 48; the first page shows 40 of them, and
        // the "Just added" shelf is capped at 12 cards.
        assertEquals(12 + 40, posters(phone)); // "Just added" shows 12
        click(screen(phone), text("More titles"));
        waitFor(() -> has(phone, "Previous"));
        assertEquals(40, phone.offset);
        // The second page starts at offset 40 and holds the remaining 48 − 40 = 8, so no "More
        // titles" link follows.
        assertEquals(8, posters(phone));
        assertFalse(has(phone, "More titles"));
    }

    @Test
    public void folderSheetFromTheTabOrAnEdgeSwipeFiltersByFolder() throws Exception {
        MobileActivity phone = phone();
        click(screen(phone), described("Folders"));
        waitFor(() -> phone.dialog != null && phone.dialog.isShowing());
        ListView list = (ListView) find(phone.dialog.getWindow().getDecorView(), v -> v instanceof ListView);
        // Typing "com" narrows the three rows to Comedy alone, so position 0 below selects it.
        assertEquals(3, list.getAdapter().getCount()); // All folders, Drama, Comedy
        ((EditText) find(phone.dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("com");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Picking a folder closes the sheet, and the grid shows only that folder's single poster.
        waitFor(() -> phone.dialog == null && posters(phone) == 1);
        assertEquals("11", phone.folder);
        assertTrue(has(phone, "Comedy"));
        assertNotNull(find(phone.rowContainer, poster("Wrong Train Home")));

        View content = phone.bottomNav;
        int[] at = new int[2];
        content.getLocationInWindow(at);
        // A point 4 px inside the left edge of the bottom bar and a third of its height down; the
        // 400 px rightward move over 60 ms is the edge swipe that reopens the sheet.
        float x = at[0] + 4, y = at[1] + content.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        phone.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        phone.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 400, y, 0));
        phone.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + 400, y, 0));
        waitFor(() -> phone.dialog != null && phone.dialog.isShowing());
    }

    @Test
    public void searchRunsAfterAPauseInTyping() throws Exception {
        MobileActivity phone = phone();
        click(screen(phone), described("Search"));
        waitFor(() -> posters(phone) == 9); // the whole library before any text
        EditText field = (EditText) find(screen(phone), v -> v instanceof EditText);
        field.setText("Harbour");
        // After 290 ms the grid still shows all 9 titles, so the query has not run yet; only a
        // longer pause brings the 2 matches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(290));
        assertEquals(9, posters(phone));
        waitFor(() -> posters(phone) == 2);
        assertNotNull(find(phone.rowContainer, poster("Harbour Lights")));
        assertNotNull(find(phone.rowContainer, poster("The Quiet Harbour")));
        phone.closeScreen();
        // closeScreen ends search mode and returns to the Movies tab.
        assertFalse(phone.searchActive);
        waitFor(() -> has(phone, "All movies"));
    }

    @Test
    public void movieDetailSavesAndWatchesOrResumes() throws Exception {
        MobileActivity phone = phone();
        click(phone.rowContainer, poster("Paper Lanterns"));
        assertTrue(phone.detailItem.name.startsWith("Paper Lanterns"));
        assertTrue(has(phone, "Watch now"));

        click(screen(phone), described("Save to your list"));
        assertTrue(LibraryUtils.isFavorite(app, phone.detailItem));
        assertNotNull(find(screen(phone), described("Saved to your list")));

        // With saved progress, the redrawn detail offers Resume in place of Watch now.
        LibraryUtils.saveWatchProgress(app, phone.detailItem, 600_000, 6_000_000, PrefsHelper.getActiveId(app));
        phone.showDetail(phone.detailItem);
        click(screen(phone), text("Resume"));
        Intent player = started();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player receives the item as JSON in the "item" extra, and its "id" must match the
        // detail item.
        assertEquals(phone.detailItem.itemId, new JSONObject(player.getStringExtra("item")).getString("id"));

        phone.closeScreen();
        click(screen(phone), described("Saved"));
        // The Saved tab lists the one title saved above.
        waitFor(() -> posters(phone) == 1);
    }

    @Test
    public void continueWatchingLongPressResumesOrRemoves() throws Exception {
        download();
        // Progress is saved before open() so the Continue watching row is present on the first
        // draw.
        LibraryUtils.saveWatchProgress(app, movie("The Quiet Harbour"), 60_000, 6_000_000, PrefsHelper.getActiveId(app));
        MobileActivity phone = open();
        assertTrue(has(phone, "Continue watching"));
        View card = find(phone.rowContainer, poster("The Quiet Harbour"));
        // A long press opens a dialog with Resume and Remove choices; dialog() picks the window
        // showing that text.
        card.performLongClick();
        click(dialog("Resume"), text("Resume"));
        assertEquals(PlayerActivity.class.getName(), started().getComponent().getClassName());

        find(phone.rowContainer, poster("The Quiet Harbour")).performLongClick();
        click(dialog("Remove from Continue watching"), text("Remove from Continue watching"));
        waitFor(() -> has(phone, "All movies"));
        assertFalse(has(phone, "Continue watching"));
        // After removal the movie row disappears and the stored list for "vod" is empty.
        assertTrue(LibraryUtils.getContinueWatching(app, "vod").isEmpty());
    }

    @Test
    public void progressCardFollowsTheFirstDownloadThenTheLibraryShows() throws Exception {
        signIn();
        // The download waits behind this task until the card has been seen.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // This task occupies the sync executor until the latch is released after the card has been
        // checked.
        LibrarySync.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Opened straight after sign-in with no completed download, so the first-download card is
        // shown.
        MobileActivity phone = Robolectric.buildActivity(MobileActivity.class).setup().get();
        waitFor(() -> has(phone, "Preparing your library"));
        assertEquals(View.VISIBLE, phone.overlayView.getVisibility());
        hold.countDown();
        // The sync's LIBRARY_CHANGED broadcasts redraw the screen; the card says "Library ready"
        // for 2.4 s, then goes.
        waitFor(() -> has(phone, "All movies"));
        waitFor(() -> phone.overlayView.getVisibility() == View.GONE);
    }

    @Test
    public void theAvatarSwitchesProfileAndReopensThePhoneScreen() throws Exception {
        MobileActivity phone = phone();
        // The profile is created before the switch so ProfileActivity lists it.
        KeyedEntry kids = PrefsHelper.createProfile(app, "Kids", 2);
        click(screen(phone), described("Switch profile"));
        // The profile screen is built from the intent the avatar click launched, as the system
        // would start it.
        ProfileActivity profiles = Robolectric.buildActivity(ProfileActivity.class, started()).setup().get();
        click(screen(profiles), text("Kids"));
        assertEquals(MobileActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(kids.id, PrefsHelper.getActiveId(app));
    }

    @Test
    public void settingsRowsOpenTheirScreensAndDialogs() throws Exception {
        MobileActivity phone = phone();
        click(screen(phone), described("Settings"));
        View root = screen(phone);
        click(root, text("Refresh library"));
        assertEquals("Updating your library", ShadowToast.getTextOfLatestToast());
        // The refresh is allowed to finish so its sync does not overlap the rows tested below.
        waitFor(() -> !LibrarySync.running.get());
        click(root, text("Change provider"));
        assertEquals(SignInActivity.class.getName(), started().getComponent().getClassName());
        click(root, text("Profile provider"));
        assertEquals(ProfileActivity.class.getName(), started().getComponent().getClassName());

        click(root, text("Hidden folders"));
        // Hidden folders first asks for a content type; choosing Series passes "series" to
        // FolderVisibilityActivity.
        click(dialog("Series"), text("Series"));
        Intent folders = started();
        assertEquals(FolderVisibilityActivity.class.getName(), folders.getComponent().getClassName());
        assertEquals("series", folders.getStringExtra("type"));

        click(root, text("Open local video"));
        // Open local video starts a document picker for a result; returning a content URI makes
        // the phone start the player with an item of type "local".
        Intent pick = shadowOf(phone).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(phone).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://videos/1")));
        Intent local = started();
        assertEquals(PlayerActivity.class.getName(), local.getComponent().getClassName());
        assertEquals("local", new JSONObject(local.getStringExtra("item")).getString("type"));

        LibraryUtils.saveWatchProgress(app, movie("Paper Lanterns"), 60_000, 6_000_000, PrefsHelper.getActiveId(app));
        click(root, text("Clear watch history"));
        click(dialog("Clear"), text("Clear"));
        // Clearing is confirmed through the Clear dialog, and the list is then checked with a null
        // type.
        assertTrue(LibraryUtils.getContinueWatching(app, null).isEmpty());

        click(root, text("Check for app updates"));
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        click(root, text("Privacy & terms"));
        dialog("Privacy and terms");
        click(root, text("Remove all local data"));
        click(dialog("Remove and close"), text("Remove and close"));
        // Confirming the removal clears the app's user data through ActivityManager, which the
        // shadow records.
        assertTrue(shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .isApplicationUserDataCleared());
    }
}
