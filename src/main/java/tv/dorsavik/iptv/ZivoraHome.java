/*
 * Builds the home overlay and lays it over the activity's content view. The overlay has a header,
 * a hero area with blurred backdrop, artwork and trailer layer, a quick-access column, four menu
 * tiles and a row of the latest titles. Before adding it, attach records each existing child's
 * visibility and hides all of them except the startup intro; dismiss restores those values. Menu
 * and header actions remove the overlay and click the first clickable TextView underneath whose
 * text contains the label. If there is none, the overlay is rebuilt and a toast shown. Weak maps
 * keyed by the overlay view hold its trailer and pending trailer work, shared with
 * HomeLibraryLoader.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.ArtworkCache;
import app.ui.ArtworkPicker;
import app.ui.MediaItem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.WeakHashMap;

public final class ZivoraHome {
    private static final int RED = 0xffb6283f;
    private static final int MUTED = 0xffa8aab4;
    private static final int WHITE = 0xfff7f7fa;
    /**
     * Static flag; when set, attach schedules SearchReturnFocus 300ms after building the overlay.
     */
    public static boolean returnToSearch;
    // Visibility of the screen's children before the preview covered them.
    private static final WeakHashMap<View, int[]> visibility = new WeakHashMap<>();
    /**
     * The HomeTrailer built for each overlay. The entry is removed when the overlay detaches.
     */
    private static final WeakHashMap<View, HomeTrailer> trailers = new WeakHashMap<>();
    /**
     * The delayed highlight runnable last posted for each overlay, kept so it can be cancelled
     * with removeCallbacks.
     */
    static final WeakHashMap<View, Runnable> pendingTrailers = new WeakHashMap<>();

    /**
     * Does nothing when no overlay is present. Otherwise it cancels the pending delayed highlight
     * work before stopping the trailer, so that work cannot restart it.
     */
    public static void stopTrailer(Activity activity) {
        View screen = activity.findViewById(android.R.id.content);
        View preview = screen == null ? null : screen.findViewWithTag("zivora-home-preview");
        if (preview == null) return;
        Runnable pending = pendingTrailers.remove(preview);
        if (pending != null) preview.removeCallbacks(pending);
        HomeTrailer trailer = trailers.get(preview);
        if (trailer != null) trailer.stop();
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 9dp at density 1.5 gives
     * 13.5, which rounds to 14.
     */
    static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * A stroke colour of 0 means no border; any other value draws a 2dp border in that colour.
     */
    static GradientDrawable bg(int color, float radius, int stroke, Activity activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, radius));
        if (stroke != 0) drawable.setStroke(dp(activity, 2), stroke);
        return drawable;
    }

    static TextView text(Activity activity, String value, float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Returns null on any failure to open or decode the asset, including when the file is missing.
     */
    private static Drawable asset(Activity activity, String name) {
        try (InputStream input = activity.getAssets().open(name)) {
            return Drawable.createFromStream(input, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Depth-first search in child order. It matches by substring, so the first clickable TextView
     * whose text contains the label wins.
     */
    private static View find(View view, String description) {
        if (view instanceof TextView
                && ((TextView) view).getText().toString().contains(description)
                && view.isClickable()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                View found = find(group.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ViewGroup dismiss(View preview) {
        ViewGroup parent = (ViewGroup) preview.getParent();
        if (parent == null) return null;
        // The overlay is removed before visibility is restored. The recorded array was taken
        // before the overlay was added, so its indices line up with the remaining children. The
        // loop stops at the shorter of the two lengths.
        int[] previous = visibility.remove(preview);
        parent.removeView(preview);
        if (previous != null) {
            for (int i = 0; i < previous.length && i < parent.getChildCount(); ++i) {
                parent.getChildAt(i).setVisibility(previous[i]);
            }
        }
        return parent;
    }

    /**
     * Dismissing first makes the screen underneath visible again before its button is clicked.
     */
    private static void open(Activity activity, View preview, String action) {
        ViewGroup parent = dismiss(preview);
        if (parent == null) return;
        View button = find(parent, action);
        if (button != null) button.performClick();
        else {
            // dismiss already removed the overlay, so it is rebuilt here when no matching button
            // exists; the user stays on the home screen.
            attach(activity);
            Toast.makeText(activity, "This option is not available yet", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The focus listener replaces the whole background on each change. Primary buttons only toggle
     * the stroke, and the others change fill and stroke.
     */
    private static TextView button(Activity activity, String label, boolean primary) {
        TextView button = text(activity, label, 13, WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        // crimeTile always draws its own fixed two-colour gradient, so for primary buttons only
        // the stroke argument has any effect.
        button.setBackground(primary
                ? crimeTile(RED, 8, Color.TRANSPARENT, activity)
                : bg(0xff303540, 8, 0, activity));
        button.setOnFocusChangeListener((ignored, focused) -> button.setBackground(
                primary
                        ? crimeTile(Color.TRANSPARENT, 8, focused ? 0xffddc7e0 : Color.TRANSPARENT, activity)
                        : bg(focused ? (primary ? 0xff922a3d : 0xff353742) : (primary ? 0xffb6283f : 0xff303540),
                        8, focused ? WHITE : Color.TRANSPARENT, activity)));
        return button;
    }

    /**
     * A focusable row: a 32dp icon, a text column that takes the remaining width, and a 20dp
     * arrow. The subtitle is cut to one line with an ellipsis. A click runs the given action.
     */
    private static View quickAction(Activity activity, String icon, String title, String subtitle, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(activity, 9), 0, dp(activity, 9), 0);
        row.setFocusable(true);
        row.setClickable(true);
        row.setContentDescription(title);
        row.setBackground(crimeTile(0xff303540, 8, Color.TRANSPARENT, activity));
        row.setOnFocusChangeListener((ignored, focused) -> row.setBackground(crimeTile(
                focused ? 0xff273146 : 0xff303540, 8, focused ? 0xffddc7e0 : Color.TRANSPARENT, activity)));

        TextView iconView = text(activity, icon, 21, 0xfff3f4f7, true);
        iconView.setGravity(Gravity.CENTER);
        row.addView(iconView, new LinearLayout.LayoutParams(dp(activity, 32), -1));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = dp(activity, 7);
        row.addView(text, textParams);
        text.addView(text(activity, title, 13, WHITE, true));
        TextView subtitleView = text(activity, subtitle, 10, MUTED, false);
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(subtitleView);

        TextView arrow = text(activity, "›", 20, MUTED, false);
        arrow.setGravity(Gravity.CENTER);
        row.addView(arrow, new LinearLayout.LayoutParams(dp(activity, 20), -1));
        row.setOnClickListener(ignored -> action.run());
        return row;
    }

    /**
     * The class name is prefixed with this package, so only the simple name is passed in.
     */
    private static void openActivity(Activity activity, String className, String key, String value) {
        Intent intent = new Intent();
        intent.setClassName(activity, "tv.dorsavik.iptv." + className);
        intent.putExtra(key, value);
        activity.startActivity(intent);
    }

    /**
     * Opens the sign-in screen with both extras set to true.
     */
    private static void openPlaylists(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, "tv.dorsavik.iptv.SignInActivity");
        intent.putExtra("add_provider_account", true);
        intent.putExtra("playlist_manager", true);
        activity.startActivity(intent);
    }

    /**
     * Posted so the check runs after pending layout and focus changes. Focus moves to the Watch
     * button only when the overlay is attached, its window has focus and nothing visible inside it
     * is focused.
     */
    public static void focusAfterIntro(Activity activity) {
        View screen = activity.findViewById(android.R.id.content);
        if (screen == null) return;
        View preview = screen.findViewWithTag("zivora-home-preview");
        if (preview == null) return;
        preview.post(() -> {
            View focused = preview.findFocus();
            View watch = preview.findViewWithTag("zivora-home-watch");
            if (preview.isAttachedToWindow() && preview.hasWindowFocus()
                    && (focused == null || !focused.isShown()) && watch != null) {
                watch.requestFocus();
            }
        });
    }

    public static void attach(Activity activity) {
        ViewGroup screen = activity.findViewById(android.R.id.content);
        if (screen == null) return;
        // Stops the activity's own home trailer before a new overlay brings its own.
        if (activity instanceof HomeActivity) ((HomeActivity) activity).stopHomeTrailer();
        View existing = screen.findViewWithTag("zivora-home-preview");
        // An old overlay is removed and the visibility it recorded is restored first. Otherwise
        // the new recording would capture children already set to INVISIBLE and never restore
        // them.
        if (existing != null) {
            int[] previous = visibility.remove(existing);
            screen.removeView(existing);
            if (previous != null) {
                for (int i = 0; i < previous.length && i < screen.getChildCount(); ++i) {
                    screen.getChildAt(i).setVisibility(previous[i]);
                }
            }
        }

        FrameLayout preview = new FrameLayout(activity);
        preview.setTag("zivora-home-preview");
        preview.setBackgroundColor(Color.BLACK);

        LinearLayout body = new LinearLayout(activity);
        body.setClipChildren(false);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(activity, 36), dp(activity, 20), dp(activity, 36), dp(activity, 18));
        preview.addView(body, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        int logoId = activity.getResources().getIdentifier("brand_icon", "drawable", activity.getPackageName());
        logo.setImageDrawable(activity.getDrawable(logoId));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, new LinearLayout.LayoutParams(dp(activity, 38), dp(activity, 38)));
        TextView brand = text(activity, "NEXA", 18, WHITE, true);
        NexaBrand.apply(brand);
        brand.setLetterSpacing(0.13f);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(0, -2, 1);
        brandParams.leftMargin = dp(activity, 10);
        header.addView(brand, brandParams);
        TextView settings = button(activity, "⚙  Settings", false);
        settings.setTextSize(11);
        settings.setOnClickListener(ignored -> open(activity, preview, "Settings"));
        header.addView(settings, new LinearLayout.LayoutParams(dp(activity, 100), dp(activity, 34)));
        body.addView(header, new LinearLayout.LayoutParams(-1, dp(activity, 42)));

        LinearLayout main = new LinearLayout(activity);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(-1, 0, 4.0f);
        mainParams.topMargin = dp(activity, 12);
        body.addView(main, mainParams);

        FrameLayout hero = new FrameLayout(activity);
        hero.setBackground(bg(0xff222631, 12, 0, activity));
        hero.setClipToOutline(true);
        main.addView(hero, new LinearLayout.LayoutParams(0, -1, 7.0f));

        ImageView backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setAlpha(0.45f);
        // RenderEffect exists only from API 31, so older devices show the backdrop at 45% alpha
        // without blur.
        if (android.os.Build.VERSION.SDK_INT >= 31)
            backdrop.setRenderEffect(android.graphics.RenderEffect.createBlurEffect(
                    24, 24, android.graphics.Shader.TileMode.CLAMP));
        hero.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

        // FadeArtwork draws wide images covering the hero and portrait images right-aligned with a
        // faded left edge.
        ImageView artwork = new FadeArtwork(activity);
        artwork.setScaleType(ImageView.ScaleType.FIT_END);
        hero.addView(artwork, new FrameLayout.LayoutParams(-1, -1));

        FrameLayout trailerLayer = new FrameLayout(activity);
        hero.addView(trailerLayer, new FrameLayout.LayoutParams(-1, -1));
        // Registered under the overlay view so stopTrailer can find it by the overlay's tag.
        HomeTrailer trailer = new HomeTrailer(activity, trailerLayer, null);
        trailers.put(preview, trailer);
        // On detach this listener cancels pending highlight work, stops the trailer and drops the
        // map entry, so a removed overlay leaves nothing running.
        preview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                Runnable pending = pendingTrailers.remove(view);
                if (pending != null) view.removeCallbacks(pending);
                trailer.stop();
                trailers.remove(view);
            }
        });

        // Shades the hero from the left, darkest under the details column, fading to fully
        // transparent at the right edge.
        View contentShade = new View(activity);
        contentShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xe61a1e29, 0x881a1e29, 0x001a1e29}));
        hero.addView(contentShade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout details = new LinearLayout(activity);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setGravity(Gravity.CENTER_VERTICAL);
        details.setPadding(dp(activity, 24), dp(activity, 12), dp(activity, 16), dp(activity, 12));
        // Starts 1px wide; the layout listener below widens it once the hero has a size.
        hero.addView(details, new FrameLayout.LayoutParams(1, -1, Gravity.LEFT));
        hero.addOnLayoutChangeListener((ignored, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            if (width > 0) {
                ViewGroup.LayoutParams params = details.getLayoutParams();
                // Keeps the details column at 57% of the hero width, so a 1000px hero gives a
                // 570px column. The inequality check stops setLayoutParams from requesting layout
                // again when nothing changed, which would otherwise repeat on every layout pass.
                int target = Math.round(width * 0.57f);
                if (params.width != target) {
                    params.width = target;
                    details.setLayoutParams(params);
                }
            }
        });
        TextView kicker = text(activity, "NEXA  /  FEATURED", 10, 0xffd6dce8, true);
        kicker.setLetterSpacing(0.12f);
        details.addView(kicker);
        TextView title = text(activity, "Your entertainment awaits", 27, WHITE, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(activity, 8);
        details.addView(title, titleParams);
        TextView subtitle = text(activity, "Loading your latest titles…", 12, 0xffd4d4dd, false);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = dp(activity, 5);
        details.addView(subtitle, subtitleParams);
        TextView watch = button(activity, "▶   Watch now", true);
        watch.setId(View.generateViewId());
        watch.setTag("zivora-home-watch");
        LinearLayout.LayoutParams watchParams = new LinearLayout.LayoutParams(dp(activity, 135), dp(activity, 38));
        watchParams.topMargin = dp(activity, 16);
        details.addView(watch, watchParams);

        // Shared with Backdrops and HomeLibraryLoader as the featured item; it is null until
        // titles load or when the row is empty.
        final java.util.concurrent.atomic.AtomicReference<MediaItem> selectedRef =
                new java.util.concurrent.atomic.AtomicReference<>();
        // Without a featured item, or outside HomeActivity, the button falls back to the Movies
        // entry of the screen underneath.
        watch.setOnClickListener(ignored -> {
            MediaItem selected = selectedRef.get();
            if (selected != null && activity instanceof HomeActivity)
                ((HomeActivity) activity).openItem(selected);
            else open(activity, preview, "Movies");
        });
        Backdrops backdrops = new Backdrops(activity, preview, selectedRef, artwork, backdrop);
        // Shuts down the backdrop workers when the overlay detaches. Later warm calls then hit the
        // rejection path.
        preview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) { backdrops.close(); }
        });

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        actions.setBackground(bg(0xff222631, 12, 0, activity));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(0, -1, 3.0f);
        actionParams.leftMargin = dp(activity, 12);
        main.addView(actions, actionParams);

        TextView quickTitle = text(activity, "QUICK ACCESS", 10, 0xffd6dce8, true);
        quickTitle.setLetterSpacing(0.1f);
        actions.addView(quickTitle, new LinearLayout.LayoutParams(-1, dp(activity, 21)));
        String[] actionLabels = new String[] {"Search", "Catch-up", "Playlist"};
        String[] actionIcons = new String[] {"⌕", "◷", "▤"};
        String[] actionDescriptions = new String[] {
                "Find movies, series and channels", "Watch earlier programmes",
                "Manage your playlists"
        };
        View[] quickActions = new View[actionLabels.length];
        View previous = null;
        for (int actionIndex = 0; actionIndex < actionLabels.length; ++actionIndex) {
            String action = actionLabels[actionIndex];
            // The loop index copied into a final variable so the lambda can choose the action by
            // position.
            int spokenAction = actionIndex;
            View card = quickAction(activity, actionIcons[actionIndex], action,
                    actionDescriptions[actionIndex], () -> {
                // Catch-up dismisses the overlay and then opens directly; Playlist opens the
                // sign-in screen without dismissing.
                if (spokenAction == 0) open(activity, preview, "Search");
                else if (spokenAction == 1) { dismiss(preview); ZivoraCatchup.open(activity); }
                else openPlaylists(activity);
            });
            if (actionIndex == 0) card.setTag("nexa-home-search");
            card.setId(View.generateViewId());
            quickActions[actionIndex] = card;
            // Every card goes left to Watch. Watch goes right to the first card, and each later
            // card is chained up and down to the one before it.
            card.setNextFocusLeftId(watch.getId());
            if (previous == null) watch.setNextFocusRightId(card.getId());
            else {
                previous.setNextFocusDownId(card.getId());
                card.setNextFocusUpId(previous.getId());
            }
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, 0, 1f);
            if (actionIndex > 0) cardParams.topMargin = dp(activity, 6);
            actions.addView(card, cardParams);
            previous = card;
        }

        LinearLayout menu = new LinearLayout(activity);
        menu.setClipChildren(false);
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(-1, 0, 1.6f);
        menuParams.topMargin = dp(activity, 12);
        body.addView(menu, menuParams);
        View[] icons = new View[4];
        String[] labels = new String[] {"Favorites", "Live TV", "Movies", "Series"};
        String[] iconText = new String[] {"★", "▣", "▶", "▤"};
        for (int i = 0; i < icons.length; ++i) {
            String label = labels[i];
            TextView icon = text(activity, iconText[i], 25, 0xfff3f4f7, true);
            icon.setGravity(Gravity.CENTER);
            LinearLayout stack = new LinearLayout(activity);
            stack.setOrientation(LinearLayout.VERTICAL);
            stack.setGravity(Gravity.CENTER);
            stack.setFocusable(true);
            stack.setClickable(true);
            stack.setContentDescription(label);
            stack.setId(View.generateViewId());
            icons[i] = stack;
            stack.setBackground(crimeTile(0xff292d38, 9, Color.TRANSPARENT, activity));
            // The listener scales children 0 and 1, which are the icon and label added below. It
            // runs only on focus changes, by which time both children exist.
            stack.setOnFocusChangeListener((ignored, focused) -> {
                stack.setBackground(crimeTile(focused ? 0xff273146 : 0xff292d38, 9,
                        focused ? 0xffddc7e0 : Color.TRANSPARENT, activity));
                float scale = focused ? 1.04f : 1f;
                stack.setScaleX(scale);
                stack.setScaleY(scale);
                stack.setElevation(focused ? dp(activity, 8) : 0);
                float childScale = focused ? 1.1f : 1f;
                stack.getChildAt(0).setScaleX(childScale);
                stack.getChildAt(0).setScaleY(childScale);
                stack.getChildAt(1).setScaleX(childScale);
                stack.getChildAt(1).setScaleY(childScale);
            });
            stack.addView(icon);
            TextView actionLabel = text(activity, label, 13, WHITE, true);
            actionLabel.setGravity(Gravity.CENTER);
            stack.addView(actionLabel);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
            if (i > 0) iconParams.leftMargin = dp(activity, 10);
            menu.addView(stack, iconParams);
            stack.setOnClickListener(ignored -> open(activity, preview, label));
        }

        // Favorites and Live TV go up to Watch, and Movies and Series go up to the last
        // quick-access card. That card goes down to Series, and Watch goes down to Favorites.
        watch.setNextFocusDownId(icons[0].getId());
        for (int i = 0; i < icons.length; ++i)
            icons[i].setNextFocusUpId(i < 2 ? watch.getId() : quickActions[2].getId());
        quickActions[2].setNextFocusDownId(icons[3].getId());

        LinearLayout recent = new LinearLayout(activity);
        recent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams recentParams = new LinearLayout.LayoutParams(-1, 0, 2.7f);
        recentParams.topMargin = dp(activity, 12);
        body.addView(recent, recentParams);

        TextView recentTitle = text(activity, "Latest Movies & Series", 13, WHITE, true);
        recent.addView(recentTitle, new LinearLayout.LayoutParams(-1, dp(activity, 25)));
        HorizontalScrollView posterScroller = new HorizontalScrollView(activity);
        posterScroller.setHorizontalScrollBarEnabled(false);
        posterScroller.setFillViewport(false);
        posterScroller.setClipChildren(false);
        recent.addView(posterScroller, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout posterRow = new LinearLayout(activity);
        posterRow.setClipChildren(false);
        posterScroller.addView(posterRow, new FrameLayout.LayoutParams(-2, -1));
        posterRow.addView(text(activity, "Loading your library…", 12, MUTED, false));

        // Recorded before the overlay is added, so the array covers only the screen's original
        // children, which dismiss relies on.
        int[] sceneVisibility = new int[screen.getChildCount()];
        View startup = null;
        for (int i = 0; i < sceneVisibility.length; ++i) {
            View child = screen.getChildAt(i);
            sceneVisibility[i] = child.getVisibility();
            // The startup intro is left visible and remembered; every other child is hidden under
            // the overlay.
            if ("Nexa TV startup intro".contentEquals(
                    child.getContentDescription() == null ? "" : child.getContentDescription())) {
                startup = child;
            } else {
                child.setVisibility(View.INVISIBLE);
            }
        }
        visibility.put(preview, sceneVisibility);
        screen.addView(preview, new ViewGroup.LayoutParams(-1, -1));
        // Called after the overlay is attached to the screen.
        PlaylistLoadingIndicator.attach(preview);

        // The loader starts with a null fingerprint, so its first result always rebuilds the row.
        String[] lastFingerprint = new String[] {null};
        HomeLibraryLoader loader = new HomeLibraryLoader(
                preview, activity, lastFingerprint, recentTitle, posterRow, selectedRef,
                icons, title, subtitle, artwork, backdrop, watch, backdrops, posterScroller,
                trailer);
        // The cached result, if any, replaces the loading text at once. The network fetch runs
        // only when the posted loader reaches the front of the queue.
        loader.showCached();
        preview.post(loader);
        // Watch takes focus by default, but a startup intro present on the screen takes it back a
        // few lines below.
        watch.requestFocus();
        if (returnToSearch) {
            preview.postDelayed(new SearchReturnFocus(preview), 300);
        }
        // Brings the intro in front of the new overlay, so it stays on top until it goes away.
        if (startup != null) {
            startup.bringToFront();
            startup.requestFocus();
        }
    }

    /**
     * The fill argument is not used: every tile gets the same vertical gradient and corner radius,
     * and only a non-transparent stroke adds a 2dp border.
     */
    private static GradientDrawable crimeTile(int fill, float radius, int stroke, Activity activity) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xff574154, 0xff654b62});
        drawable.setCornerRadius(dp(activity, radius));
        if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(activity, 2), stroke);
        return drawable;
    }

    /**
     * ImageView that covers the view with landscape images and, for portrait images, fades the
     * poster's left edge.
     */
    private static final class FadeArtwork extends ImageView {
        private final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
        FadeArtwork(Activity activity) {
            super(activity);
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }
        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            Drawable drawable = getDrawable();
            // With no size or no drawable, the normal ImageView drawing is enough.
            if (width <= 0 || height <= 0 || drawable == null) {
                super.onDraw(canvas);
                return;
            }
            float imageWidth = drawable.getIntrinsicWidth();
            float imageHeight = drawable.getIntrinsicHeight();
            // Landscape images switch to a MATRIX scale that covers the view. They are centred
            // horizontally and aligned to the top.
            if (imageWidth > imageHeight && imageHeight > 0) {
                if (getScaleType() != ScaleType.MATRIX) setScaleType(ScaleType.MATRIX);
                // Takes the larger scale so both dimensions are covered. For a 1280×720 image in
                // an 800×500 view, the scales are 0.625 and 0.694, so 0.694 is used. The image is
                // 888.9px wide and is shifted left by 44.4px.
                float scale = Math.max(width / imageWidth, height / imageHeight);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate((width - imageWidth * scale) / 2f, 0f);
                setImageMatrix(matrix);
                super.onDraw(canvas);
                return;
            }
            // Square or portrait images, and drawables without an intrinsic size, go back to
            // FIT_END, so the poster sits against the right edge.
            if (getScaleType() != ScaleType.FIT_END) setScaleType(ScaleType.FIT_END);
            // Estimates the drawn width of the poster. A 500×750 image in an 800×500 view draws
            // 333.3px wide, starting at x = 466.7. With no intrinsic size, the full width is used
            // and left becomes 0.
            float poster = imageWidth > 0 && imageHeight > 0
                    ? Math.min(width, imageWidth * height / imageHeight) : width;
            float left = width - poster;
            // The fade is the smaller of 22% of the view and 35% of the poster, with a minimum of
            // 1px. For the example above, min(176, 116.7) gives 116.7px.
            float fadeWidth = Math.max(1f, Math.min(width * 0.22f, poster * 0.35f));
            // Drawing into an offscreen layer lets the DST_IN mask scale the alpha of the poster
            // alone, not of what lies beneath the view.
            int layer = canvas.saveLayer(0f, 0f, width, height, null);
            super.onDraw(canvas);
            // Under DST_IN, the transparent end of the gradient erases the poster at its left
            // edge. The black end keeps it whole from left + fadeWidth onward, and CLAMP carries
            // both ends across the rest of the view.
            mask.setShader(new LinearGradient(left, 0f, left + fadeWidth, 0f,
                    Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
            canvas.drawRect(0f, 0f, width, height, mask);
            canvas.restoreToCount(layer);
        }
    }

    /**
     * Loads larger artwork for the hero. Item details are fetched on two worker threads to choose
     * a URL, which is kept per item. Artwork for up to two items that are not featured is
     * preloaded into hidden ImageViews so it can be shown at once later. The ready map is touched
     * only in code run on the UI thread.
     */
    static final class Backdrops {
        final Activity activity;
        final View root;
        final java.util.concurrent.atomic.AtomicReference<MediaItem> selected;
        final ImageView artwork;
        final ImageView backdrop;
        final java.util.concurrent.ExecutorService workers =
                java.util.concurrent.Executors.newFixedThreadPool(2);
        /**
         * Chosen artwork URL for each item key. A URL is only added, never removed, so each item
         * is looked up at most once while its fetch succeeds.
         */
        final java.util.concurrent.ConcurrentHashMap<String, String> urls =
                new java.util.concurrent.ConcurrentHashMap<>();
        /**
         * Keys with a fetch in progress, so repeated warm calls for one item start only one
         * request.
         */
        final java.util.Set<String> loading = java.util.Collections.newSetFromMap(
                new java.util.concurrent.ConcurrentHashMap<>());
        /**
         * Access-ordered map that keeps only the two most recently used preloaded items, dropping
         * the least recent when a third is added.
         */
        final java.util.LinkedHashMap<String, ImageView> ready =
                new java.util.LinkedHashMap<String, ImageView>(4, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(java.util.Map.Entry<String, ImageView> eldest) {
                        return size() > 2;
                    }
                };

        Backdrops(Activity activity, View root,
                  java.util.concurrent.atomic.AtomicReference<MediaItem> selected,
                  ImageView artwork, ImageView backdrop) {
            this.activity = activity;
            this.root = root;
            this.selected = selected;
            this.artwork = artwork;
            this.backdrop = backdrop;
        }

        /**
         * Identifies an item across list rebuilds by type and id, for example "vod:42".
         */
        String key(MediaItem item) { return item.type + ":" + item.itemId; }

        /**
         * Only a BitmapDrawable is reused as the immediate image, from the preload first and
         * otherwise from the poster. Anything else clears both views until the load finishes. The
         * load uses the chosen URL if one is known, otherwise the item's own image.
         */
        void show(MediaItem item, Drawable poster) {
            ImageView preloaded = ready.get(key(item));
            Drawable source = preloaded != null && preloaded.getDrawable() instanceof BitmapDrawable
                    ? preloaded.getDrawable()
                    : poster instanceof BitmapDrawable ? poster : null;
            artwork.setImageDrawable(source);
            backdrop.setImageDrawable(source);
            String url = urls.get(key(item));
            ArtworkCache.load(activity, url == null ? item.image : url, artwork, true, item.name, true);
            ArtworkCache.load(activity, url == null ? item.image : url, backdrop, true, item.name, true);
        }

        /**
         * When the URL is already known, this only preloads artwork for an item that is not
         * featured. Otherwise it starts one background fetch for the details.
         */
        void warm(MediaItem item) {
            String cacheKey = key(item);
            String cached = urls.get(cacheKey);
            if (cached != null) {
                MediaItem current = selected.get();
                // The featured item needs no preload, because show loads it into the visible views
                // directly.
                if ((current == null || !cacheKey.equals(key(current))) && !ready.containsKey(cacheKey)) {
                    ImageView holding = new ImageView(activity);
                    ready.put(cacheKey, holding);
                    ArtworkCache.load(activity, cached, holding, true, item.name, true);
                }
                return;
            }
            // add returns false when a fetch for this key is already running.
            if (!loading.add(cacheKey)) return;
            try {
                workers.execute(() -> {
                    try {
                        Account account = Account.current(activity);
                        // Without an account, or in demo mode, nothing is fetched and the URL
                        // stays unknown.
                        if (account == null || account.demo) return;
                        // Series and movies use different request actions and id parameter names.
                        String action = "series".equals(item.type) ? "get_series_info" : "get_vod_info";
                        String idName = "series".equals(item.type) ? "series_id" : "vod_id";
                        org.json.JSONObject info = account.request(action, idName, item.itemId);
                        ZivoraTrailerCache.put(account, item, info);
                        // The first candidate is used. With no candidates nothing is stored, so a
                        // later warm call fetches again.
                        java.util.ArrayList<String> choices = ArtworkPicker.buildCandidates(item, info);
                        if (choices.isEmpty()) return;
                        String url = choices.get(0);
                        urls.put(cacheKey, url);
                        // Results are applied on the UI thread. The item is checked against the
                        // current selection there, because focus may have moved during the fetch.
                        root.post(() -> {
                            if (!root.isAttachedToWindow()) return;
                            MediaItem current = selected.get();
                            if (current != null && cacheKey.equals(key(current))) {
                                ArtworkCache.load(activity, url, artwork, true, item.name, true);
                                ArtworkCache.load(activity, url, backdrop, true, item.name, true);
                            } else {
                                ImageView holding = new ImageView(activity);
                                ready.put(cacheKey, holding);
                                ArtworkCache.load(activity, url, holding, true, item.name, true);
                            }
                        });
                    } catch (Exception e) {
                        Log.w("ZivoraHome", "Could not load featured backdrop");
                    } finally {
                        // Cleared on every exit path, including the early returns and failures, so
                        // a later warm call can retry.
                        loading.remove(cacheKey);
                    }
                });
            } catch (java.util.concurrent.RejectedExecutionException ignored) {
                loading.remove(cacheKey);
            }
        }
        /**
         * Called when the overlay detaches. shutdownNow interrupts running fetches and drops
         * queued ones, and clearing ready releases the preloaded views.
         */
        void close() { workers.shutdownNow(); ready.clear(); }
    }
}
