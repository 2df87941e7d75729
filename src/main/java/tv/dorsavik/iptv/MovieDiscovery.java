/*
 * Rebuilds a movie or series details screen into a full-screen backdrop with a trailer, a button
 * row and three D-pad-driven shelves (cast, similar titles, trending titles), and fills those
 * shelves from the item's metadata, the user's library and public web catalogs. attach builds the
 * views once and calls load, and metadataChanged calls load again whenever fresher metadata
 * arrives. Each load bumps a generation counter, so results posted back from the static worker
 * pools are dropped once a newer load or a closed screen has replaced them. Network and library
 * work runs on those pools, while every view change goes through the main-thread handler. The
 * Other Source button runs a separate search for the same title in other library categories,
 * checked by titles, years and external ids.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.ArtworkCache;
import app.ui.ArtworkPicker;
import app.ui.LabelledValue;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.ResponseCache;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MovieDiscovery {
    /**
     * Shared by every screen: runs the full find pass and the Other Source search, at most two
     * tasks at a time across the app.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);
    /**
     * Runs only the quick local-library similar pass, so that pass does not wait behind slow
     * network lookups queued on WORKERS.
     */
    private static final ExecutorService LOCAL_WORKERS = Executors.newFixedThreadPool(2);
    /**
     * Runs cast photo lookups and portrait downloads, three at a time.
     */
    private static final ExecutorService CAST_WORKERS = Executors.newFixedThreadPool(3);
    /**
     * Runs the id checks for subtitle-only Other Source candidates; findCatalogSources cancels its
     * jobs here when it finishes.
     */
    private static final ExecutorService SOURCE_CHECKS = Executors.newFixedThreadPool(3);
    /**
     * Maps each live details screen to its discovery instance so the static entry points can reach
     * it; the weak keys do not keep an activity alive.
     */
    private static final WeakHashMap<DetailsActivity, MovieDiscovery> SCREENS = new WeakHashMap<>();
    /**
     * Matches a standalone four-digit year from 1900 to 2099, with the year in group 1; for
     * example "Heat 1995 HD" yields 1995.
     */
    private static final Pattern YEAR = Pattern.compile("\\b(19\\d{2}|20\\d{2})\\b");

    private final DetailsActivity activity;
    /**
     * Main-thread handler; every worker result reaches the views through a post on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private View actions;
    private View divider;
    private ImageView backdropPoster;
    private HomeTrailer trailer;
    private ScrollView scroll;
    private LinearLayout cast;
    private LinearLayout similar;
    private LinearLayout trending;
    /**
     * Incremented by each load and on detach; async callbacks capture the value they started with
     * and do nothing once it differs.
     */
    private int generation;
    /**
     * Generation whose full find result has been shown; stops the faster local pass from
     * overwriting it afterwards.
     */
    private int completedGeneration;
    /**
     * JSON text of the last metadata given to load, used to skip reloading an identical response.
     */
    private String lastMetadata = "";
    /**
     * Set once the scroll view leaves the window; every posted callback checks it before touching
     * views.
     */
    private boolean closed;
    /**
     * Last focused card index per shelf row, so coming back to a shelf restores that card;
     * focusRow clamps it when the row has since shrunk.
     */
    private final HashMap<LinearLayout, Integer> selectedInRow = new HashMap<>();
    /**
     * Portrait image views of the current cast cards, keyed by the normal form of the actor name,
     * so late photo lookups can find their target.
     */
    private final HashMap<String, ImageView> portraits = new HashMap<>();

    /**
     * Output of one background find pass: up to 12 cast names, photo URLs keyed by normal name,
     * the best known IMDb id, and up to 12 similar and trending library items.
     */
    private static final class Result {
        final ArrayList<String> cast = new ArrayList<>();
        final HashMap<String, String> photos = new HashMap<>();
        String imdb = "";
        final ArrayList<MediaItem> similar = new ArrayList<>();
        final ArrayList<MediaItem> trending = new ArrayList<>();
    }

    private MovieDiscovery(DetailsActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the "series" type counts here; "vod" items, which attach also admits, get movie labels
     * and movie catalogs.
     */
    private boolean isSeries() {
        return "series".equals(activity.item.type);
    }

    /**
     * Converts density-independent pixels to physical pixels, rounding; for example 8 at density
     * 2.0 gives 16.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded rectangle background; the radius is given in dp and converted here.
     */
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Does nothing unless the item is vod or series and the activity exposes the primary button,
     * content column and episode row that build moves around. The cached response, which may be
     * null, gives an immediate first load before fresh metadata arrives.
     */
    public static void attach(DetailsActivity activity) {
        if (activity.item == null
                || (!"vod".equals(activity.item.type) && !"series".equals(activity.item.type))
                || activity.primaryButton == null
                || activity.contentColumn == null
                || activity.episodeRow == null) return;
        MovieDiscovery discovery = new MovieDiscovery(activity);
        SCREENS.put(activity, discovery);
        discovery.build();
        // generation is still 0 here, so this first load always runs, even with a null response.
        discovery.load(ResponseCache.peekCached(activity, activity.item));
    }

    /**
     * Ignored for screens never attached or already detached. The trailer gets the metadata first,
     * and load then skips a response whose JSON text equals the previous one.
     */
    public static void metadataChanged(DetailsActivity activity, JSONObject response) {
        MovieDiscovery discovery = SCREENS.get(activity);
        if (discovery == null) return;
        if (discovery.trailer != null) discovery.trailer.supplyMetadata(response);
        discovery.load(response);
    }

    /**
     * Rearranges the activity's existing views rather than inflating a layout: the content column
     * and button row are detached from root and re-added inside a scrolling page, over a backdrop
     * layer and a gradient shade. It must run once, before load, because load and showLine use the
     * views and fields it creates.
     */
    private void build() {
        FrameLayout root = activity.root;
        FrameLayout background = new FrameLayout(activity);
        // Index min(1, count) puts the backdrop at 0 on an empty root, otherwise right above
        // root's first child, so it stays beneath the views added later.
        root.addView(background, Math.min(1, root.getChildCount()), new FrameLayout.LayoutParams(-1, -1));
        backdropPoster = new ImageView(activity);
        // Series artwork is fitted whole; movie artwork is cropped to fill the screen.
        backdropPoster.setScaleType(isSeries() ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        background.addView(backdropPoster, new FrameLayout.LayoutParams(-1, -1));
        ArtworkCache.load(activity, activity.item.image, backdropPoster, true, activity.item.name, false);
        trailer = new HomeTrailer(activity, background, null, true);
        trailer.selectFavorite(activity.item);
        // The trailer stops whenever the window loses focus, as when a dialog or another activity
        // covers it, and resumes when focus returns unless the screen is closed.
        root.getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
            if (!focused) trailer.stop();
            else if (!closed) trailer.ensureFavorite(activity.item);
        });

        LinearLayout column = activity.contentColumn;
        updateBrand(activity.contentColumn);
        View reusableActions = (View) activity.primaryButton.getParent();
        root.removeView(column);
        root.removeView(reusableActions);
        // Strips children of the exact class View from the action row while keeping the primary
        // button and episode row, then sizes the primary button at 150 by 43 dp.
        if (reusableActions instanceof LinearLayout) {
            LinearLayout actions = (LinearLayout) reusableActions;
            for (int index = actions.getChildCount() - 1; index >= 0; index--) {
                View child = actions.getChildAt(index);
                if (child != activity.primaryButton && child != activity.episodeRow && child.getClass() == View.class)
                    actions.removeViewAt(index);
            }
            LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(dp(150), dp(43));
            primaryParams.rightMargin = dp(8);
            activity.primaryButton.setLayoutParams(primaryParams);
        }
        if (activity.actionRow != null && activity.actionRow.getParent() instanceof ViewGroup)
            ((ViewGroup) activity.actionRow.getParent()).removeView(activity.actionRow);
        // Removes root's remaining children of the exact class View; subclasses such as the
        // backdrop FrameLayout and the column stay because the check compares classes exactly.
        for (int index = root.getChildCount() - 1; index >= 0; index--) {
            View child = root.getChildAt(index);
            if (child.getClass() == View.class) root.removeView(child);
        }

        View shade = new View(activity);
        // Gradient shade laid over the backdrop to darken it behind the text column.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xE60B1420, 0xB50B1420, 0x000B1420}));
        // Inserted directly above the backdrop layer, so it shades the backdrop and trailer but
        // stays under the scrolling content.
        root.addView(shade, root.indexOfChild(background) + 1, new FrameLayout.LayoutParams(-1, -1));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFocusable(false);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(58), 0, dp(48), dp(35));
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout hero = new LinearLayout(activity);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.BOTTOM);
        // The hero is at least the screen height less 26 dp; with bottom gravity this pins the
        // column and buttons to the bottom of the first screen.
        hero.setMinimumHeight(activity.getResources().getDisplayMetrics().heightPixels - dp(26));
        page.addView(hero, new LinearLayout.LayoutParams(-1, -2));

        // Column width is 568 dp or the screen width minus 106 dp, whichever is smaller; 106 dp is
        // the page's 58 plus 48 dp side padding.
        int column160Width = Math.min(dp(568), activity.getResources().getDisplayMetrics().widthPixels - dp(106));
        hero.addView(column, new LinearLayout.LayoutParams(column160Width, -2));
        divider = new View(activity);
        divider.setBackgroundColor(0x37C8DDE9);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
        dividerParams.topMargin = dp(16);
        dividerParams.bottomMargin = dp(14);
        hero.addView(divider, dividerParams);

        actions = reusableActions;
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, dp(48));
        actionParams.bottomMargin = dp(8);
        hero.addView(actions, actionParams);

        // The trailer player opens over the backdrop's parent layer and reuses this screen's
        // HomeTrailer.
        TextView trailerButton = action("▶  Trailer", () ->
                ZivoraTrailerPlayer.open(activity, (View) backdropPoster.getParent(), trailer, activity.item));
        // favoriteButton and episodesButton are inner views; their parents are the containers that
        // get moved in the episode row.
        View favoriteButton = activity.favoriteButton == null ? null
                : (View) activity.favoriteButton.getParent();
        View episodesButton = activity.episodesButton == null ? null : (View) activity.episodesButton.getParent();
        // The episodes control is moved to the front of the episode row, and when it ends up there
        // the primary button is relabelled Play. If it sits under some other parent, it stays
        // there and the label is unchanged.
        if (episodesButton != null && episodesButton.getParent() == activity.episodeRow) activity.episodeRow.removeView(episodesButton);
        if (episodesButton != null && episodesButton.getParent() == null) {
            activity.episodeRow.addView(episodesButton, 0);
            activity.primaryButton.setText("▶  Play");
        }
        // The trailer button goes first, or second after the episodes control.
        activity.episodeRow.addView(trailerButton, episodesButton == null ? 0 : 1, actionSize());
        // Other Source goes just before the favorite control, or at the end when there is none or
        // it is not in the episode row.
        int favoriteIndex = favoriteButton == null ? -1 : activity.episodeRow.indexOfChild(favoriteButton);
        activity.episodeRow.addView(action("Other Source", this::otherSources),
                favoriteIndex < 0 ? activity.episodeRow.getChildCount() : favoriteIndex, actionSize());
        activity.wireKeyNavigation();

        // Shelves are created in page order with a placeholder message and start hidden; only
        // showLine makes one visible, one at a time.
        cast = shelf(page, "Cast");
        similar = shelf(page, isSeries() ? "Similar series" : "Similar movies");
        trending = shelf(page, isSeries() ? "Trending series" : "Trending movies");
        empty(cast, "Loading cast…");
        empty(similar, "Finding similar titles…");
        empty(trending, "Finding trending titles…");
        section(cast).setVisibility(View.GONE);
        section(similar).setVisibility(View.GONE);
        section(trending).setVisibility(View.GONE);

        configureButtons();
        // On detach the instance shuts itself down: closed and the generation bump turn every
        // pending post and worker callback into a no-op, the trailer stops, and the map entry goes
        // so the static entry points no longer reach it.
        scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            public void onViewDetachedFromWindow(View view) {
                closed = true;
                generation++;
                trailer.stop();
                SCREENS.remove(activity);
            }
        });
    }

    /**
     * Lets the activity re-apply the button key handling after it changes its buttons; no-op for
     * screens not attached.
     */
    public static void configureButtons(DetailsActivity activity) {
        MovieDiscovery discovery = SCREENS.get(activity);
        if (discovery != null) discovery.configureButtons();
    }

    /**
     * Builds the ordered list of the primary button followed by the episode row children and gives
     * each a key listener: left and right move focus to the neighbour, clamped at both ends, and
     * down opens the cast shelf. For example, left on the primary button (index 0) computes −1,
     * clamps to 0 and keeps focus there. Up and all other keys fall through to default handling.
     */
    private void configureButtons() {
        // The activity's last-focus view is taken out of the episode row first so it is not
        // counted as a navigable button.
        if (activity.lastFocusView != null && activity.lastFocusView.getParent() == activity.episodeRow)
            activity.episodeRow.removeView(activity.lastFocusView);
        ArrayList<View> buttons = new ArrayList<>();
        buttons.add(activity.primaryButton);
        for (int index = 0; index < activity.episodeRow.getChildCount(); index++)
            buttons.add(activity.episodeRow.getChildAt(index));
        for (int index = 0; index < buttons.size(); index++) {
            final int current = index;
            buttons.get(index).setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { showLine(1); return true; }
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
                    return false;
                int next = current + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                next = Math.max(0, Math.min(buttons.size() - 1, next));
                buttons.get(next).requestFocus();
                return true;
            });
        }
    }

    /**
     * Goes from a shelf row to its HorizontalScrollView and then to the vertical group built by
     * shelf; depends on that exact nesting.
     */
    private View section(LinearLayout row) {
        return (View) row.getParent().getParent();
    }

    /**
     * Shows one line of the page: 0 is the action buttons and divider, 1 cast, 2 similar, 3
     * trending, and every other part is hidden. Focus moves in a post so the newly visible views
     * are laid out first; for shelves, posters are sized to the measured width before focusing.
     */
    private void showLine(int line) {
        actions.setVisibility(line == 0 ? View.VISIBLE : View.GONE);
        divider.setVisibility(line == 0 ? View.VISIBLE : View.GONE);
        section(cast).setVisibility(line == 1 ? View.VISIBLE : View.GONE);
        section(similar).setVisibility(line == 2 ? View.VISIBLE : View.GONE);
        section(trending).setVisibility(line == 3 ? View.VISIBLE : View.GONE);
        scroll.post(() -> {
            if (closed) return;
            if (line == 0) {
                scroll.smoothScrollTo(0, 0);
                activity.primaryButton.requestFocus();
            } else {
                LinearLayout row = line == 1 ? cast : line == 2 ? similar : trending;
                sizePosters(row);
                focusRow(row);
            }
        });
    }

    /**
     * Focuses the remembered card, clamped to the last child; for example a remembered index 7 on
     * a row of three cards focuses index 2. An empty row is left alone.
     */
    private void focusRow(LinearLayout row) {
        if (row.getChildCount() == 0) return;
        int index = Math.min(selectedInRow.getOrDefault(row, 0), row.getChildCount() - 1);
        View child = row.getChildAt(index);
        child.requestFocus();
        // Request focus again after the pending layout pass.
        child.post(child::requestFocus);
    }

    /**
     * Vertical movement between lines: down goes cast to similar to trending and is not handled on
     * trending; up goes trending to similar to cast to the buttons. Left and right fall through to
     * the default focus search within the row.
     */
    private void rowKeys(View view, LinearLayout row) {
        view.setOnKeyListener((current, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && row != trending) {
                showLine(row == cast ? 2 : 3);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                showLine(row == similar ? 1 : row == cast ? 0 : 2);
                return true;
            }
            return false;
        });
    }

    /**
     * Walks the whole view tree depth first and swaps one exact label text for another; all other
     * texts are left as they are.
     */
    private void updateBrand(View child) {
        if (child instanceof TextView) {
            TextView textView = (TextView) child;
            if ("IPTV PLAYER DORSAVIK".contentEquals(textView.getText()))
                textView.setText("Nexa TV");
        }
        if (child instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) child;
            for (int index = 0; index < group.getChildCount(); index++)
                updateBrand(group.getChildAt(index));
        }
    }

    /**
     * 38 dp tall, wrap-content wide with an 8 dp right gap: the size used for buttons added to the
     * episode row.
     */
    private LinearLayout.LayoutParams actionSize() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(38));
        params.rightMargin = dp(8);
        return params;
    }

    /**
     * Rounded text button whose colours invert while focused; a click runs the supplied action on
     * the main thread.
     */
    private TextView action(String label, Runnable action) {
        TextView view = text(label, 14, 0xFFF4F7FA);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(13), 0, dp(13), 0);
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackground(shape(0xFF294052, 18));
        view.setOnFocusChangeListener((current, focused) -> {
            view.setBackground(shape(focused ? 0xFFD9DCE1 : 0xFF294052, 18));
            view.setTextColor(focused ? 0xFF102033 : 0xFFF4F7FA);
        });
        view.setOnClickListener(current -> action.run());
        return view;
    }

    /**
     * Searches the library for other entries of the same title behind a cancellable progress
     * dialog, then shows a picker. The WORKERS task collects title variants (families) from the
     * name and details, fills in IMDb and TMDB ids, adds translated titles from Wikidata, queries
     * the library and finally maps category ids to names for the labels. Item and details are read
     * once up front, so the task works on the values from click time.
     */
    private void otherSources() {
        final MediaItem item = activity.item;
        final JSONObject detailsSnapshot = activity.detailsJson;
        // Set by Cancel or by cancelling the dialog; checked between network steps and inside the
        // library search so the work stops early, and it makes the final post do nothing.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        AlertDialog progress = new CinemaDialog(activity).setTitle("Other Source")
                .setMessage("Finding matching versions in your library…")
                .setNegativeButton("Cancel", (dialog, which) -> cancelled.set(true)).show();
        progress.setOnCancelListener(dialog -> cancelled.set(true));
        WORKERS.execute(() -> {
            ArrayList<MediaItem> sources = new ArrayList<>();
            HashMap<String, String> categoryNames = new HashMap<>();
            try {
                JSONObject details = detailsSnapshot;
                // Without activity details it uses the cached response's "info" object when
                // present, else the cached object itself, and last asks the provider with
                // get_series_info or get_vod_info; demo accounts skip that request.
                if (details == null) {
                    details = ResponseCache.peekCached(activity, item);
                    if (details != null && details.optJSONObject("info") != null)
                        details = details.optJSONObject("info");
                }
                Account account = Account.current(activity);
                if (details == null && account != null && !account.demo && !cancelled.get()) {
                    try {
                        JSONObject response = account.request("series".equals(item.type) ? "get_series_info" : "get_vod_info",
                                "series".equals(item.type) ? "series_id" : "vod_id", item.itemId);
                        if (response != null) details = response.optJSONObject("info");
                    } catch (Exception ignored) {}
                }
                LinkedHashMap<String, String> families = new LinkedHashMap<>();
                addSourceTitle(families, item.name);
                String year = SourceMatching.year(item.name);
                // When the cleaned title is itself just the year found in the name, that year is
                // dropped so it is not used as a release filter.
                if (year.equals(SourceMatching.title(item.name))) year = "";
                if (details != null) {
                    for (String key : new String[] {"name", "title", "original_title",
                            "original_name", "o_name"}) addSourceTitle(families, details.optString(key, ""));
                    // Only when the name gave no year does the first release field that contains a
                    // year supply it.
                    if (year.isEmpty()) for (String key : new String[] {"release_date", "releasedate",
                            "releaseDate", "year"}) {
                        year = SourceMatching.year(details.optString(key, ""));
                        if (!year.isEmpty()) break;
                    }
                }
                String imdb = details == null ? "" : details.optString("imdb_id", details.optString("imdb", ""));
                // Keeps only the first tt id with 5 to 12 digits found in the field, or empty; the
                // TMDB id below must be all digits or it is cleared.
                Matcher imdbMatch = Pattern.compile("tt[0-9]{5,12}").matcher(imdb);
                imdb = imdbMatch.find() ? imdbMatch.group() : "";
                String tmdb = details == null ? "" : details.optString("tmdb_id", details.optString("tmdb", ""));
                tmdb = tmdb.matches("[0-9]+") ? tmdb : "";
                // Remote lookups run only for real, non-demo accounts. With no ids, a catalog
                // search tries to find a single IMDb id; any id then pulls alternative titles from
                // Wikidata; and an IMDb id without a TMDB id is resolved through the catalog's
                // meta record. Each step swallows its own failure, so later steps still run.
                if (account != null && !account.demo && !cancelled.get()) {
                    if (imdb.isEmpty() && tmdb.isEmpty()) {
                        try { imdb = findSourceImdb(item, year); }
                        catch (Exception ignored) {}
                    }
                    if (!cancelled.get() && (!imdb.isEmpty() || !tmdb.isEmpty())) {
                        try { addPublicSourceTitles(families, item.type, imdb, tmdb); }
                        catch (Exception ignored) {}
                    }
                    if (!cancelled.get() && tmdb.isEmpty() && !imdb.isEmpty()) {
                        try {
                            JSONObject meta = get("https://v3-cinemeta.strem.io/meta/"
                                    + ("series".equals(item.type) ? "series" : "movie") + "/" + imdb
                                    + ".json").optJSONObject("meta");
                            String movieDb = meta == null ? "" : meta.optString("moviedb_id", "");
                            if (movieDb.matches("[0-9]+")) tmdb = movieDb;
                        } catch (Exception ignored) {}
                    }
                }
                if (!cancelled.get()) findCatalogSources(item, year, families, sources,
                        cancelled, account, imdb, tmdb);
                // Category names are loaded only when there is something to label.
                if (!sources.isEmpty() && !cancelled.get()) {
                    for (LabelledValue category : CategoryVisibility.categoryNames(activity, item.type,
                            LibraryUtils.getFolders(activity, item.type, false))) categoryNames.put(category.id, category.name);
                }
            } catch (Exception ignored) {}
            // Back on the main thread the result is ignored if the user cancelled or the screen or
            // activity is gone; otherwise a not-found message or a picker labelled "category ·
            // name" is shown, using "Source" when the category is unknown.
            ui.post(() -> {
                if (cancelled.get() || closed || activity.isFinishing() || activity.isDestroyed()) return;
                progress.dismiss();
                if (sources.isEmpty()) {
                    new CinemaDialog(activity).setTitle("Other Source")
                            .setMessage("No matching versions were found in visible categories. Your provider may use a different title.")
                            .setPositiveButton("Close", null).show();
                    return;
                }
                String[] labels = new String[sources.size()];
                for (int index = 0; index < labels.length; index++) {
                    MediaItem source = sources.get(index);
                    String category = categoryNames.get(source.category);
                    labels[index] = (category == null || category.isEmpty() ? "Source" : category)
                            + " · " + source.name;
                }
                // Choosing a row opens that library item through the activity.
                AlertDialog picker = new CinemaDialog(activity).setTitle("Other Source")
                        .setItems(labels, (dialog, which) -> activity.openItem(sources.get(which)))
                        .setNegativeButton("Cancel", null).show();
                picker.getListView().setDivider(new ColorDrawable(0xFF536275));
                picker.getListView().setDividerHeight(Math.max(1, dp(1)));
            });
        });
    }

    /**
     * Adds a cleaned title under its SourceMatching key, keeping the first title seen for each
     * key. Keys shorter than 3 characters are ignored and the map stops growing at 80 entries;
     * insertion order later decides search order.
     */
    private static void addSourceTitle(LinkedHashMap<String, String> families, String raw) {
        String title = SourceMatching.title(raw);
        String key = SourceMatching.key(title);
        if (key.length() < 3 || families.size() >= 80 || families.containsKey(key)) return;
        families.put(key, title);
    }

    /**
     * Searches the remote catalog for the title and returns an id only when exactly one distinct
     * id fits: same key as the title, no conflicting year (a missing year on either side passes)
     * and a valid tt id. Two different fitting ids return empty, for example two same-named titles
     * that both lack a year.
     */
    private static String findSourceImdb(MediaItem item, String year) throws Exception {
        String title = SourceMatching.title(item.name);
        if (title.length() < 3) return "";
        JSONArray titles = catalogFor("series".equals(item.type) ? "series" : "movie",
                "search=" + encode(title));
        String found = "";
        for (int index = 0; index < titles.length(); index++) {
            JSONObject candidate = titles.optJSONObject(index);
            if (candidate == null || !SourceMatching.key(title)
                    .equals(SourceMatching.key(candidate.optString("name", "")))) continue;
            String candidateYear = SourceMatching.year(candidate.optString("releaseInfo", ""));
            if (!year.isEmpty() && !candidateYear.isEmpty() && !year.equals(candidateYear)) continue;
            String id = candidate.optString("id", "");
            if (!id.matches("tt[0-9]{5,12}")) continue;
            if (!found.isEmpty() && !found.equals(id)) return "";
            found = id;
        }
        return found;
    }

    /**
     * Searches Wikidata for an entity with a haswbstatement match on the IMDb id, then on the TMDB
     * id with the property chosen by kind; the first search whose top hit is a Q id wins. Its
     * labels and aliases are then added as title families: the fixed language list first, then any
     * other label languages until the map holds 80 entries.
     */
    private static void addPublicSourceTitles(LinkedHashMap<String, String> families, String kind,
            String imdb, String tmdb) throws Exception {
        String id = "";
        // A missing id yields an empty entry that the loop skips.
        for (String olderProperty : new String[] {imdb.isEmpty() ? "" : "P345=" + imdb,
                tmdb.isEmpty() ? "" : ("series".equals(kind) ? "P4983=" : "P4947=") + tmdb}) {
            if (olderProperty.isEmpty()) continue;
            JSONObject search = get("https://www.wikidata.org/w/api.php?action=query&list=search"
                    + "&format=json&srsearch=" + encode("haswbstatement:" + olderProperty))
                    .optJSONObject("query");
            JSONArray matches = search == null ? null : search.optJSONArray("search");
            JSONObject first = matches == null ? null : matches.optJSONObject(0);
            id = first == null ? "" : first.optString("title", "");
            if (id.matches("Q[0-9]+")) break;
        }
        if (!id.matches("Q[0-9]+")) return;
        JSONObject response = get("https://www.wikidata.org/w/api.php?action=wbgetentities"
                + "&props=labels%7Caliases&format=json&ids=" + id);
        JSONObject object = response.optJSONObject("entities");
        JSONObject entity = object == null ? null : object.optJSONObject(id);
        if (entity == null) return;
        JSONObject labels = entity.optJSONObject("labels");
        JSONObject aliases = entity.optJSONObject("aliases");
        for (String language : new String[] {"en", "de", "fr", "es", "it", "pt", "ar", "nl", "tr", "ru", "hi"})
            addSourceLanguage(families, labels, aliases, language);
        if (labels != null) {
            Iterator<String> languages = labels.keys();
            while (languages.hasNext() && families.size() < 80)
                addSourceLanguage(families, labels, aliases, languages.next());
        }
    }

    /**
     * Adds the language's label and every alias of that language; a missing labels object, aliases
     * object or language entry is skipped.
     */
    private static void addSourceLanguage(LinkedHashMap<String, String> families, JSONObject labels,
            JSONObject aliases, String language) {
        JSONObject label = labels == null ? null : labels.optJSONObject(language);
        if (label != null) addSourceTitle(families, label.optString("value", ""));
        JSONArray alternatives = aliases == null ? null : aliases.optJSONArray(language);
        if (alternatives == null) return;
        for (int index = 0; index < alternatives.length(); index++) {
            JSONObject alias = alternatives.optJSONObject(index);
            if (alias != null) addSourceTitle(families, alias.optString("value", ""));
        }
    }

    /**
     * Searches the library for each family in three spellings: as stored, as
     * SourceMatching.searchTerm, and that term with accents stripped; lowercase duplicates run
     * once. Each term pages through results 250 at a time, stopping on a short page, a query
     * failure, cancellation or 500 collected sources. Items that match no family but could be a
     * subtitled version are set aside for id checks.
     */
    private void findCatalogSources(MediaItem item, String year, LinkedHashMap<String, String> families,
            ArrayList<MediaItem> sources, AtomicBoolean cancelled, Account account, String imdb,
            String tmdb) {
        HashSet<String> seenTerms = new HashSet<>();
        HashSet<String> seenIds = new HashSet<>();
        // The current item is marked as seen so it never appears as its own alternative.
        seenIds.add(item.itemId);
        LinkedHashMap<String, MediaItem> subtitleCandidates = new LinkedHashMap<>();
        for (String family : families.values()) {
            for (String term : new String[] {family, SourceMatching.searchTerm(family),
                    Normalizer.normalize(SourceMatching.searchTerm(family), Normalizer.Form.NFD)
                            .replaceAll("\\p{M}", "")}) {
                String key = term.toLowerCase(Locale.ROOT);
                if (term.length() < 3 || !seenTerms.add(key)) continue;
                // Offsets 0, 250, … 4750: at most 20 pages per term.
                for (int offset = 0; offset < 5000 && !cancelled.get() && sources.size() < 500;
                        offset += 250) {
                    ArrayList<MediaItem> page;
                    try { page = LibraryUtils.queryItems(activity, item.type, "", term, 250, offset); }
                    catch (Exception failure) { break; }
                    for (MediaItem candidate : page) {
                        if (seenIds.contains(candidate.itemId)) continue;
                        if (!SourceMatching.matches(candidate.name, families.keySet(), year)) {
                            // The subtitle pool holds at most 30 items, and only the first 12 are
                            // checked later.
                            if (subtitleCandidates.size() < 30
                                    && SourceMatching.possibleSubtitle(candidate.name, families.values(), year))
                                subtitleCandidates.put(candidate.itemId, candidate);
                            continue;
                        }
                        seenIds.add(candidate.itemId);
                        // A candidate that later matches outright no longer needs an id check.
                        subtitleCandidates.remove(candidate.itemId);
                        sources.add(candidate);
                        if (sources.size() >= 500) break;
                    }
                    // A page shorter than 250 means the library has no more results for this term.
                    if (page.size() < 250) break;
                }
                if (cancelled.get() || sources.size() >= 500) return;
            }
        }
        // Subtitle-only candidates are accepted when the provider's IMDb/TMDB ids match.
        if (account == null || account.demo || (imdb.isEmpty() && tmdb.isEmpty())) return;
        // Up to 12 candidates are checked in parallel on SOURCE_CHECKS, each using cached details
        // or a provider request. Results are taken in completion order within one shared 10-second
        // budget; running out of time, a failed poll or cancellation stops collection, and the
        // finally block cancels every job.
        CompletionService<MediaItem> verified = new ExecutorCompletionService<>(SOURCE_CHECKS);
        ArrayList<Future<MediaItem>> jobs = new ArrayList<>();
        for (MediaItem candidate : subtitleCandidates.values()) {
            if (jobs.size() >= 12) break;
            if (cancelled.get()) break;
            jobs.add(verified.submit(() -> {
                if (cancelled.get()) return null;
                try {
                    JSONObject candidateDetails = ResponseCache.peekCached(activity, candidate);
                    JSONObject info = candidateDetails == null ? null
                            : candidateDetails.optJSONObject("info");
                    if (info == null) {
                        JSONObject response = account.request("series".equals(candidate.type)
                                ? "get_series_info" : "get_vod_info", "series".equals(candidate.type)
                                ? "series_id" : "vod_id", candidate.itemId);
                        if (response != null) info = response.optJSONObject("info");
                    }
                    return sameSourceIdentity(info, imdb, tmdb) ? candidate : null;
                } catch (Exception ignored) { return null; }
            }));
        }
        long timeout = SystemClock.elapsedRealtime() + 10_000L;
        try {
            for (int index = 0; index < jobs.size() && !cancelled.get() && sources.size() < 500; index++) {
                long remaining = timeout - SystemClock.elapsedRealtime();
                if (remaining <= 0) break;
                Future<MediaItem> future = verified.poll(remaining,
                        TimeUnit.MILLISECONDS);
                if (future == null) break;
                MediaItem source = future.get();
                // seenIds keeps an item already in sources from being added twice.
                if (source != null && seenIds.add(source.itemId)) sources.add(source);
            }
        } catch (Exception ignored) {
        } finally {
            for (Future<MediaItem> job : jobs) job.cancel(true);
        }
    }

    /**
     * IMDb ids decide when both sides have one; only otherwise are TMDB ids compared. For example,
     * equal TMDB ids with different IMDb ids give false, while an empty candidate IMDb id with
     * equal TMDB ids gives true.
     */
    private static boolean sameSourceIdentity(JSONObject info, String imdb, String tmdb) {
        if (info == null) return false;
        String candidateImdb = info.optString("imdb_id", info.optString("imdb", ""));
        Matcher match = Pattern.compile("tt[0-9]{5,12}").matcher(candidateImdb);
        candidateImdb = match.find() ? match.group() : "";
        String candidateTmdb = info.optString("tmdb_id", info.optString("tmdb", ""));
        candidateTmdb = candidateTmdb.matches("[0-9]+") ? candidateTmdb : "";
        return !imdb.isEmpty() && !candidateImdb.isEmpty() ? imdb.equals(candidateImdb)
                : !tmdb.isEmpty() && !candidateTmdb.isEmpty() && tmdb.equals(candidateTmdb);
    }

    /**
     * Builds a titled shelf: a vertical group with a heading and a horizontal scroller holding the
     * returned row. Every layout change of the row re-sizes its posters, so cards follow the
     * viewport width.
     */
    private LinearLayout shelf(LinearLayout parent, String title) {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        parent.addView(group, new LinearLayout.LayoutParams(-1, -2));

        TextView heading = text(title, 19, 0xFFF4F7FA);
        heading.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
        headingParams.topMargin = dp(18);
        headingParams.bottomMargin = dp(8);
        group.addView(heading, headingParams);

        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setFillViewport(false);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        scroller.addView(row, new FrameLayout.LayoutParams(-2, -2));
        group.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
        row.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                sizePosters(row));
        return row;
    }

    /**
     * Replaces a row's content with one focusable message so D-pad focus can still enter the shelf
     * and its up and down keys still work; focus returns to it if the row had focus.
     */
    private void empty(LinearLayout row, String message) {
        boolean hadFocus = row.hasFocus();
        row.removeAllViews();
        TextView view = text(message, 14, 0xFFBDCBD8);
        view.setPadding(0, dp(8), 0, dp(8));
        view.setFocusable(true);
        rowKeys(view, row);
        row.addView(view);
        if (hadFocus) row.post(() -> focusRow(row));
    }

    /**
     * Restarts discovery for a metadata response. The backdrop switches to the first artwork
     * candidate, cast found in the response is shown at once, and two background passes start: a
     * quick local similar pass and the full find pass, whose result replaces all three shelves.
     * Both compare the generation taken here before touching views.
     */
    private void load(JSONObject response) {
        String signature = response == null ? "" : response.toString();
        // generation is 0 only before the first load, so the first call runs even with no
        // metadata.
        if (signature.equals(lastMetadata) && generation != 0) return;
        lastMetadata = signature;
        final int current = ++generation;
        // Details are read from "info" when present, else from the response itself.
        JSONObject info = response == null ? null : response.optJSONObject("info");
        if (info == null) info = response;
        if (response != null) {
            ArrayList<String> backdropCandidates = ArtworkPicker.buildCandidates(activity.item, response);
            if (!backdropCandidates.isEmpty()) ArtworkCache.load(activity, backdropCandidates.get(0),
                    backdropPoster, true, activity.item.name, false);
        }
        ArrayList<String> immediateCast = new ArrayList<>();
        HashMap<String, String> immediatePhotos = new HashMap<>();
        collectCast(info, immediateCast, immediatePhotos);
        // Cast is looked for in info, then in the response's "credits" object, then in the
        // response itself; the first that yields a name wins.
        if (immediateCast.isEmpty() && response != null)
            collectCast(response.optJSONObject("credits"), immediateCast, immediatePhotos);
        if (immediateCast.isEmpty()) collectCast(response, immediateCast, immediatePhotos);
        // The id may be empty or malformed here; castPhotos accepts only a valid tt id.
        String imdb = info == null ? "" : info.optString("imdb_id", info.optString("imdb", ""));
        if (!immediateCast.isEmpty()) {
            showCast(immediateCast, immediatePhotos);
            loadCastPhotos(imdb, immediateCast, immediatePhotos, current);
        }
        final JSONObject metadata = info;
        LOCAL_WORKERS.execute(() -> {
            ArrayList<MediaItem> localSimilar = new ArrayList<>();
            HashSet<String> localUsed = localUsed();
            String localTitle = clean(activity.item.name);
            // A colon after the third character cuts the family to the part before it, so "Alpha:
            // Rising" searches "Alpha"; a colon at index 2 or earlier is ignored.
            int localColon = localTitle.indexOf(':');
            addLocalFamily(localColon > 2 ? localTitle.substring(0, localColon).trim()
                    : localTitle, localSimilar, localUsed);
            addLocalGenre(metadata, localSimilar, localUsed);
            // Shown only while the full find result for this generation has not arrived, so it
            // never overwrites the fuller list.
            if (!localSimilar.isEmpty()) ui.post(() -> {
                if (!closed && current == generation && completedGeneration != current)
                    showMovies(similar, localSimilar, "No similar titles found in your library");
            });
        });
        WORKERS.execute(() -> {
            Result result = find(response, current);
            ui.post(() -> {
                // The activity state is also checked because find can take many network round
                // trips.
                if (closed || current != generation || activity.isFinishing() || activity.isDestroyed()) return;
                completedGeneration = current;
                showCast(result.cast, result.photos);
                showMovies(similar, result.similar, "No similar titles found in your library");
                showMovies(trending, result.trending, "No recent popular titles found in your library");
                loadCastPhotos(result.imdb, result.cast, result.photos, current);
            });
        });
    }

    /**
     * Fetches Wikidata portrait URLs for the cast on CAST_WORKERS and loads them into the matching
     * cards. Names that already had a photo URL from the metadata keep it, and names with no
     * current card are skipped. A failed lookup leaves the placeholders in place.
     */
    private void loadCastPhotos(String imdb, ArrayList<String> immediateCast,
            HashMap<String, String> imdbFallback, int current) {
        if (imdb.isEmpty() || immediateCast.isEmpty()) return;
        CAST_WORKERS.execute(() -> {
            final HashMap<String, String> wikimedia;
            try { wikimedia = castPhotos(imdb, immediateCast); }
            catch (Exception ignored) { return; }
            ui.post(() -> {
                if (closed || current != generation) return;
                for (String name : immediateCast) {
                    String photo = wikimedia.get(normal(name));
                    ImageView target = portraits.get(normal(name));
                    if (photo == null || target == null || imdbFallback.containsKey(normal(name))) continue;
                    loadPortrait(target, photo);
                }
            });
        });
    }

    /**
     * Rebuilds the cast row with one card per name: a round avatar showing the initial letter,
     * covered by the photo once loaded, and the name below in at most two lines. portraits is
     * reset so later photo lookups only reach the current cards.
     */
    private void showCast(ArrayList<String> names, HashMap<String, String> photos) {
        portraits.clear();
        if (names.isEmpty()) { empty(cast, "Cast information is unavailable"); return; }
        boolean hadFocus = cast.hasFocus();
        cast.removeAllViews();
        for (int index = 0; index < names.size(); index++) {
            String name = names.get(index);
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            card.setPadding(dp(4), dp(4), dp(4), dp(4));
            card.setFocusable(true);
            card.setContentDescription(name);
            rowKeys(card, cast);

            FrameLayout avatar = new FrameLayout(activity);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFF30495F);
            avatar.setBackground(circle);
            avatar.setClipToOutline(true);
            // addCast drops blank names, so the first character always exists.
            TextView initial = text(name.substring(0, 1).toUpperCase(Locale.ROOT), 26, 0xFFDCEAF3);
            initial.setGravity(Gravity.CENTER);
            avatar.addView(initial, new FrameLayout.LayoutParams(-1, -1));
            ImageView picture = new ImageView(activity);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Added after the initial, so a loaded photo covers the letter.
            avatar.addView(picture, new FrameLayout.LayoutParams(-1, -1));
            portraits.put(normal(name), picture);
            String imageUrl = photos.get(normal(name));
            if (imageUrl != null) loadPortrait(picture, imageUrl);
            card.addView(avatar, new LinearLayout.LayoutParams(dp(80), dp(80)));

            TextView nameView = text(name, 12, 0xFFF4F7FA);
            nameView.setGravity(Gravity.CENTER);
            nameView.setMaxLines(2);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, dp(36));
            nameParams.topMargin = dp(5);
            card.addView(nameView, nameParams);
            final int rememberedIndex = index;
            card.setOnFocusChangeListener((view, focused) -> {
                if (focused) selectedInRow.put(cast, rememberedIndex);
                card.setBackground(shape(focused ? 0xFFD9E2ED : 0, 8));
                nameView.setTextColor(focused ? 0xFF122334 : 0xFFF4F7FA);
            });
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(dp(112), dp(130));
            cardParams.rightMargin = dp(8);
            cast.addView(card, cardParams);
        }
        if (hadFocus) cast.post(() -> focusRow(cast));
    }

    /**
     * Downloads a portrait on CAST_WORKERS. The URL is stored as the view's tag first, so only the
     * latest request for a view can set its image. Statuses other than 200, bodies over 2 MB and
     * data that does not decode as an image are dropped quietly.
     */
    private void loadPortrait(ImageView image, String url) {
        image.setTag(url);
        CAST_WORKERS.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(6_000);
                connection.setReadTimeout(8_000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "NexaTV/1.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > 2 * 1024 * 1024) return;
                        output.write(buffer, 0, read);
                    }
                }
                byte[] bytes = output.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Picks the smallest power-of-two sample size that brings both sides to 512 px or
                // less; for example 2000 by 1500 gives 4, decoding at 500 by 375.
                while (bounds.outWidth / options.inSampleSize > 512
                        || bounds.outHeight / options.inSampleSize > 512)
                    options.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap != null) ui.post(() -> {
                    if (!closed && url.equals(image.getTag()) && image.isAttachedToWindow())
                        image.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Rebuilds a shelf with one poster card per item, or shows the message when the list is empty.
     * Card widths are set later by sizePosters.
     */
    private void showMovies(LinearLayout row, ArrayList<MediaItem> movies, String missing) {
        if (movies.isEmpty()) { empty(row, missing); return; }
        boolean hadFocus = row.hasFocus();
        row.removeAllViews();
        for (int index = 0; index < movies.size(); index++) {
            MediaItem item = movies.get(index);
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(3), dp(3), dp(3), dp(3));
            card.setFocusable(true);
            card.setClickable(true);
            rowKeys(card, row);
            card.setContentDescription(item.name);
            card.setBackground(shape(0xD91B2C40, 7));

            ImageView poster = new ImageView(activity);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackground(shape(0xFF22364A, 6));
            card.addView(poster, new LinearLayout.LayoutParams(-1, dp(114)));
            ArtworkCache.load(activity, item.image, poster, false, item.name, false);

            TextView title = text(item.name, 12, 0xFFF4F7FA);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(dp(4), dp(4), dp(4), 0);
            card.addView(title);
            final int rememberedIndex = index;
            card.setOnFocusChangeListener((view, focused) -> {
                if (focused) selectedInRow.put(row, rememberedIndex);
                card.setBackground(shape(focused ? 0xFFD9E2ED : 0xD91B2C40, 7));
                title.setTextColor(focused ? 0xFF122334 : 0xFFF4F7FA);
                // Scrolls in pages of four cards: focusing index 6 gives page 4 and scrolls to
                // four strides, a stride being the card width plus its 9 dp gap.
                if (focused && row.getParent() instanceof HorizontalScrollView) {
                    HorizontalScrollView scroller = (HorizontalScrollView) row.getParent();
                    int stride = card.getWidth() + dp(9);
                    int page = rememberedIndex / 4 * 4;
                    scroller.smoothScrollTo(page * stride, 0);
                }
            });
            card.setOnClickListener(current -> activity.openItem(item));
            // Starting size of 220 by 151 dp; sizePosters replaces the width once the viewport is
            // measured.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(220), dp(151));
            // The last card has no right margin, so four cards and three gaps fill the viewport
            // exactly.
            params.rightMargin = index == movies.size() - 1 ? 0 : dp(9);
            row.addView(card, params);
        }
        // Resize the posters before restoring focus.
        row.post(() -> {
            sizePosters(row);
            if (hadFocus) focusRow(row);
        });
    }

    /**
     * Sets every card to a quarter of the viewport after three 9 dp gaps, but at least 80 dp; at
     * density 2 a 1000 px viewport gives (1000 − 3 × 18) / 4 = 236 px. The cast row and rows
     * holding only the message are skipped, and widths already correct are not set again, which
     * avoids another layout pass.
     */
    private void sizePosters(LinearLayout row) {
        if (row == cast || row.getChildCount() == 0 || !(row.getChildAt(0) instanceof LinearLayout)
                || !(row.getParent() instanceof HorizontalScrollView)) return;
        int viewport = ((HorizontalScrollView) row.getParent()).getWidth();
        if (viewport <= 0) return;
        int gaps = 3;
        int width = Math.max(dp(80), (viewport - gaps * dp(9)) / 4);
        for (int index = 0; index < row.getChildCount(); index++) {
            View child = row.getChildAt(index);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            if (params.width == width) continue;
            params.width = width;
            child.setLayoutParams(params);
        }
    }

    /**
     * Runs on WORKERS and builds the full shelf result. Local similar titles come first and are
     * posted early; without a real account the result stops there. Otherwise the title is
     * identified in the remote catalog, its franchise name is looked up, and catalog searches by
     * franchise, genre and the top list are matched against the library. One shared used set keeps
     * any item or title from appearing twice across similar and trending.
     */
    private Result find(JSONObject response, int current) {
        Result result = new Result();
        JSONObject info = response == null ? null : response.optJSONObject("info");
        if (info == null) info = response;
        collectCast(info, result.cast, result.photos);
        if (result.cast.isEmpty() && response != null) collectCast(response.optJSONObject("credits"), result.cast, result.photos);
        if (result.cast.isEmpty()) collectCast(response, result.cast, result.photos);
        result.imdb = info == null ? "" : info.optString("imdb_id", info.optString("imdb", ""));
        String localTitle = clean(activity.item.name);
        int localColon = localTitle.indexOf(':');
        String franchiseFallback = localColon > 2 ? localTitle.substring(0, localColon).trim() : localTitle;
        HashSet<String> used = localUsed();
        // The item's own cleaned title is reserved so remote matches never lead back to it.
        used.add("title:" + normal(localTitle));
        addLocalFamily(franchiseFallback, result.similar, used);
        addLocalGenre(info, result.similar, used);
        if (!result.similar.isEmpty()) {
            // A copy is posted because result.similar keeps growing on this thread.
            ArrayList<MediaItem> immediate = new ArrayList<>(result.similar);
            ui.post(() -> {
                if (!closed && current == generation)
                    showMovies(similar, immediate, "No similar titles found in your library");
            });
        }
        Account account = Account.current(activity);
        // Demo or missing accounts get local suggestions only, with no remote lookups.
        if (account == null || account.demo) return result;
        JSONObject identity = null;
        try { identity = identify(info); } catch (Exception ignored) {}
        try {
            if (identity != null && result.cast.isEmpty()) collectCast(identity, result.cast, result.photos);
            String identifiedImdb = identity == null ? "" : identity.optString("id", "");
            if (!identifiedImdb.isEmpty()) result.imdb = identifiedImdb;
            String series = "";
            try { series = identifiedImdb.isEmpty() ? "" : franchise(identifiedImdb); }
            catch (Exception ignored) {}
            // The identified name, when there is one, is the base for the franchise fallback: the
            // part before a colon after index 2, else the whole name.
            String localFamilyTitle = identity == null ? clean(activity.item.name)
                    : clean(identity.optString("name", activity.item.name));
            String fallback = localFamilyTitle;
            int colon = fallback.indexOf(':');
            if (series.isEmpty() && colon > 2) series = fallback.substring(0, colon).trim();
            if (series.isEmpty()) series = fallback;
            used.add("title:" + normal(localFamilyTitle));
            addLocalFamily(series, result.similar, used);
            // Catalog hits for the franchise name are matched against the library; a failed search
            // does not stop the genre and trending steps.
            try { addMatching(catalogFor(isSeries() ? "series" : "movie",
                    "search=" + encode(series)), result.similar, used, false); }
            catch (Exception ignored) {}
            // Trending uses the unfiltered top catalog when a genre is known, else the same catalog.
            JSONArray genres = identity == null ? null : identity.optJSONArray("genres");
            String genre = genres == null ? "" : genres.optString(0, "");
            JSONArray genreCatalog = catalogFor(isSeries() ? "series" : "movie",
                    genre.isEmpty() ? "" : "genre=" + encode(genre));
            // Genre matches are used only when nothing similar has been found yet.
            if (result.similar.isEmpty()) addMatching(genreCatalog, result.similar, used, false);
            JSONArray recentCatalog = genre.isEmpty()
                    ? genreCatalog : catalogFor(isSeries() ? "series" : "movie", "");
            addMatching(recentCatalog, result.trending, used, true);
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Adds library items of the same family: queries up to 250 items by title and keeps those
     * whose cleaned normal name equals the family or that SourceMatching treats as a possible
     * subtitle of it. Families shorter than 4 normal characters are skipped, and the target stops
     * at 12.
     */
    private void addLocalFamily(String familyTitle, ArrayList<MediaItem> target, HashSet<String> used) {
        String family = normal(familyTitle);
        if (family.length() < 4) return;
        try {
            for (MediaItem item : (ArrayList<MediaItem>) LibraryUtils.queryItems(activity, activity.item.type, "",
                    familyTitle, 250, 0)) {
                String itemFamily = normal(clean(item.name));
                if ((itemFamily.equals(family) || SourceMatching.possibleSubtitle(item.name,
                        Collections.singletonList(familyTitle), "")) && reserveLocal(used, item))
                    target.add(item);
                if (target.size() >= 12) return;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Starts a dedupe set with the current item's id and, when its name has a year, its
     * family-and-year key, so neither the item nor another copy of the same release is suggested.
     */
    private HashSet<String> localUsed() {
        HashSet<String> used = new HashSet<>();
        used.add("id:" + activity.item.itemId);
        String year = SourceMatching.year(activity.item.name);
        if (!year.isEmpty()) used.add("family:" + normal(clean(activity.item.name)) + ":" + year);
        return used;
    }

    /**
     * Claims an item for a shelf unless its id, or for dated names its family-and-year pair, is
     * taken. For example, two library copies whose names both normalise to "dune" with year 2021
     * yield one suggestion; undated copies are deduplicated by id only.
     */
    private static boolean reserveLocal(HashSet<String> used, MediaItem item) {
        String id = "id:" + item.itemId;
        String version = "family:" + normal(clean(item.name)) + ":" + SourceMatching.year(item.name);
        if (used.contains(id) || (!SourceMatching.year(item.name).isEmpty() && used.contains(version)))
            return false;
        used.add(id);
        if (!SourceMatching.year(item.name).isEmpty()) used.add(version);
        return true;
    }

    /**
     * Fills similar titles from genre-named categories. The genre text comes from the metadata's
     * genre or genres field, or, when empty, from the current item's category name. Each known
     * genre word found there as a whole word selects the categories whose names contain it, and up
     * to 30 items are taken from each until the target holds 12.
     */
    private void addLocalGenre(JSONObject info, ArrayList<MediaItem> target, HashSet<String> used) {
        if (target.size() >= 12) return;
        String genres = info == null ? "" : info.optString("genre", info.optString("genres", ""));
        java.util.Set<String> known = new java.util.LinkedHashSet<>(Arrays.asList("action",
                "adventure", "animation", "comedy", "crime", "documentary", "drama",
                "family", "fantasy", "history", "horror", "mystery", "romance",
                "thriller", "war", "western"));
        try {
            ArrayList<LabelledValue> folders = LibraryUtils.getFolders(activity, activity.item.type, false);
            String combined = genres.toLowerCase(Locale.ROOT);
            if (combined.isEmpty())
                // A LabelledValue holds the category id and its name.
                for (LabelledValue folder : folders) if (folder.id.equals(activity.item.category))
                    combined = folder.name.toLowerCase(Locale.ROOT);
            for (String genre : known) {
                if (!Pattern.compile("\\b" + genre + "\\b").matcher(combined).find()) continue;
                Pattern match = Pattern.compile("\\b" + genre + "\\b", Pattern.CASE_INSENSITIVE);
                for (LabelledValue folder : folders) {
                    if (folder.name == null || !match.matcher(folder.name).find()) continue;
                    for (MediaItem item : (ArrayList<MediaItem>) LibraryUtils.queryItems(activity,
                            activity.item.type, folder.id, "", 30, 0)) {
                        if (reserveLocal(used, item)) target.add(item);
                        if (target.size() >= 12) return;
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns the remote meta record for the item: directly by a valid IMDb id from the metadata,
     * else by searching the title and taking the first of the top 20 hits whose normal name
     * matches and whose release info starts with the name's year, when it has one. Null when
     * nothing fits.
     */
    private JSONObject identify(JSONObject info) throws Exception {
        String id = info == null ? "" : info.optString("imdb_id", info.optString("imdb", ""));
        if (id.matches("tt[0-9]{5,12}"))
            return get("https://v3-cinemeta.strem.io/meta/" + (isSeries() ? "series" : "movie") + "/" + id + ".json").optJSONObject("meta");
        String title = clean(activity.item.name);
        if (title.length() < 3) return null;
        JSONArray results = catalogFor(isSeries() ? "series" : "movie", "search=" + encode(title));
        String year = SourceMatching.year(activity.item.name);
        if (year.equals(title)) year = "";
        for (int index = 0; index < Math.min(results.length(), 20); index++) {
            JSONObject candidate = results.optJSONObject(index);
            if (candidate == null || !normal(title).equals(normal(candidate.optString("name", "")))) continue;
            String release = candidate.optString("releaseInfo", "");
            if (!year.isEmpty() && !release.startsWith(year)) continue;
            String candidateId = candidate.optString("id", "");
            if (!candidateId.matches("tt[0-9]{5,12}")) continue;
            return get("https://v3-cinemeta.strem.io/meta/" + (isSeries() ? "series" : "movie") + "/" + candidateId + ".json").optJSONObject("meta");
        }
        return null;
    }

    /**
     * Turns remote catalog entries into library items: for each of the first 35 entries, searches
     * the library by its name and adds the first local item that matches, until the target holds
     * 12. A local name matches when its normal form equals the remote one or, for remote names of
     * 5 or more characters, contains it; years found on both sides must agree.
     */
    private void addMatching(JSONArray metas, ArrayList<MediaItem> target, HashSet<String> used, boolean requireRecent) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int index = 0; index < Math.min(metas.length(), 35) && target.size() < 12; index++) {
            JSONObject meta = metas.optJSONObject(index);
            if (meta == null) continue;
            String remoteTitle = meta.optString("name", "").trim();
            if (remoteTitle.length() < 3) continue;
            String remoteYear = "";
            Matcher match = YEAR.matcher(meta.optString("releaseInfo", ""));
            if (match.find()) remoteYear = match.group(1);
            // With requireRecent only dated entries within the last three years pass: for a
            // current year Y that is Y−3 to Y, and undated entries fail.
            if (requireRecent && (remoteYear.isEmpty() || Integer.parseInt(remoteYear) < currentYear - 3
                    || Integer.parseInt(remoteYear) > currentYear)) continue;
            ArrayList<MediaItem> candidates;
            try { candidates = LibraryUtils.queryItems(activity, activity.item.type, "", remoteTitle, 30, 0); }
            catch (Exception ignored) { continue; }
            String remote = normal(remoteTitle);
            for (MediaItem candidate : candidates) {
                String local = normal(clean(candidate.name));
                if (!local.equals(remote) && (remote.length() < 5 || !local.contains(remote))) continue;
                Matcher localYear = YEAR.matcher(candidate.name);
                if (!remoteYear.isEmpty() && localYear.find() && !remoteYear.equals(localYear.group(1))) continue;
                if (!reserveTitle(used, candidate.itemId, remote)) continue;
                target.add(candidate);
                break;
            }
        }
    }

    /**
     * Reserves both the item id and the normal remote title, so one remote title cannot be matched
     * by two library items.
     */
    private static boolean reserveTitle(HashSet<String> used, String id, String title) {
        String idKey = "id:" + id;
        String titleKey = "title:" + title;
        if (used.contains(idKey) || used.contains(titleKey)) return false;
        used.add(idKey);
        used.add(titleKey);
        return true;
    }

    /**
     * Reads cast names from "cast", falling back to "actors", stopping at the first field that
     * yields names. Entries may be plain strings, objects with name or actor, or one
     * comma-separated string. Photo URLs from profile_path, image or photo are kept only when
     * https, after a path starting with "/" is turned into a full TMDB image URL.
     */
    private static void collectCast(JSONObject meta, ArrayList<String> target, HashMap<String, String> photos) {
        if (meta == null) return;
        for (String field : new String[] {"cast", "actors"}) {
            JSONArray array = meta.optJSONArray(field);
            if (array != null) {
                for (int i = 0; i < array.length() && target.size() < 12; i++) {
                    JSONObject person = array.optJSONObject(i);
                    String name = person == null ? array.optString(i, "") : person.optString("name", person.optString("actor", ""));
                    addCast(target, name);
                    if (person != null) {
                        String image = person.optString("profile_path", person.optString("image", person.optString("photo", "")));
                        if (image.startsWith("/")) image = "https://image.tmdb.org/t/p/w185" + image;
                        if (image.startsWith("https://")) photos.put(normal(name), image);
                    }
                }
            } else {
                Object value = meta.opt(field);
                if (value instanceof String)
                    for (String name : ((String) value).split(",")) addCast(target, name);
            }
            if (!target.isEmpty()) return;
        }
    }

    /**
     * Returns Wikimedia Commons image URLs keyed by normal actor name. It finds the title's
     * Wikidata entity by its IMDb id, reads up to 40 entity ids from its P161 claims, fetches them
     * in one request joined by "|", and for each person with a P18 value matches the English label
     * or any English alias against the given names. An invalid id or a missing step returns the
     * map as filled so far.
     */
    private static HashMap<String, String> castPhotos(String imdb, ArrayList<String> names) throws Exception {
        HashMap<String, String> photos = new HashMap<>();
        if (!imdb.matches("tt[0-9]{5,12}")) return photos;
        JSONObject search = get("https://www.wikidata.org/w/api.php?action=query&list=search&format=json&srsearch=" + encode("haswbstatement:P345=" + imdb)).optJSONObject("query");
        JSONArray hits = search == null ? null : search.optJSONArray("search");
        JSONObject hit = hits == null ? null : hits.optJSONObject(0);
        String item = hit == null ? "" : hit.optString("title", "");
        if (!item.matches("Q[0-9]+")) return photos;
        JSONObject entities = get("https://www.wikidata.org/w/api.php?action=wbgetentities&props=claims&format=json&ids=" + item).optJSONObject("entities");
        JSONObject entity = entities == null ? null : entities.optJSONObject(item);
        JSONObject claims = entity == null ? null : entity.optJSONObject("claims");
        JSONArray cast = claims == null ? null : claims.optJSONArray("P161");
        if (cast == null) return photos;
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < Math.min(40, cast.length()); i++) {
            JSONObject claim = cast.optJSONObject(i);
            JSONObject snak = claim == null ? null : claim.optJSONObject("mainsnak");
            JSONObject data = snak == null ? null : snak.optJSONObject("datavalue");
            JSONObject value = data == null ? null : data.optJSONObject("value");
            String id = value == null ? "" : value.optString("id", "");
            if (!id.matches("Q[0-9]+")) continue;
            if (ids.length() > 0) ids.append('|');
            ids.append(id);
        }
        if (ids.length() == 0) return photos;
        JSONObject people = get("https://www.wikidata.org/w/api.php?action=wbgetentities&props=labels%7Caliases%7Cclaims&languages=en&format=json&ids=" + encode(ids.toString())).optJSONObject("entities");
        if (people == null) return photos;
        for (String personId : ids.toString().split("\\|")) {
            JSONObject person = people.optJSONObject(personId);
            JSONObject labels = person == null ? null : person.optJSONObject("labels");
            String label = labels == null ? "" : labels.optJSONObject("en") == null
                    ? "" : labels.optJSONObject("en").optString("value", "");
            JSONObject personClaims = person == null ? null : person.optJSONObject("claims");
            JSONArray images = personClaims == null ? null : personClaims.optJSONArray("P18");
            JSONObject image = images == null ? null : images.optJSONObject(0);
            JSONObject imageSnak = image == null ? null : image.optJSONObject("mainsnak");
            JSONObject imageData = imageSnak == null ? null : imageSnak.optJSONObject("datavalue");
            String imageName = imageData == null ? "" : imageData.optString("value", "");
            if (imageName.isEmpty()) continue;
            JSONObject aliases = person.optJSONObject("aliases");
            JSONArray englishAliases = aliases == null ? null : aliases.optJSONArray("en");
            for (String name : names) {
                boolean matches = normal(name).equals(normal(label));
                if (!matches && englishAliases != null) {
                    for (int alias = 0; alias < englishAliases.length(); alias++) {
                        JSONObject value = englishAliases.optJSONObject(alias);
                        if (value != null && normal(name).equals(normal(value.optString("value", "")))) {
                            matches = true;
                            break;
                        }
                    }
                }
                if (matches) photos.put(normal(name), "https://commons.wikimedia.org/wiki/Special:FilePath/"
                            + encode(imageName) + "?width=256");
            }
        }
        return photos;
    }

    /**
     * Keeps at most 12 distinct trimmed names, dropping empty ones and the literal text "null"
     * that optString yields for JSON null.
     */
    private static void addCast(ArrayList<String> target, String name) {
        name = name == null ? "" : name.trim();
        if (!name.isEmpty() && !"null".equalsIgnoreCase(name) && !target.contains(name) && target.size() < 12)
            target.add(name);
    }

    /**
     * Strips trailing groups of two or three capital letters in parentheses, so "Heat (EN) (FR)"
     * becomes "Heat", then applies SourceMatching.title.
     */
    private static String clean(String title) {
        return SourceMatching.title(title == null ? "" : title.replaceFirst("(?:\\s*\\([A-Z]{2,3}\\))+$", ""));
    }

    /**
     * Comparison key with accents removed, lowercased and everything but letters and digits
     * dropped; for example "Amélie: Part 2!" becomes "ameliepart2".
     */
    private static String normal(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * URLEncoder writes spaces as "+", which is swapped for %20 so the value also works in a URL
     * path; "Top Gun" becomes "Top%20Gun".
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * Fetches the top catalog of a type, optionally narrowed by a filter such as search=… or
     * genre=… placed as an extra path segment; a response without metas gives an empty array.
     */
    static JSONArray catalogFor(String type, String filter) throws Exception {
        JSONArray metas = get("https://v3-cinemeta.strem.io/catalog/" + type + "/top"
                + (filter.isEmpty() ? "" : "/" + filter) + ".json").optJSONArray("metas");
        return metas == null ? new JSONArray() : metas;
    }

    private static JSONArray catalog(String filter) throws Exception {
        return catalogFor("movie", filter);
    }

    /**
     * Finds the Wikidata entity for the IMDb id, follows its first P179 claim to another entity
     * and returns that entity's English label without a trailing film, movie, film series, movie
     * series or franchise word; a label "Example film series" returns "Example". Empty when any
     * step is missing.
     */
    private static String franchise(String imdb) throws Exception {
        if (!imdb.matches("tt[0-9]{5,12}")) return "";
        JSONObject search = get("https://www.wikidata.org/w/api.php?action=query&list=search&format=json&srsearch=" + encode("haswbstatement:P345=" + imdb)).optJSONObject("query");
        JSONArray hits = search == null ? null : search.optJSONArray("search");
        JSONObject hit = hits == null ? null : hits.optJSONObject(0);
        String item = hit == null ? "" : hit.optString("title", "");
        if (!item.matches("Q[0-9]+")) return "";
        JSONObject entities = get("https://www.wikidata.org/w/api.php?action=wbgetentities&props=claims&format=json&ids=" + item).optJSONObject("entities");
        JSONObject entity = entities == null ? null : entities.optJSONObject(item);
        JSONObject claims = entity == null ? null : entity.optJSONObject("claims");
        JSONArray partof = claims == null ? null : claims.optJSONArray("P179");
        JSONObject claim = partof == null ? null : partof.optJSONObject(0);
        JSONObject snak = claim == null ? null : claim.optJSONObject("mainsnak");
        JSONObject data = snak == null ? null : snak.optJSONObject("datavalue");
        JSONObject value = data == null ? null : data.optJSONObject("value");
        String series = value == null ? "" : value.optString("id", "");
        if (!series.matches("Q[0-9]+")) return "";
        JSONObject labels = get("https://www.wikidata.org/w/api.php?action=wbgetentities&props=labels&languages=en&format=json&ids=" + series).optJSONObject("entities");
        JSONObject seriesEntity = labels == null ? null : labels.optJSONObject(series);
        JSONObject names = seriesEntity == null ? null : seriesEntity.optJSONObject("labels");
        JSONObject english = names == null ? null : names.optJSONObject("en");
        return english == null ? "" : english.optString("value", "")
                .replaceFirst("(?i)\\s+(?:film|movie|film series|movie series|franchise)$", "").trim();
    }

    /**
     * Fetches and parses one JSON object with 6 s connect and 8 s read timeouts. Bodies over 4 MB
     * throw IOException, HTTP error statuses throw from getInputStream and invalid JSON throws
     * from the parser, so every caller must catch. The connection is disconnected whether reading
     * succeeds or fails.
     */
    private static JSONObject get(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("User-Agent", "NexaTV/1.0");
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 4 * 1024 * 1024)
                    throw new IOException("Response too large");
                output.write(buffer, 0, read);
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
