/*
 * Builds the app's offline demo library, opens HomeActivity as a TV screen and advances the main
 * looper's clock to show that the screensaver dialog waits for five idle minutes after the last
 * key press. It then checks that the screensaver's first slide moves its artwork. idleUntil waits
 * for the sync and for the dialog to appear.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ui.Account;
import app.ui.LibrarySync;
import app.ui.LibraryUtils;

/**
 * The home screensaver on the app's offline demo library, whose titles have posters (the
 * stand-in provider's have none).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest {
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling the looper and sleeping 10 ms each, about 5 s of wall time,
        // with no advance of the looper clock; the condition is asserted once more at the end, so
        // a timeout fails with "timed out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void keysPutOffTheSlideshowUntilFiveIdleMinutes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Leanback support is declared, so the home screen takes its TV form.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        Account demo = new Account("demo://local/", "", "", true, false);
        demo.save(app, "Demo", demo.toJson(), true);
        // The sync runs in the background; the wait needs both the sync to stop running and the
        // library to report itself ready.
        LibrarySync.startSyncNow(app, true);
        idleUntil(() -> !LibrarySync.running.get() && LibraryUtils.isLibraryReady(app));
        // The activity is given window focus, as a shown screen would have.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().windowFocusChanged(true).get();
        // With a duration scale of 0, animators finish at once, so the slide's final translation
        // can be read right after idling.
        android.animation.ValueAnimator.setDurationScale(0f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // The key press resets the idle time, so after 4 + 4 minutes only 4 minutes have passed
        // since the key and no dialog may exist yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertNull(ShadowDialog.getLatestDialog());
        // One more minute and one second brings the time since the key to 5:01, just past five
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(1));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The first slide's artwork drifts down (animations run to their end at once here).
        View artwork = PlayerActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof android.widget.ImageView);
        // The looper is idled so the slide's animation starts; with the zero duration scale it
        // lands on its end value.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(artwork.getTranslationY() > 0);
    }
}
