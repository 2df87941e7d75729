/*
 * Shows a full-screen startup intro over an activity's content, once per launch intent carrying
 * launch_intro, and tears it down afterwards. show builds a black overlay with a logo and a 16:9
 * TextureView, and registers the instance in activeIntros so handleKey can route keys to it. It
 * also posts a task for 8 seconds later. Dismissal goes through requestDismiss, which either fades
 * the overlay out or calls complete directly. complete is guarded by finished; it releases the
 * media player and surface, removes the overlay and, when asked, hands focus to the home screen
 * and may open profile selection.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

import tv.dorsavik.iptv.ProfileActivity;
import tv.dorsavik.iptv.ZivoraHome;
import tv.nexa.offlinetest.R;

public final class StartupIntro {
    /**
     * Weak keys let a destroyed activity be collected even if its intro never completes; complete
     * removes the entry explicitly.
     */
    public static final WeakHashMap activeIntros = new WeakHashMap();
    public static final java.util.concurrent.atomic.AtomicBoolean introStarted =
        new java.util.concurrent.atomic.AtomicBoolean();

    public final BaseActivity activity;
    /**
     * Main-looper handler for the delayed task posted in show; requestDismiss and complete clear
     * all of its callbacks.
     */
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    public FrameLayout overlay;
    public android.widget.ImageView logoView;
    public android.view.TextureView videoView;
    public android.media.MediaPlayer mediaPlayer;
    public android.view.Surface surface;
    /**
     * Set once the fade-out starts, so repeated dismiss requests do not restart it.
     */
    public boolean dismissing;
    /**
     * Set by complete. Once it is true, every later requestDismiss or complete call returns
     * immediately.
     */
    public boolean finished;


    public StartupIntro(BaseActivity activity) {
        this.activity = activity;
    }

    public static void show(BaseActivity activity) {
        // The extra is removed after reading, so a later call on the same intent does not show the
        // intro again.
        if (!activity.getIntent().getBooleanExtra("launch_intro", false)) return;
        activity.getIntent().removeExtra("launch_intro");
        StartupIntro intro = new StartupIntro(activity);
        activeIntros.put(activity, intro);

        FrameLayout content = activity.findViewById(android.R.id.content);
        intro.overlay = new FrameLayout(activity);
        intro.overlay.setBackgroundColor(Color.BLACK);
        // The name that ZivoraHome's overlay recognises, so the home overlay leaves the intro shown.
        intro.overlay.setContentDescription("Nexa TV startup intro");
        // Focusable and clickable, so the overlay takes focus and touches instead of the views
        // beneath it.
        intro.overlay.setFocusableInTouchMode(true);
        intro.overlay.setClickable(true);

        intro.logoView = new android.widget.ImageView(activity);
        int staticLogo = R.drawable.dorsavik_intro_start;
        intro.logoView.setImageResource(staticLogo);
        // The asset logo replaces the static resource only if it decodes; otherwise the resource
        // set above stays.
        setVoltexLogo(activity, intro.logoView);
        intro.logoView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        intro.overlay.addView(intro.logoView, new FrameLayout.LayoutParams(-1, -1));

        intro.videoView = new TextureView(activity);
        intro.videoView.setOpaque(true);
        // Starts fully transparent, leaving the logo beneath it visible.
        intro.videoView.setAlpha(0f);
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // This is the largest 16:9 frame that fits the screen. A 1920x1080 screen gives 1920x1080;
        // a 1080x2400 portrait screen gives 1080 wide and round(607.5) = 608 high.
        int frameWidth = Math.min(metrics.widthPixels, Math.round(metrics.heightPixels * 16f / 9f));
        int frameHeight = Math.round(frameWidth * 9f / 16f);
        intro.overlay.addView(intro.videoView, new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER));

        content.addView(intro.overlay, new FrameLayout.LayoutParams(-1, -1));
        intro.overlay.requestFocus();
        intro.overlay.setOnKeyListener(new KeyHandler(4, intro));

        intro.videoView.setSurfaceTextureListener(new SurfaceTextureCallback(intro));

        ToggleRunnable dismissTask = new ToggleRunnable(intro, 0);
        // Posted on the intro's own handler, so dismissal or completion cancels it before it runs.
        intro.handler.postDelayed(dismissTask, 8000);
    }


    /**
     * Returns true for every key while an intro is registered for the activity, so all keys are
     * swallowed. Only a key-down of Back, D-pad centre or Enter starts dismissal.
     */
    public static boolean handleKey(BaseActivity activity, KeyEvent event) {
        StartupIntro intro = (StartupIntro) activeIntros.get(activity);
        if (intro == null) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN
            && (event.getKeyCode() == KeyEvent.KEYCODE_BACK
            || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
            || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) intro.requestDismiss(true);
        return true;
    }


    /**
     * With allowed false, the intro finishes at once, without the fade and without opening home.
     * With allowed true, the overlay fades out over 350 ms and then ToggleRunnable kind 1 runs.
     */
    public final void requestDismiss(boolean allowed) {
        if (finished) return;
        if (!allowed) {
            complete(false);
            return;
        }
        if (dismissing) return;
        dismissing = true;
        // Clears the pending delayed task so it cannot fire during the fade.
        handler.removeCallbacksAndMessages(null);
        overlay.animate().alpha(0f).setDuration(350)
            .withEndAction(new ToggleRunnable(this, 1)).start();
    }


    public final void complete(boolean openHome) {
        if (finished) return;
        // Marked before any teardown, so reentrant or repeated calls stop at the guard.
        finished = true;
        handler.removeCallbacksAndMessages(null);
        // Cancelling the fade also keeps its end action from running.
        if (overlay != null) overlay.animate().cancel();
        releasePlayer();
        activeIntros.remove(activity);
        if (overlay != null && overlay.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) overlay.getParent()).removeView(overlay);
        }
        // Teardown always happens. Focus handoff and navigation are skipped when openHome is false
        // or the activity is finishing or destroyed.
        if (!openHome || activity.isFinishing() || activity.isDestroyed()) return;
        Activity host = activity;
        if (host instanceof BaseActivity2) {
            ((BaseActivity2) host).onIntroFinished();
            ZivoraHome.focusAfterIntro(host);
        } else {
            host.findViewById(android.R.id.content).requestFocus();
        }
        // With a signed-in account and more than one saved profile, the profile chooser opens on
        // top of home.
        if (Account.current(activity) != null
            && PrefsHelper.loadProfiles(activity).size() > 1) {
            activity.startActivity(new Intent(activity, ProfileActivity.class)
                .putExtra("choose_on_start", true));
        }
    }


    public final void releasePlayer() {
        if (mediaPlayer != null) {
            // Listeners are cleared before release so no late callback reaches this intro, and
            // nulling the fields makes a second call a no-op.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }


    private static void setVoltexLogo(Context context, android.widget.ImageView target) {
        try {
            // A missing asset throws IOException, which is swallowed so the static logo remains.
            java.io.InputStream input = context.getAssets().open("zivora_intro.png");
            Bitmap logo = BitmapFactory.decodeStream(input);
            input.close();
            if (logo != null) {
                target.setImageBitmap(logo);
                // The 70dp padding on every side applies only to the decoded asset logo.
                int padding = DisplayUtil.dpToPx(context, 70);
                target.setPadding(padding, padding, padding, padding);
            }
        } catch (java.io.IOException ignored) {}
    }
}
