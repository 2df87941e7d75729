package tv.dorsavik.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.HostRouting;
import stubs.StubServer;

/**
 * The start of the app under Robolectric, the host here, doing the host's part and no more:
 * the stand-in server runs on 127.0.0.1 and the hard-coded https hosts are sent to it
 * (stubs.HostRouting); Robolectric makes the Application named in the manifest
 * (NabawyApplication) and launches LauncherActivity; the main looper runs until the screen
 * settles; the visible text of the window is printed and the window is written as a PNG.
 * Then "Check activation" is pressed once and the screen is printed and written again.
 * Run: mvn -B test -Dtest=StartHarness -Dsurefire.failIfNoSpecifiedTests=false
 * (PNG files: target/start-screen.png and target/start-screen-recheck.png, or the directory in
 * -Dstart.out=DIR).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class StartHarness {
    private HttpServer server;

    @Before
    public void startStandIns() throws Exception {
        server = StubServer.start(0);
        HostRouting.install(server.getAddress().getPort());
    }

    @After
    public void stopStandIns() {
        server.stop(0);
    }

    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Activity activity = launcher.get();
        settle(activity, "Checking activation…");
        show(activity, "start-screen");

        Button check = find(activity.getWindow().getDecorView(), Button.class, "Check activation");
        if (check != null && check.isEnabled()) {
            check.performClick();
            show(activity, "start-screen-checking");
            settle(activity, "Checking activation…");
            show(activity, "start-screen-recheck");
        }
        launcher.pause().stop().destroy();
    }

    /**
     * Runs the main looper until a message other than the given one shows (the gate's check runs on
     * its worker thread and posts back), at most 20 s.
     */
    static void settle(Activity activity, String busy) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.isFinishing() || !visibleText(activity).contains(busy)) return;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** The text of every shown TextView (buttons too) of the window, top to bottom. */
    static List<String> visibleText(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) lines.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), lines);
        }
    }

    static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("---- " + name + " (" + activity.getClass().getSimpleName() + ") ----");
        for (String line : visibleText(activity)) System.out.println(line);
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1920;
        int height = root.getHeight() > 0 ? root.getHeight() : 1080;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("start.out", "target"));
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(PNG: " + png.getAbsolutePath() + ")");
    }
}
