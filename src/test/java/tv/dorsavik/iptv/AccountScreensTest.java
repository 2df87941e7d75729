/*
 * Drives the provider account screens (TV and phone layouts) and the profile chooser under
 * Robolectric, against one local HTTP server started for the whole class and signed in to before
 * each test. Small helpers make the device report itself as a television, click views by their
 * visible text, take the class name of the next started screen, and rebuild the expiry text each
 * layout should show. Each test checks three things: the visible text, which screen starts next,
 * and the preferences the screens write (watch history, active profile, profile list).
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.ui.Account;
import app.ui.LibraryUtils;
import app.ui.PrefsHelper;
import stubs.StubServer;

/**
 * The provider account screens and the profiles screen, signed in to the stand-in provider
 * (stubs.StubServer).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Static so every test in the class talks to the same server, started in startProvider and
     * stopped in stopProvider.
     */
    private static HttpServer server;
    private Application app;

    @BeforeClass
    public static void startProvider() throws Exception {
        // Port 0 lets the operating system pick a free port.
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopProvider() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test, so every test starts signed in with the Application Robolectric
        // created for that test.
        HomeScreenTest.signIn(app, server, false);
    }

    private void television() {
        // Must run before an activity is built, because the screens read it at creation: the phone
        // account screen hands over to the TV one when it is set.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    private static void click(Activity activity, String text) {
        // Searches from the window's decor view, so views outside the content layout can be
        // clicked as well.
        SignInTest.click(activity.getWindow().getDecorView(), text);
    }

    private static String next(Activity activity) {
        // Takes the intent off the shadow's queue, so two calls in a row see two different started
        // screens.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        return intent.getComponent().getClassName();
    }

    private String expiry(String pattern) {
        // The account prefs hold the expiry as seconds in a string; times 1000 gives Date's
        // milliseconds, e.g. "1700000000" becomes 1700000000000. A missing key yields "" and
        // parseLong throws, failing the test.
        long seconds = Long.parseLong(LibraryUtils.getProviderPrefs(app, "nabawy_account").getString("expiry", ""));
        Date date = new Date(seconds * 1000L);
        // The TV screen's pattern, or the phone's default date style.
        return pattern == null ? DateFormat.getDateInstance().format(date)
                : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    @Test
    public void tvProviderScreenShowsTheAccountAndChangesIt() {
        television();
        ProviderActivity activity = Robolectric.buildActivity(ProviderActivity.class).setup().get();
        List<String> text = StartHarness.visibleText(activity);
        assertTrue(text.toString(), text.contains("Stand-in"));
        // The TV layout puts status and expiry on one line, with the month written out in full.
        assertTrue(text.toString(), text.contains("Active · Expires " + expiry("MMMM d, yyyy")));
        // The account name is expected masked, not shown in full.
        assertTrue(text.contains("vi••••er"));
        click(activity, "Change account");
        assertEquals(SignInActivity.class.getName(), next(activity));

        // The history entry is written after the screen is built, so the clear below is what must
        // empty it.
        SharedPreferences history = history();
        click(activity, "Clear watch history");
        // The confirmation is the newest dialog; its Clear button is found by text in that
        // dialog's own window.
        SignInTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Clear");
        // getAll() reads the same prefs the screen cleared, so an empty map proves the active
        // profile's history was wiped.
        assertTrue(history.getAll().isEmpty());
    }

    /** The active profile's watch history, with one entry in it. */
    private SharedPreferences history() {
        SharedPreferences history = PrefsHelper.getProfilePrefs(app, "nabawy_history", PrefsHelper.getActiveId(app));
        // commit() writes synchronously, so the entry is in place before the test clicks Clear.
        history.edit().putString("vod:201", "{}").commit();
        return history;
    }

    @Test
    public void phoneProviderScreenShowsTheAccountAndATvIsSentToItsOwnScreen() {
        MobileProviderActivity activity = Robolectric.buildActivity(MobileProviderActivity.class).setup().get();
        List<String> text = StartHarness.visibleText(activity);
        // The phone layout shows status and expiry as separate texts and uses the default date
        // style, hence expiry(null).
        assertTrue(text.toString(), text.containsAll(List.of("Stand-in", "Active", "Expires " + expiry(null))));
        click(activity, "Change provider");
        assertEquals(SignInActivity.class.getName(), next(activity));
        SharedPreferences history = history();
        click(activity, "Clear watch history");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs anything the button click posted to the main thread before the history is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(history.getAll().isEmpty());

        television();
        activity = Robolectric.buildActivity(MobileProviderActivity.class).setup().get();
        // With leanback set, setup alone is enough for the phone screen to start the TV screen and
        // begin finishing.
        assertEquals(ProviderActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profilesAreAddedChosenEditedAndDeleted() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(StartHarness.visibleText(activity).containsAll(List.of("Who\u2019s watching?", "My profile")));
        // Add: an avatar from the sheet and a name; the new profile becomes the active one.
        click(activity, "Add profile");
        click(activity, "Frog");
        click(activity, "Save profile");
        // Saving without a name shows this error and leaves the form open.
        assertEquals("Enter a profile name", activity.errorView.getText().toString());
        activity.nameInput.setText("Kids");
        click(activity, "Save profile");
        assertEquals(MobileActivity.class.getName(), next(activity));
        assertEquals("Kids", PrefsHelper.getActiveProfile(app).name);
        // Picking "Frog" on the sheet must store avatar 1.
        assertEquals(1, PrefsHelper.getActiveProfile(app).avatar);

        // Choose the other profile.
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        click(activity, "My profile");
        assertEquals(MobileActivity.class.getName(), next(activity));
        // The first profile's id is "default".
        assertEquals("default", PrefsHelper.getActiveId(app));

        // Edit, then delete, from "Manage profiles".
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        click(activity, "Manage profiles");
        click(activity, "Kids");
        activity.nameInput.setText("Children");
        click(activity, "Save profile");
        assertTrue(StartHarness.visibleText(activity).contains("Children"));
        click(activity, "Children");
        // The first "Delete profile" opens a confirmation; the second click, on its button of the
        // same label, deletes, leaving one profile.
        click(activity, "Delete profile");
        assertTrue(StartHarness.visibleText(activity).contains("Delete Children?"));
        click(activity, "Delete profile");
        assertEquals(1, PrefsHelper.loadProfiles(app).size());
    }

    @Test
    public void withSeveralProfilesTheChoiceOpensAfterTheStartupIntro() {
        television();
        PrefsHelper.createProfile(app, "Kids", 2);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("launch_intro", true)).setup().get();
        // Moves the main looper's clock 9 seconds ahead so the startup intro's timers run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Intent chooser;
        // Home may start other screens first, so the loop drains started intents until it meets
        // ProfileActivity or runs out (null).
        do chooser = shadowOf(home).getNextStartedActivity();
        while (chooser != null && !ProfileActivity.class.getName().equals(chooser.getComponent().getClassName()));
        assertNotNull("no profile choice", chooser);
        assertTrue(chooser.getBooleanExtra("choose_on_start", false));

        // Chosen at start, even the same profile opens home afresh.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, chooser).setup().get();
        click(activity, "My profile");
        assertEquals(HomeActivity.class.getName(), next(activity));
    }
}
