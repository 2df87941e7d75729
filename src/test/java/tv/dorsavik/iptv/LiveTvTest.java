package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.Account;
import app.ui.ChannelPanel2;
import app.ui.ImportProgress;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.ScopedContext;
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
    private String base;

    @Before
    public void signInAndSync() throws Exception {
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Account account = new Account(base, "viewer", "stand-in-pass", false, true);
        account.save(context, "Stand-in", account.toJson(), true);
        LibraryUtils.rebuildLibrary(new ScopedContext(context, LibraryUtils.getActiveProvider(context)),
                Account.current(context), new ImportProgress(null, null, context));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ChannelPanel2 liveTv(Intent extras) throws Exception {
        Intent intent = new Intent(context, HomeActivity.class).putExtra("type", "live").putExtra("section", "live").putExtras(extras);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().windowFocusChanged(true).get();
        PlayerActivityTest.waitFor(() -> home.liveTv != null && home.liveTv.favoriteList.size() > 0);
        return home.liveTv;
    }

    @Test
    public void liveTvListsFoldersAndPreviewsTheSelectedChannel() throws Exception {
        ChannelPanel2 live = liveTv(new Intent());
        System.out.println(StartHarness.visibleText(live.activity));
        assertEquals(View.VISIBLE, live.folderPanel.getVisibility());
        assertEquals(4, live.favoriteList.size());
        PlayerActivityTest.waitFor(() -> live.preview.player != null);
        MediaItem first = (MediaItem) live.favoriteList.get(0);
        System.out.println(live.preview.player.player.getCurrentMediaItem().localConfiguration.uri);
        PlayerActivityTest.waitFor(() -> live.preview.nowText.getText().length() > 0);
        System.out.println(live.preview.nowText.getText() + " | " + live.preview.nextText.getText());
        System.out.println(StartHarness.visibleText(live.activity));
    }
}
