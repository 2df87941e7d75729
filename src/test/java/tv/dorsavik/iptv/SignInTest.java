/*
 * Runs SignInActivity under Robolectric against a local HTTP server that is started once per
 * class; HostRouting gets its port so that https pairing addresses reach the same server. Each
 * test opens the activity from an intent, fills its fields or clicks views found by their exact
 * text, and waits for the attempt to finish. It then checks the next started activity, the stored
 * Account and AdditionalAccount records, and the library state. Tests that call television() turn
 * on leanback first and expect HomeActivity, while the others expect MobileActivity. Account and
 * library state outlive a single test, so the @After hook waits out any download that a sign-in
 * started.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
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
import app.ui.LibrarySync;
import app.ui.LibraryUtils;
import app.ui.PrefsHelper;
import stubs.HostRouting;
import stubs.PairingPhone;
import stubs.StubServer;

/**
 * The sign-in screen's jobs against the stand-in provider and the stand-in pairing host
 * (stubs.StubServer; the pairing host's https address reaches it through stubs.HostRouting).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Shared by every test; created in startStandIns and stopped only after the whole class has
     * run.
     */
    private static HttpServer server;
    /**
     * Base address with a trailing slash, which is also the exact form the tests expect
     * Account.server to be stored in.
     */
    private static String url;
    private Application app;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Port 0 lets the system choose a free port, and the real port is read back from
        // getAddress().
        server = StubServer.start(0);
        // Hard-coded https hosts are routed to this port, so the pairing exchange in the QR test
        // reaches this server.
        HostRouting.install(server.getAddress().getPort());
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopStandIns() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Each test gets a fresh Application, so the leanback feature set by television() does not
        // carry over to the next test.
        app = RuntimeEnvironment.getApplication();
    }

    /** A library download started by a sign-in ends before the next test (it refuses saves while running). */
    @After
    public void awaitLibraryDownload() throws InterruptedException {
        PlayerActivityTest.waitFor(() -> !LibrarySync.running.get());
    }

    private void television() {
        // After this the activity treats the device as a television: it draws the QR code and
        // opens HomeActivity instead of MobileActivity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    private static SignInActivity open(Intent intent) {
        // setup() runs create, start and resume and makes the window visible, so the views are
        // laid out and can be found by their text.
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    /** Clicks the shown view with this text, or its first clickable parent (rows, cards). */
    static void click(View root, String text) {
        // The depth-first search returns the first TextView whose text equals the argument
        // exactly, so multi-line labels must be passed with their line breaks.
        View view = StartHarness.find(root, TextView.class, text);
        // Fails with the searched text as the message when nothing matches.
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    private static void click(Activity activity, String text) {
        // This only searches the activity's window; a dialog has its own window, so its decor view
        // must be passed to the other overload.
        click(activity.getWindow().getDecorView(), text);
    }

    private static String error(SignInActivity activity) {
        // Tests compare these exact message strings.
        return activity.errorText.getText().toString();
    }

    /** Waits for the attempt to end (the button reads "Sign in" or "Save" again). */
    private static void settle(SignInActivity activity) throws InterruptedException {
        // A successful attempt may end with the activity finishing, and that also counts as done.
        PlayerActivityTest.waitFor(() -> !activity.connecting || activity.isFinishing());
    }

    private static Intent next(Activity activity) {
        // Each call takes the next queued intent off the shadow, so a second call for the same
        // start returns null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        return intent;
    }

    @Test
    public void serverDetailsSignInSavesTheAccountDownloadsTheLibraryAndOpensPhoneHome() throws Exception {
        // An intent with no extras opens the plain sign-in screen, not the playlist manager.
        SignInActivity activity = open(new Intent());
        click(activity, "Server details");
        activity.nameField.setText("Living room");
        // No scheme and the player_api.php path: StreamState makes it the provider's base URL.
        activity.serverField.setText(url.substring("http://".length()) + "player_api.php");
        // The surrounding spaces must be trimmed before saving; the assertion below expects plain
        // "viewer".
        activity.userField.setText(" viewer ");
        activity.passwordField.setText("stand-in-pass");
        // Submitting through the keyboard's Done action must start an attempt just as the button
        // does.
        activity.passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Read before settle, while the attempt is still running.
        assertEquals("Connecting…", activity.signInButton.getText().toString());
        settle(activity);

        Intent home = next(activity);
        assertEquals(MobileActivity.class.getName(), home.getComponent().getClassName());
        // Tested as a bit mask because other flags may be set together with CLEAR_TASK.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Account account = Account.current(app);
        assertEquals(url, account.server);
        assertEquals("viewer", account.username);
        assertEquals("Living room", AdditionalAccount.name(app, account.id));
        // The library download started by the sign-in has to complete on its own.
        PlayerActivityTest.waitFor(() -> LibraryUtils.isLibraryReady(app));
    }

    @Test
    public void emptyFieldsABadAddressAndWrongCredentialsEachShowTheirOwnMessage() throws Exception {
        SignInActivity activity = open(new Intent());
        click(activity, "Server details");
        // The checks run in order (credentials, then server presence, then address form), and each
        // step fills in only what the previous message asked for.
        click(activity, "Sign in");
        assertEquals("Enter your username and password.", error(activity));
        activity.userField.setText("viewer");
        activity.passwordField.setText("wrong");
        click(activity, "Sign in");
        assertEquals("Enter your server URL.", error(activity));
        // A non-HTTP scheme passes the presence check but fails the address check.
        activity.serverField.setText("ftp://127.0.0.1/");
        click(activity, "Sign in");
        assertEquals("Enter a valid HTTP or HTTPS server address, without login details.", error(activity));

        // The address is valid but the password is wrong, so this message comes only after a
        // network round trip.
        activity.serverField.setText(url);
        click(activity, "Sign in");
        settle(activity);
        assertEquals("Could not sign in. Check your details and connection.", error(activity));
        // A failed attempt restores the button and opens no screen and stores no account, as the
        // next two lines check.
        assertEquals("Sign in", activity.signInButton.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(Account.current(app));
    }

    @Test
    public void accountLinkSignsInAndOpensTvHome() throws Exception {
        television();
        SignInActivity activity = open(new Intent());
        click(activity, "Xtream account link");
        // The link has no username or password, so it is rejected before any request is made.
        activity.linkField.setText(url + "get.php?type=m3u_plus");
        click(activity, "Sign in");
        assertEquals("Use an Xtream account link containing a server, username and password.", error(activity));

        // The server is taken from the link itself, and with no name given the account is stored
        // as "My account".
        activity.linkField.setText(url + "get.php?username=viewer&password=stand-in-pass&type=m3u_plus&output=ts");
        click(activity, "Sign in");
        settle(activity);
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals(url, Account.current(app).server);
        assertEquals("My account", AdditionalAccount.name(app, Account.current(app).id));
    }

    @Test
    public void tryDemoSignsInToTheDemo() {
        SignInActivity activity = open(new Intent());
        // The demo needs no network wait; its result is checked straight after the click.
        click(activity, "Try demo");
        assertEquals(MobileActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(Account.current(app).demo);
        assertEquals("Nexa TV demo", AdditionalAccount.name(app, Account.current(app).id));
    }

    @Test
    public void signingInOverTheDemoDownloadsTheNewAccountsLibrary() throws Exception {
        click(open(new Intent()), "Try demo");
        // Waits until the demo library is ready and no download is running, so the demo item is
        // certainly present before the switch.
        PlayerActivityTest.waitFor(() -> LibraryUtils.isLibraryReady(app) && !LibrarySync.running.get());
        assertEquals(1, LibraryUtils.searchItems(app, "Demo Movie", 5, 0).size());

        SignInActivity activity = open(new Intent());
        click(activity, "Server details");
        activity.serverField.setText(url);
        activity.userField.setText("viewer");
        activity.passwordField.setText("stand-in-pass");
        click(activity, "Sign in");
        settle(activity);
        // Waiting for an item from the server's library and then finding the demo item gone shows
        // that the new library replaced the demo one rather than merging with it.
        PlayerActivityTest.waitFor(() -> !LibraryUtils.searchItems(app, "Quiet Harbour", 5, 0).isEmpty());
        assertTrue(LibraryUtils.searchItems(app, "Demo Movie", 5, 0).isEmpty());
    }

    @Test
    public void privacyAndTermsOpenTheirDialog() {
        SignInActivity activity = open(new Intent());
        click(activity, "Privacy & terms");
        // Returns the most recent dialog shown during this test.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(StartHarness.find(dialog.getWindow().getDecorView(), TextView.class, "Privacy and terms"));
    }

    @Test
    public void qrPairingFillsTheFormFromThePhoneAndConnects() throws Exception {
        television();
        SignInActivity activity = open(new Intent());
        // The status is set asynchronously once the pairing session exists, so the test polls for
        // it.
        PlayerActivityTest.waitFor(() -> activity.qrStatus.getText().toString().startsWith("TV code: "));
        // The phone scans the QR code drawn on the TV.
        Bitmap qr = ((BitmapDrawable) activity.qrImage.getDrawable()).getBitmap();
        // getPixels fills the array row by row with ARGB ints, using the bitmap width as the
        // stride.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Read as the pure code it is: without the hint zxing's finder misses about one random link in 40.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertTrue(link, link.startsWith("https://pairing.example/pair/?pair=1#"));
        // Takes the text between '#' and the next '.'; for example "#abc123xyz.q" gives
        // "abc123xyz", and the status must then show "ABC123".
        String id = link.substring(link.indexOf('#') + 1, link.indexOf('.', link.indexOf('#')));
        assertEquals("TV code: " + id.substring(0, 6).toUpperCase(Locale.ROOT) + " · Expires in 10 minutes",
                activity.qrStatus.getText().toString());

        // PairingPhone acts as the phone and answers through the scanned link with a link-mode
        // payload and a name.
        PairingPhone.answer(link, new JSONObject().put("mode", "link").put("name", "From phone")
                .put("link", url + "player_api.php?username=viewer&password=stand-in-pass"));
        // The answer arrives from another thread, so the test waits until the form mode and the
        // shown confirm dialog are both present.
        PlayerActivityTest.waitFor(() -> activity.mode == SignInActivity.FORM && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("From phone", activity.nameField.getText().toString());
        // The server part of the player_api.php link becomes the bare base url.
        assertEquals(url, activity.serverField.getText().toString());
        assertEquals("viewer", activity.userField.getText().toString());
        // Connect is in the dialog's own window, so the dialog's decor view is searched.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Connect");
        settle(activity);
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("From phone", AdditionalAccount.name(app, Account.current(app).id));
    }

    @Test
    public void playlistManagerAddsAnAccountAndShowsTheDeviceIdAndKey() throws Exception {
        television();
        Account first = new Account(url, "viewer", "stand-in-pass", false, true);
        // The stored name's old brand prefix is shown under the app's name.
        first.save(app, "Dorsavik Stand-in", first.toJson(), false);
        // Both extras together open the manager with adding allowed.
        Intent manager = new Intent().putExtra("playlist_manager", true).putExtra("add_provider_account", true);
        SignInActivity activity = open(manager);
        List<String> text = StartHarness.visibleText(activity);
        assertTrue(text.toString(), text.contains("▤\n\nNexa TV Stand-in\nCurrent account"));
        assertTrue(text.contains("Device ID: " + RemotePlaylist.id(app)));
        // The key must be exactly six digits; its value is not fixed.
        assertTrue(text.toString(), text.stream().anyMatch(line -> line.matches("Device key: \\d{6}")));

        // The add tile is matched with its icon and line breaks.
        click(activity, "+\n\nAdd a new\naccount");
        // In the manager the form asks for a server name, and the button reads "Save".
        assertEquals("Server name", activity.nameField.getHint().toString());
        activity.nameField.setText("Second");
        activity.serverField.setText(url);
        activity.userField.setText("viewer");
        activity.passwordField.setText("stand-in-pass");
        click(activity, "Save");
        settle(activity);
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        // The new account is a provider of its own, now the active profile's choice; the first stays.
        List<String> accounts = AdditionalAccount.accounts(app);
        // Two accounts are listed even though the server and username are the same, because each
        // save is a separate provider with its own id.
        assertEquals(2, accounts.size());
        assertEquals("Second", AdditionalAccount.name(app, LibraryUtils.getActiveProvider(app)));
        assertTrue(accounts.contains(first.id));
    }

    @Test
    public void severalAccountsAreSwitchedEditedAndRemovedFromTheManager() throws Exception {
        television();
        Account first = new Account(url, "viewer", "stand-in-pass", false, true);
        first.save(app, "First", first.toJson(), false);
        Intent manager = new Intent().putExtra("playlist_manager", true).putExtra("add_provider_account", true);
        SignInActivity activity = open(new Intent(manager));
        // Saved as the manager's form saves it: a separate provider, which becomes the current one.
        Account second = new Account(url, "viewer", "stand-in-pass", false, true);
        // Saved after the list was built, so the list has to be shown again to include it.
        AdditionalAccount.save(second, activity, "Second", second.toJson(), false);

        // Connect the other account.
        activity.showProviderMenu();
        // In a row's menu, item 0 connects, 1 edits and 2 removes, as the three steps below use
        // them.
        click(activity, "▤\n\nFirst\nPlaylist");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(HomeActivity.class.getName(), next(activity).getComponent().getClassName());
        // The active profile's provider choice now points to the first account.
        assertEquals(first.id, LibraryUtils.getProviderChoice(app, PrefsHelper.getActiveId(app)));

        // Edit it: the form comes filled from its stored account.
        activity = open(new Intent(manager));
        click(activity, "▤\n\nSecond\nPlaylist");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Second", activity.nameField.getText().toString());
        assertEquals(url, activity.serverField.getText().toString());
        // The edit puts the chosen provider's id on the activity's intent.
        assertEquals(second.id, activity.getIntent().getStringExtra("edit_provider_id"));

        // Remove it: the list is shown again without it.
        activity.showProviderMenu();
        click(activity, "▤\n\nSecond\nPlaylist");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the posted list refresh happens before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(first.id), AdditionalAccount.accounts(app));
        assertFalse(StartHarness.visibleText(activity).contains("▤\n\nSecond\nPlaylist"));
    }
}
