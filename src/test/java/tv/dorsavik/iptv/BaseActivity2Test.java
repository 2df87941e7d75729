/*
 * Checks the item routing and back-key handling that TV screens share, using SettingsActivity as
 * the concrete screen with leanback enabled before each test. Routing is driven by a table whose
 * rows give an item type, a parent and the activity class expected to start.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.MediaItem;

/** Rules every TV screen takes from BaseActivity2. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivity2Test {
    @Before
    public void television() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    private static MediaItem item(String type, String parent) {
        // Only type and parent change between cases, so in this table the route depends on those
        // two alone.
        MediaItem item = new MediaItem();
        item.type = type;
        item.itemId = "7";
        item.parent = parent;
        item.name = "Item";
        item.image = "";
        item.category = "1";
        item.extension = "mp4";
        return item;
    }

    @Test
    public void channelsAndEpisodesPlayWhileTitlesOpenTheirDetails() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A live channel and a series item with a parent go straight to the player; a movie, or a
        // series with an empty parent, opens details.
        String[][] cases = {{"live", "", PlayerActivity.class.getName()}, {"series", "3", PlayerActivity.class.getName()},
            {"vod", "", DetailsActivity.class.getName()}, {"series", "", DetailsActivity.class.getName()}};
        for (String[] c : cases) {
            screen.openItem(item(c[0], c[1]));
            Intent intent = shadowOf(screen).getNextStartedActivity();
            // type+parent as the message, e.g. "series3", names the failing row.
            assertEquals(c[0] + c[1], c[2], intent.getComponent().getClassName());
        }
    }

    @Test
    public void backClosesTheSideMenuBeforeTheScreen() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Moving focus left from the content opens the side menu.
        screen.moveFocusLeft();
        assertTrue(screen.navigator.isMenuShowing());
        // The first back only hides the menu; the screen must not finish until a second back
        // arrives with the menu closed.
        screen.onBackPressed();
        assertFalse(screen.navigator.isMenuShowing());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
