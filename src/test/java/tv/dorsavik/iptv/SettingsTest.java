/*
 * Exercises the TV SettingsActivity on a leanback-declared device that is signed in to StubServer.
 * The tests press tiles, answer the dialogs they open and then read the shared-preference stores
 * and LibraryUtils queries that other screens use. The helpers tile, summary, choose, dialogShows
 * and enterPin find views by content description or text through PlayerActivityTest.find, and each
 * idles the main looper so that posted dialogs and clicks take effect before the next step.
 * settings builds a fresh screen, so values read back come from storage and not from an old
 * screen's views.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.Account;
import app.ui.LabelledValue;
import app.ui.LibrarySync;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PrefsHelper;
import app.ui.ProviderMenuAction;
import stubs.HostRouting;
import stubs.StubServer;

/**
 * The TV Settings screen and what its tiles lead to: folder visibility, parental control,
 * history, storage and the stores the other screens read. Signed in to the stand-in provider
 * (stubs.StubServer) with its library built by the app's own download.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private HttpServer server;
    private Context app;

    @Before
    public void signInAndSync() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        server = StubServer.start(0);
        // The update check's hard-coded host goes to the stand-in server too.
        HostRouting.install(server.getAddress().getPort());
        // Sign-in comes after the leanback feature and host routing are set up, so the library
        // download sees the TV device and the routed host.
        HomeScreenTest.signInWithLibrary(app, server);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static View tile(SettingsActivity screen, String label) {
        // Only views under screen.content are searched, and tiles are matched by content
        // description, not by visible text.
        View tile = PlayerActivityTest.find(screen.content, v -> label.contentEquals(String.valueOf(v.getContentDescription())));
        assertNotNull(label, tile);
        return tile;
    }

    private static String summary(SettingsActivity screen, String label) {
        View tile = tile(screen, label);
        // The summary is the first TextView inside the tile whose text differs from the label;
        // this depends on find's pre-order walk.
        View text = PlayerActivityTest.find(tile, v -> v instanceof TextView && !label.contentEquals(((TextView) v).getText()));
        return ((TextView) text).getText().toString();
    }

    private static Dialog dialog() {
        // Idling first lets a dialog posted by the last click appear before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the choice of the latest dialog whose text is the given one (list row or button). */
    static void choose(String text) {
        Dialog dialog = dialog();
        // List dialogs are matched against the adapter's items by their string form. This also
        // reaches rows that are not laid out as child views, which the text search below could not
        // find.
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            android.widget.ListView list = ((AlertDialog) dialog).getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    // The row view passed may be null when the list has no child at that position;
                    // the position and id are passed as i.
                    list.performItemClick(list.getChildAt(i), i, i);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        View view = PlayerActivityTest.find(dialog.getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean dialogShows(String text) {
        Dialog dialog = dialog();
        return dialog != null && dialog.isShowing() && PlayerActivityTest.find(dialog.getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Activity> classOf(String name) {
        try {
            return (Class<? extends android.app.Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an AssertionError instead of being declared as a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void everyTileIsReachableAndOpensWhatItsLabelSays() {
        SettingsActivity screen = settings();
        ArrayList<String> reachable = new ArrayList<>();
        // A tile counts as reachable only if it sits in one of the screen's focus groups, which
        // are the views that D-pad navigation moves through.
        for (ArrayList<View> group : screen.focusGroups)
            for (View view : group) reachable.add(String.valueOf(view.getContentDescription()));
        // Each row gives the tile label, the activity class it must start, an extra's key and
        // expected value, and a text that the started screen must show; null skips the extra check
        // or the screen check.
        String[][] screens = {
            {"Hide live categories", FolderVisibilityActivity.class.getName(), "type", "live", "Category visibility · Live TV"},
            {"Hide movie categories", FolderVisibilityActivity.class.getName(), "type", "vod", "Category visibility · Movies"},
            {"Hide series categories", FolderVisibilityActivity.class.getName(), "type", "series", "Category visibility · Series"},
            {"TV guide", ToolsActivity.class.getName(), "tool", "guide", "TV guide"},
            {"Radio", ToolsActivity.class.getName(), "tool", "radio", "Radio"},
            {"Local videos", RecordingsActivity.class.getName(), "show_local", "true", "Local videos"},
            {"Profiles", ProfileActivity.class.getName(), null, null, null}};
        for (String[] c : screens) {
            assertTrue(c[0], reachable.contains(c[0]));
            tile(screen, c[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each loop iteration reads
            // the intent of its own tile.
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getComponent().getClassName());
            if (c[2] != null) assertEquals(c[0], c[3], String.valueOf(started.getExtras().get(c[2])));
            // The screen opened shows what the tile named.
            if (c[4] != null) {
                // The target activity is built from the started intent, so the screen receives
                // exactly the extras the tile sent.
                android.app.Activity opened = Robolectric.buildActivity(classOf(c[1]), started).setup().get();
                assertTrue(c[0], StartHarness.visibleText(opened).contains(c[4]));
            }
        }
        // Each pair is a tile label and a text its dialog must show; the dialog is dismissed
        // afterwards, so the next tile's dialog becomes the latest one.
        String[][] dialogs = {{"Hidden folders", "Live TV"}, {"Privacy and terms", "Privacy and terms"},
            {"Clear watch history", "Everything"}, {"Parental controls", "Default PIN: 0000"},
            {"Storage", "Reset settings"}, {"Update schedule", "Library updates"}};
        for (String[] c : dialogs) {
            assertTrue(c[0], reachable.contains(c[0]));
            tile(screen, c[0]).performClick();
            assertTrue(c[0], dialogShows(c[1]));
            dialog().dismiss();
        }
        tile(screen, "Check for app updates").performClick();
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());

        // The library card's refresh button is back on screen and starts a download.
        assertTrue(reachable.contains("Refresh library"));
        // The attempt count is read before the click, so the wait can require it to grow rather
        // than only expecting some value.
        int attempts = LibraryUtils.getProviderPrefs(app, "nabawy_sync").getInt("attempt_count", 0);
        tile(screen, "Refresh library").performClick();
        try {
            // Waiting for the sync to stop as well as the count to grow ensures the download ran
            // to its end. The InterruptedException is wrapped because this test method declares no
            // checked exceptions.
            PlayerActivityTest.waitFor(() -> !LibrarySync.running.get()
                    && LibraryUtils.getProviderPrefs(app, "nabawy_sync").getInt("attempt_count", 0) > attempts);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void choicesAreStoredWhereTheirReadersLookAndResetClearsThem() throws Exception {
        SettingsActivity screen = settings();
        tile(screen, "Picture size").performClick();
        choose("Zoom");
        // A single click on the autoplay tile switches it from its default On to Off, with no
        // dialog to answer.
        tile(screen = settings(), "Auto-play next episode").performClick();
        tile(screen = settings(), "Subtitle size").performClick();
        choose("150%");
        tile(screen = settings(), "Guide time correction").performClick();
        choose("+1:00");
        tile(screen = settings(), "Languages").performClick();
        choose("Français");

        screen = settings();
        assertEquals("Zoom", summary(screen, "Picture size"));
        assertEquals("Off", summary(screen, "Auto-play next episode"));
        assertEquals("150%", summary(screen, "Subtitle size"));
        // The "+1:00" choice is summarised as "+60 min", which is 3600 s when applied to guide
        // times.
        assertEquals("+60 min", summary(screen, "Guide time correction"));
        assertEquals("Français", summary(screen, "Languages"));
        // The readers: the heading goes through Translation; the player's picture, autoplay and
        // subtitle size come from the same store; the guide shifts provider times by the offset.
        assertNotNull(PlayerActivityTest.find(screen.content, v -> v instanceof TextView && "Paramètres".contentEquals(((TextView) v).getText())));
        SharedPreferences store = app.getSharedPreferences("nabawy_settings", 0);
        assertEquals("zoom", store.getString("picture", ""));
        assertFalse(store.getBoolean("autoplay", true));
        assertEquals(150, store.getInt("subtitle_size", 0));
        JSONObject guide = new JSONObject("{\"epg_listings\":[{\"start_timestamp\":\"1700000000\"}]}");
        // EpgTime is bound to the current account and context before correct is called, and
        // correct then shifts the listing in place.
        EpgTime.bind(Account.current(app), app);
        EpgTime.correct(Account.current(app), guide);
        // 1700000000 + 3600 = 1700003600: the stored one-hour correction is added to the
        // provider's start time in seconds.
        assertEquals(1700003600L, guide.getJSONArray("epg_listings").getJSONObject(0).getLong("start_timestamp"));

        // Storage: only "Reset settings" — every setting above goes back to its default.
        tile(screen, "Storage").performClick();
        // Clear cache is clicked to change its selection, so that only the reset option is
        // applied; Apply selected then leads to a confirmation, which Apply accepts.
        choose("Clear cache");
        choose("Apply selected");
        choose("Apply");
        screen = settings();
        // The summaries read back Fit, On and 100%, the values the settings take after a reset.
        assertEquals("Fit", summary(screen, "Picture size"));
        assertEquals("On", summary(screen, "Auto-play next episode"));
        assertEquals("100%", summary(screen, "Subtitle size"));
    }

    @Test
    public void hiddenFolderLeavesTheListsUntilShownAgain() throws Exception {
        FolderVisibilityActivity screen = Robolectric.buildActivity(FolderVisibilityActivity.class,
                new Intent(app, FolderVisibilityActivity.class).putExtra("type", "live")).setup().get();
        // The folder list is loaded after the screen is built, so the test waits for all 3 live
        // categories before clicking.
        PlayerActivityTest.waitFor(() -> screen.entries.size() == 3);
        android.widget.ListView list = (android.widget.ListView) PlayerActivityTest.find(
                screen.getWindow().getDecorView(), v -> v instanceof android.widget.ListView);
        String id = ((LabelledValue) screen.entries.get(0)).id;
        list.performItemClick(null, 0, 0);

        // Hiding writes the category id both to LibraryUtils' raw hidden set and to the active
        // profile's "hidden_folders" store under the "live" key.
        assertEquals(Set.of(id), LibraryUtils.rawHidden(app, "live"));
        assertTrue(PrefsHelper.getActivePrefs(app, "hidden_folders").getStringSet("live", Set.of()).contains(id));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked; it must announce the library change with
        // visibility_changed set.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("tv.nexa.offlinetest.LIBRARY_CHANGED", last.getAction());
        assertTrue(last.getBooleanExtra("visibility_changed", false));
        // 3 categories minus the hidden one leave 2; no queried live item may belong to the hidden
        // category.
        assertEquals(2, LibraryUtils.getFolders(app, "live", false).size());
        for (MediaItem item : LibraryUtils.queryItems(app, "live", "", null, 60, 0)) assertFalse(id.equals(item.category));

        PlayerActivityTest.find(screen.getWindow().getDecorView(),
                v -> v instanceof TextView && "Show all categories".contentEquals(((TextView) v).getText())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, LibraryUtils.getFolders(app, "live", false).size());
    }

    /** Fills the PIN fields of the latest dialog in order, then presses the named button. */
    private static void enterPin(String button, String... pins) {
        Dialog dialog = dialog();
        ArrayList<View> fields = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches views whose content
        // description contains "PIN", ignoring case.
        dialog.getWindow().getDecorView().findViewsWithText(fields, "PIN", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        int n = 0;
        // The PINs fill the EditTexts in the order found; fields beyond the given PINs are left as
        // they are.
        for (View field : fields) if (field instanceof EditText && n < pins.length) ((EditText) field).setText(pins[n++]);
        choose(button);
    }

    @Test
    public void pinSetInParentalControlGuardsAProtectedCategory() throws Exception {
        SettingsActivity screen = settings();
        tile(screen, "Parental controls").performClick();
        // The fields are the current PIN (the default 0000), then the new PIN twice.
        enterPin("Save", "0000", "4826", "4826");
        SharedPreferences parental = app.getSharedPreferences("voltex_parental", 0);
        assertFalse(parental.getString("pin_hash", "").isEmpty());
        assertFalse(parental.getString("pin_salt", "").isEmpty());
        // The stored values hold a hash and a salt; the PIN itself appears in none of the store's
        // values.
        assertFalse(parental.getAll().toString().contains("4826"));

        // This provider and profile put movie category Comedy (11) under the PIN.
        Set<String> include = new HashSet<>(List.of("11"));
        // The key names provider, profile, type and "include", joined by colons; the value puts
        // vod category 11 under the PIN.
        parental.edit().putStringSet(LibraryUtils.getActiveProvider(app) + ":" + PrefsHelper.getActiveId(app) + ":vod:include", include).commit();
        boolean[] opened = {false};
        // openCategory returns true but has not run the callback yet: the category opens only
        // after a correct PIN.
        assertTrue(ParentalControl.openCategory(screen, "vod", "11", "Comedy", () -> opened[0] = true));
        // While locked, the protected category is left out of the vod folders, which leaves 1
        // instead of 2.
        assertEquals(1, LibraryUtils.getFolders(app, "vod", false).size());
        // 0000 is no longer accepted once the PIN has changed, so the callback must not have run.
        enterPin("Unlock", "0000");
        assertFalse(opened[0]);
        enterPin("Unlock", "4826");
        assertTrue(opened[0]);
        assertEquals(2, LibraryUtils.getFolders(app, "vod", false).size());
    }

    @Test
    public void fiveWrongPinsLockEntryForThirtySeconds() {
        SettingsActivity screen = settings();
        tile(screen, "Parental controls").performClick();
        choose("Categories");
        // Each wrong attempt goes through the same Unlock dialog; after the fifth, the dialog
        // closes.
        for (int i = 0; i < 5; i++) enterPin("Unlock", "1111");
        assertFalse(dialog().isShowing());
        long wait = app.getSharedPreferences("voltex_parental", 0).getLong("retry_after", 0) - System.currentTimeMillis();
        // retry_after lies 30 s ahead at most; the lower bound of 25 s leaves room for time spent
        // since it was written.
        assertTrue(wait > 25_000 && wait <= 30_000);
        // Even the right PIN is not asked for while the lock lasts.
        tile(screen, "Parental controls").performClick();
        choose("Categories");
        assertEquals("Please wait before trying the PIN again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearHistoryRemovesOneTypeAndRemoveAllDataWipesTheApp() {
        SharedPreferences history = PrefsHelper.getProfilePrefs(app, "nabawy_history", PrefsHelper.getActiveId(app));
        // History keys take the form type:id, here one movie and one live entry in the active
        // profile's store.
        history.edit().putString("vod:1", "{}").putString("live:2", "{}").commit();
        SettingsActivity screen = settings();
        tile(screen, "Clear watch history").performClick();
        choose("Movies");
        choose("Clear history");
        assertFalse(history.contains("vod:1"));
        // Choosing Movies clears only keys of the vod type and leaves the live entry.
        assertTrue(history.contains("live:2"));

        ProviderActivity provider = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        // The menu action is run directly on a built ProviderActivity; its confirmation dialog is
        // then answered through choose.
        new ProviderMenuAction(provider, 2).run();
        choose("Remove and close");
        // Robolectric's ActivityManager shadow records the clear of the application's user data,
        // which is how removing all data is observed.
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }
}
