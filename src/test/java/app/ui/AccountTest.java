/*
 * Checks Account against a local HTTP provider that StubServer starts once for the whole class. A
 * wrong password gives no login JSON, and the API actions return the provider's data and stream
 * URLs. Saving a second provider is refused while a library sync runs, succeeds afterwards and
 * makes that provider active, and AdditionalAccount.remove undoes it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.JsonReader;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import tv.dorsavik.iptv.AdditionalAccount;

/** Sign-in and requests against the stand-in provider (stubs.StubServer). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static HttpServer server;
    private static String url;

    @BeforeClass
    public static void startProvider() throws Exception {
        server = StubServer.start(0);
        // The port is read back from the running server, so the 0 passed to start need not be the
        // port in use.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopProvider() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void wrongPasswordGivesNoLogin() throws Exception {
        // The sign-in screen shows "Could not sign in…" for a null login.
        assertNull(new Account(url, "viewer", "wrong", false, true).toJson());
    }

    @Test
    public void actionsReturnTheProviderData() throws Exception {
        Account account = new Account(url, "viewer", "stand-in-pass", false, true);
        // request parses the get_vod_info answer as JSON, so the title is read from its info
        // object.
        assertEquals("The Quiet Harbour", account.request("get_vod_info", "vod_id", "201")
                .getJSONObject("info").getString("name"));
        // openApi gives the raw response stream, and the live categories answer is an array whose
        // first object begins with category_id "1".
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                account.openApi("get_live_categories", null, null), "UTF-8"))) {
            reader.beginArray();
            reader.beginObject();
            assertEquals("category_id", reader.nextName());
            assertEquals("1", reader.nextString());
        }
        // Stream URLs take the form server, type, username, password, then the id with its
        // extension.
        assertEquals(url + "live/viewer/stand-in-pass/101.ts", account.streamUrl("live", "101", "ts"));
    }

    @Test
    public void newProviderBecomesTheProfileChoiceNotDuringASyncAndRemovalForgetsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account(url, "viewer", "stand-in-pass", false, true);
        JSONObject login = account.toJson();
        // While the running flag is set, save must throw IllegalStateException; the finally block
        // clears the flag even if the assertion fails.
        LibrarySync.running.set(true);
        try {
            account.save(context, "Second", login, true);
            fail("saved during a library sync");
        } catch (IllegalStateException expected) {
        } finally {
            LibrarySync.running.set(false);
        }
        account.save(context, "Second", login, true);
        // The saved provider gets its own id, not "default", and becomes the active provider.
        assertNotEquals("default", account.id);
        assertEquals(account.id, LibraryUtils.getActiveProvider(context));
        assertTrue(account.isSame(Account.current(context)));
        // Removing the provider's account clears its credentials, so it no longer loads.
        AdditionalAccount.remove(context, account.id);
        assertNull(Account.current(context));
    }
}
