/*
 * Runs the app's start under Robolectric against a local StubServer. The first test checks what
 * the Application's onCreate leaves in shared preferences, and the second opens LauncherActivity
 * on a fresh install and drives its activation gate. Before each test a server starts on a free
 * port and HostRouting sends https requests to it; after each test the server stops. The gate is
 * read through StartHarness, which is given the busy text "Checking activation…" before the screen
 * is inspected.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HostRouting;
import stubs.StubServer;

/** The start: the Application's onCreate, and the activation gate on a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Both gate checks match this exact text against what is visible, so any change in the app's
     * wording makes them fail.
     */
    private static final String REFUSED =
        "Your trial or subscription has ended. Please contact your provider to activate this TV.";
    private HttpServer server;

    @Before
    public void startStandIns() throws Exception {
        // Port 0 lets the system pick a free port, and HostRouting is given the chosen port read
        // back from the server's address.
        server = StubServer.start(0);
        HostRouting.install(server.getAddress().getPort());
    }

    @After
    public void stopStandIns() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void applicationStartMarksAFreshInstallAsNewAndGivesTheDeviceAnId() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof NabawyApplication);
        SharedPreferences state = app.getSharedPreferences("activation_live", Context.MODE_PRIVATE);
        assertTrue(state.getBoolean("initialized", false));
        // The id is written after detectInstallation, so a fresh install is not taken for an old one.
        assertFalse(state.getBoolean("existing_unverified", true));
        String id = app.getSharedPreferences("nexa_device_upload", Context.MODE_PRIVATE).getString("id", "");
        // The stored id must be exactly 32 lowercase hex characters, and RemotePlaylist.id must
        // return that same stored value.
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, RemotePlaylist.id(app));
    }

    @Test
    public void gateRefusesAFreshInstallAndRefusesAgainOnCheckActivation() throws Exception {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        StartHarness.settle(activity, "Checking activation…");
        List<String> text = StartHarness.visibleText(activity);
        // The visible text list is the failure message, so a missing refusal shows what the screen
        // displayed instead.
        assertTrue(text.toString(), text.contains(REFUSED));
        assertTrue(text.contains("Device ID: " + RemotePlaylist.id(activity)));
        Button check = StartHarness.find(activity.getWindow().getDecorView(), Button.class, "Check activation");
        assertTrue(check.isEnabled());

        check.performClick();
        // While the check is running, the busy text shows and the button is disabled; once it
        // settles, the refusal shows again.
        assertTrue(StartHarness.visibleText(activity).contains("Checking activation…"));
        assertFalse(check.isEnabled());
        StartHarness.settle(activity, "Checking activation…");
        assertTrue(StartHarness.visibleText(activity).contains(REFUSED));
        // Nothing behind the gate was opened, and nothing was stored that would open it.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An empty "plan" in activation_live means no activation was recorded by the refused
        // check.
        assertEquals("", activity.getSharedPreferences("activation_live", Context.MODE_PRIVATE).getString("plan", ""));
    }
}
