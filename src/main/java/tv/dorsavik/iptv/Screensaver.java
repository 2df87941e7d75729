/*
 * Runs an idle slideshow over a HomeActivity. After five minutes with no reported interaction, it
 * loads movie and series artwork on a background thread and shows it full screen, one image every
 * ten seconds with a slow pan. Each activity has at most one Session: resume creates it, stop
 * closes it, and interaction re-arms its idle timer. Any key or click dismisses the slideshow and
 * restarts the countdown.
 */
package tv.dorsavik.iptv;

import app.ui.ArtworkCache;
import app.ui.LibraryUtils;
import app.ui.MediaItem;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.WeakHashMap;

public final class Screensaver {
    /**
     * 300000 ms is five minutes; SLIDE is both how long each image stays and the length of its
     * pan.
     */
    private static final long IDLE = 300000L;
    private static final long SLIDE = 10000L;
    private static final WeakHashMap<HomeActivity, Session> SESSIONS = new WeakHashMap<>();


    public static void resume(HomeActivity home) {
        // Closing any earlier session first cancels its timers and dialog, so one activity does
        // not run two countdowns.
        stop(home);
        Session session = new Session(home);
        SESSIONS.put(home, session);
        session.reset();
    }

    public static void stop(HomeActivity home) {
        Session session = SESSIONS.remove(home);
        if (session != null) session.close();
    }

    public static void interaction(Activity activity) {
        if (!(activity instanceof HomeActivity)) return;
        HomeActivity home = (HomeActivity) activity;
        StartupFavorite.cancel(home);
        // Before resume or after stop there is no session, and only the startup favorite is
        // cancelled.
        Session session = SESSIONS.get(home);
        if (session != null) session.reset();
    }

    private static final class Session {
        private final HomeActivity home;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final ArrayList<MediaItem> images = new ArrayList<>();
        private final Runnable idle = this::load;
        private final Runnable next = this::showNext;
        private Dialog dialog;
        private ImageView artwork;
        private TextView title;
        private int index;
        /**
         * Compared with the value captured when a load starts, to drop results that arrive after a
         * newer interaction.
         */
        private long lastInteraction;

        /**
         * Once set, reset no longer arms the timer, so resume must create a new session.
         */
        private boolean closed;

        Session(HomeActivity home) { this.home = home; }

        void reset() {
            lastInteraction = SystemClock.uptimeMillis();
            handler.removeCallbacks(idle);
            // No countdown runs while the slideshow is up; its dismiss listener calls reset to
            // start one.
            if (!closed && dialog == null) handler.postDelayed(idle, IDLE);
        }

        void close() {
            closed = true;
            // A null token removes every pending idle, slide and posted load result on this
            // handler.
            handler.removeCallbacksAndMessages(null);
            if (dialog != null) {
                Dialog current = dialog;
                dialog = null;
                current.dismiss();
            }
        }

        void load() {
            if (closed) return;
            // Without window focus, on the live screen or during a home preview, the countdown
            // just restarts.
            if (!home.hasWindowFocus() || "live".equals(home.type)
                    || home.isHomePreviewPlaying()) {
                reset();
                return;
            }
            // Captured so a result finishing after the user interacted is discarded; that
            // interaction has already re-armed the timer.
            long stamp = lastInteraction;
            new Thread(() -> {
                try {
                    ArrayList<MediaItem> media = new ArrayList<>();
                    ArrayList<MediaItem> movies = LibraryUtils.queryItems(
                            home, "vod", "", "", 80, 0);
                    ArrayList<MediaItem> shows = LibraryUtils.queryItems(
                            home, "series", "", "", 80, 0);
                    // Interleaves the two lists: 3 movies and 1 show give m0, s0, m1, m2, minus
                    // items without artwork or hidden by parental control.
                    for (int i = 0; i < Math.max(movies.size(), shows.size()); i++) {
                        if (i < movies.size()) add(media, movies.get(i));
                        if (i < shows.size()) add(media, shows.get(i));
                    }
                    handler.post(() -> {
                        // Rechecked on the main thread because focus, screen type or preview may
                        // have changed during the load.
                        if (closed || stamp != lastInteraction) return;
                        if (!home.hasWindowFocus() || "live".equals(home.type)
                                || home.isHomePreviewPlaying()) {
                            reset();
                            return;
                        }
                        images.clear();
                        images.addAll(media);
                        // With no usable artwork the countdown restarts and loading is retried
                        // after the next idle period.
                        if (images.isEmpty()) reset();
                        else open();
                    });
                } catch (Exception ignored) {
                    handler.post(() -> {
                        if (!closed && stamp == lastInteraction) reset();
                    });
                }
            }, "VoltexScreensaver").start();
        }

        void add(ArrayList<MediaItem> list, MediaItem item) {
            if (item != null && item.image != null && !item.image.isEmpty()
                    && !ParentalControl.hideOnScreensaver(home, item)) list.add(item);
        }

        void open() {
            dialog = new Dialog(home, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            FrameLayout root = new FrameLayout(home);
            root.setBackgroundColor((int) 0xff07111f);
            artwork = new ImageView(home);
            artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
            View shade = new View(home);
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x11000000, 0x11000000, 0xdd07111f}));
            root.addView(shade, new FrameLayout.LayoutParams(-1, -1));
            title = new TextView(home);
            title.setTextColor(Color.WHITE);
            title.setTextSize(25);
            title.setTypeface(null, Typeface.BOLD);
            title.setShadowLayer(5, 0, 2, 0xff000000);
            title.setPadding(48, 0, 48, 36);
            root.addView(title, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            dialog.setContentView(root);
            // Returning true consumes every key the dialog receives; only the down press dismisses
            // it.
            dialog.setOnKeyListener((d, code, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) dismiss();
                return true;
            });
            root.setOnClickListener(view -> dismiss());
            dialog.setOnDismissListener(d -> {
                // Cancels the pan and the slide chain, then re-arms the idle countdown, which
                // reset skips once the session is closed.
                artwork.animate().cancel(); dialog = null; 
                handler.removeCallbacks(next); reset();
            });
            dialog.show();
            if (dialog.getWindow() != null) dialog.getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // The first image appears at once; later ones follow through the next runnable every
            // SLIDE ms.
            showNext();
        }

        void dismiss() {
            if (dialog != null) dialog.dismiss();
        }

        void showNext() {
            if (dialog == null || images.isEmpty()) return;
            // Pan direction cycles through four cases taken before index advances: 0 moves down, 1
            // left, 2 right, 3 up. With 3 images and index 5, motion is 1 and images[2] is shown.
            int motion = index % 4;
            MediaItem item = images.get(index++ % images.size());
            title.setText(item.name);
            ArtworkCache.load(home, item.image, artwork, true, item.name, false);
            artwork.animate().cancel(); artwork.setScaleX(1f); artwork.setScaleY(1f);
            Runnable start = () -> {
                if (dialog == null || closed) return;
                // Offsets are 5% of the view: at 1920 px wide, motion 1 starts at +96 and slides
                // to -96.
                float x = artwork.getWidth() * 0.05f;
                float y = artwork.getHeight() * 0.05f;
                artwork.setTranslationX(motion == 1 ? x : motion == 2 ? -x : 0f);
                artwork.setTranslationY(motion == 0 ? -y : motion == 3 ? y : 0f);
                artwork.animate()
                        .translationX(motion == 1 ? -x : motion == 2 ? x : 0f)
                        .translationY(motion == 0 ? y : motion == 3 ? -y : 0f)
                        .setDuration(SLIDE).setInterpolator(new LinearInterpolator()).start();
            };
            // Posted, so the slide runs once the artwork has its size.
            artwork.post(start);
            // Re-posts itself each slide; the chain ends once the dialog is gone or the handler is
            // cleared.
            handler.postDelayed(next, SLIDE);
        }
    }
}
