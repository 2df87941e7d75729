/*
 * Builds a full-screen movie or series browser inside the host activity's content area, with a
 * search box, a sort button, a clock, a category sidebar and a four-column poster grid. The
 * sidebar has four fixed rows (Continue Watching, Favorites, All, Recently added), followed by
 * categories loaded on a single background worker. Changing the row, the query or the sort calls
 * reset, which bumps a revision counter and loads the first page. Each page is loaded on the
 * worker and applied on the main thread only while its revision is still current, so stale results
 * are dropped. Scrolling near the end of the grid requests further pages. When the root view
 * detaches, the screen marks itself closed, shuts down the worker and clears pending callbacks.
 */
package tv.dorsavik.iptv;

import app.ui.ArtworkCache;
import app.ui.LabelledValue;
import app.ui.LibraryUtils;
import app.ui.MediaItem;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Full-screen movie and series browser. */
public final class ZivoraMovies {
    private final HomeActivity activity;
    private final String type;
    private final String mediaName;
    /**
     * Every view update from worker results is posted through this main-thread handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so category loading and page loads run one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Loaded categories, listed after the four fixed sidebar rows, so sidebar position p (p >= 4)
     * maps to index p - 4 here.
     */
    private final ArrayList<LabelledValue> categories = new ArrayList<>();
    /**
     * Grid contents for the current list, accumulated page by page until reset clears them.
     */
    private final ArrayList<MediaItem> items = new ArrayList<>();

    /**
     * Holds the ORDER BY clause for the current thread. It is set on the worker only for the span
     * of one queryItems call and removed in a finally block, so no later task on that thread
     * inherits it.
     */
    private static final ThreadLocal<String> ORDER = new ThreadLocal<>();
    /**
     * Indexes match the sort field: 0 is newest first, 1 is name ascending and 2 is name
     * descending.
     */
    private static final String[] SORTS = {
        "Recently added", "Name A–Z", "Name Z–A"
    };
    private int sort = 0;

    /**
     * Returns the clause set by the running page query on this thread, or fallback on any thread
     * or at any moment where none is set.
     */
    public static String order(String fallback) {
        String requested = ORDER.get();
        return requested != null ? requested : fallback;
    }

    private ListView menu;
    private GridView grid;
    private TextView empty;
    private TextView clock;
    private BaseAdapter menuAdapter;
    private BaseAdapter gridAdapter;

    /**
     * Selected sidebar position: 0 Continue Watching, 1 Favorites, 2 All, 3 Recently added, 4 and
     * up the loaded categories. It starts at 2 to match the initial sidebar selection made in
     * build.
     */
    private int category = 2;
    /**
     * A value of -1 means unknown, and the sidebar hides the count for that row.
     */
    private int allCount = -1, favoriteCount = -1, continueCount = -1;
    /**
     * Number of items already loaded for the current list; it is used as the query offset of the
     * next page.
     */
    private int offset = 0;
    /**
     * Incremented by reset and on detach. A page load captures it and drops its result if it has
     * changed. Example: typing while the page for revision 3 loads makes it 4, so that page is
     * ignored.
     */
    private int revision = 0;
    /**
     * loading allows only one page request at a time, more stops paging after a short page, and
     * closed is set once the view detaches.
     */
    private boolean loading = false, more = true, closed = false;
    /**
     * Trimmed search text; the empty string matches everything.
     */
    private String query = "";

    /**
     * Pending delayed trailer warm-up for the selected grid item; each new selection replaces it.
     */
    private Runnable trailerPrefetch;

    /**
     * Refreshes the clock every 30 seconds until closed is set; detaching also removes the pending
     * repost.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) {
                return;
            }
            clock.setText(new SimpleDateFormat("EEE, d MMM   h:mm a", Locale.getDefault()).format(new Date()));
            ui.postDelayed(this, 30_000);
        }
    };

    /**
     * Debounced reload: every text change pushes it another 300 ms ahead, so only a pause in
     * typing triggers a reload.
     */
    private final Runnable delayedSearch = () -> reset();
    private EditText search;

    /**
     * Any section other than "vod" is labelled as series.
     */
    private ZivoraMovies(HomeActivity activity) {
        this.activity = activity;
        this.type = activity.section;
        this.mediaName = "vod".equals(type) ? "movies" : "series";
    }

    /**
     * Does nothing and returns false on the home section or when the section is neither "vod" nor
     * "series". Otherwise it stops the home trailer, builds the browser and returns true.
     */
    public static boolean showIfRequested(HomeActivity activity) {
        if (activity.isHomeSection() || !("vod".equals(activity.section) || "series".equals(activity.section))) {
            return false;
        }
        activity.stopHomeTrailer();
        new ZivoraMovies(activity).build();
        return true;
    }

    /**
     * Converts dp to rounded pixels; for example, 26 dp at density 1.5 gives 39 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * A stroke of 0 means no border. The border width is one dp but never less than one pixel.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) {
            drawable.setStroke(Math.max(1, dp(1)), stroke);
        }
        return drawable;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Replaces the activity content with this screen. Views and adapters must exist before reset
     * runs, because reset notifies gridAdapter and writes to empty; that is why loading starts at
     * the very end.
     */
    private void build() {
        activity.content.removeAllViews();
        activity.content.setPadding(0, 0, 0, 0);
        activity.content.setFocusable(false);
        if (activity.dock != null) {
            activity.dock.setVisibility(View.GONE);
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(26), dp(15), dp(26), dp(14));
        root.setBackgroundColor(0xFF1A1E29);
        activity.content.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        LinearLayout brand = new LinearLayout(activity);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(brand, new LinearLayout.LayoutParams(dp(218), ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView logo = new ImageView(activity);
        logo.setImageResource(activity.getResources().getIdentifier("brand_icon", "drawable", activity.getPackageName()));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.addView(logo, new LinearLayout.LayoutParams(dp(35), dp(35)));
        TextView wordmark = text("NEXA", 15, 0xFFF7F7FA, true);
        NexaBrand.apply(wordmark);
        wordmark.setLetterSpacing(0.10f);

        LinearLayout.LayoutParams wordParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wordParams.leftMargin = dp(8);
        brand.addView(wordmark, wordParams);

        // The soft keyboard is not shown on focus, so D-pad navigation onto the field does not
        // open it.
        search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(13);
        search.setTextColor(Color.WHITE);
        search.setHintTextColor(0xFFA9AAB2);
        search.setHint("⌕  Search");
        search.setContentDescription("Search " + mediaName);
        search.setPadding(dp(12), 0, dp(12), 0);
        search.setBackground(shape(0xFF303540, 0xFF474A53, 6));
        search.setShowSoftInputOnFocus(false);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, dp(37), 1);
        searchParams.rightMargin = dp(10);
        top.addView(search, searchParams);
        View.OnClickListener showKeyboard = view -> {
            search.setShowSoftInputOnFocus(true);
            ((InputMethodManager) activity.getSystemService("input_method")).showSoftInput(search, 1);
        };
        SearchKeyboard.install(search);
        // Each edit stores the trimmed text and restarts the 300 ms timer. Typing "abc" quickly
        // therefore leads to one reset, after the last key.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = s.toString().trim();
                ui.removeCallbacks(delayedSearch);
                ui.postDelayed(delayedSearch, 300);
            }
            public void afterTextChanged(Editable s) {}
        });

        TextView sortButton = text("↕  Sort", 13, 0xFFF5F5F7, true);
        sortButton.setGravity(Gravity.CENTER);
        sortButton.setFocusable(true);
        sortButton.setClickable(true);
        sortButton.setContentDescription("Sort " + mediaName);
        sortButton.setBackground(shape(0xFF303540, 0xFF474A53, 6));
        // The border turns the accent colour while the button has focus.
        sortButton.setOnFocusChangeListener((view, focused) ->
                sortButton.setBackground(shape(0xFF303540, focused ? 0xFFB6283F : 0xFF474A53, 6)));
        // The dialog checks the current sort. Picking an entry stores it and reloads from the
        // first page; Cancel leaves the sort unchanged.
        sortButton.setOnClickListener(view -> new AlertDialog.Builder(activity)
                .setTitle("Sort " + mediaName)
                .setSingleChoiceItems(SORTS, sort, (dialog, which) -> {
                    sort = which;
                    dialog.dismiss();
                    reset();
                })
                .setNegativeButton("Cancel", null)
                .show());
        top.addView(sortButton, new LinearLayout.LayoutParams(dp(116), dp(37)));

        clock = text("", 13, 0xFFE2E2E8, true);
        clock.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        top.addView(clock, new LinearLayout.LayoutParams(dp(175), ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts the clock loop; tick needs clock to exist, so it is posted only after clock is
        // created.
        ui.post(tick);

        LinearLayout body = new LinearLayout(activity);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        bodyParams.topMargin = dp(10);
        root.addView(body, bodyParams);

        menu = new ListView(activity);
        menu.setVerticalScrollBarEnabled(false);
        menu.setDivider(new ColorDrawable(Color.TRANSPARENT));
        menu.setDividerHeight(dp(4));
        menu.setSelector(new ColorDrawable(Color.TRANSPARENT));
        menu.setContentDescription(("vod".equals(type) ? "Movie" : "Series") + " categories");
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(dp(218), ViewGroup.LayoutParams.MATCH_PARENT);
        menuParams.rightMargin = dp(12);
        body.addView(menu, menuParams);

        FrameLayout gridContainer = new FrameLayout(activity);
        body.addView(gridContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Four columns; the grid key handler relies on this count for its first-column and
        // first-row tests.
        grid = new GridView(activity);
        grid.setNumColumns(4);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(12));
        grid.setVerticalSpacing(dp(13));
        grid.setPadding(dp(6), dp(6), dp(6), dp(6));
        grid.setClipChildren(false);
        grid.setClipToPadding(false);
        grid.setVerticalScrollBarEnabled(false);
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        grid.setContentDescription("vod".equals(type) ? "Movies" : "Series");
        gridContainer.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // An overlay on the grid, shown while loading and when the list is empty.
        empty = text("Loading…", 16, 0xFFA8AAB4, false);
        empty.setGravity(Gravity.CENTER);
        gridContainer.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Builds a fresh row for each call. Highlighting reads the menu's current focus and
        // selection, which is why the selection and focus listeners call notifyDataSetChanged.
        // getItem returns null for the four fixed rows.
        menuAdapter = new BaseAdapter() {
            @Override public int getCount() { return 4 + categories.size(); }
            @Override public Object getItem(int position) { return position < 4 ? null : categories.get(position - 4); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View view, ViewGroup parent) {
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(9), 0, dp(9), 0);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(31)));
                boolean selected = position == category;
                boolean focused = menu.hasFocus() && position == menu.getSelectedItemPosition();
                row.setBackground(shape(focused ? 0xFF273146 : selected ? 0xFF303540 : 0xFF242830, !focused && !selected ? 0xFF474A53 : 0xFFB6283F, 5));
                String label = position == 0 ? "Continue Watching" : position == 1 ? "Favorites" : position == 2 ? "All"
                        : position == 3 ? "Recently added" : categories.get(position - 4).name;
                TextView labelView = text(label, 12, 0xFFF5F5F7, selected);
                labelView.setSingleLine(true);
                labelView.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Recently added shows min(100, allCount) to match its 100-item cap: 250 shows
                // 100, 42 shows 42, and an unknown -1 stays hidden.
                int count = position == 0 ? continueCount : position == 1 ? favoriteCount : position == 2 ? allCount
                        : position == 3 ? (allCount < 0 ? -1 : Math.min(100, allCount)) : categories.get(position - 4).count;
                if (count >= 0) {
                    TextView countView = text(String.valueOf(count), 11, 0xFFB6B6BF, false);
                    countView.setPadding(dp(5), 0, 0, 0);
                    row.addView(countView);
                }
                return row;
            }
        };

        // Each card is rebuilt on every call, so a focus change needs a notifyDataSetChanged to
        // update scale, elevation and border.
        gridAdapter = new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int position) { return items.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View view, ViewGroup parent) {
                MediaItem item = items.get(position);
                boolean focused = grid.hasFocus() && grid.getSelectedItemPosition() == position;
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(2), dp(2), dp(2), dp(2));
                card.setBackground(shape(0xFF242830, focused ? 0xFFB6283F : 0xFF474A53, 6));
                card.setScaleX(focused ? 1.04f : 1f);
                card.setScaleY(focused ? 1.04f : 1f);
                card.setElevation(focused ? dp(6) : 0);
                ImageView poster = new ImageView(activity);
                poster.setScaleType(ImageView.ScaleType.FIT_XY);
                poster.setBackground(shape(0xFF303540, 0, 5));
                poster.setClipToOutline(true);
                // Uses the laid-out grid height minus padding, or the screen height minus 99 dp
                // before layout. The 13 dp is the vertical spacing, and the 29 dp covers the 25 dp
                // title plus 4 dp of card padding. At density 1 with 600 px available: (600 - 13)
                // / 2 - 29 = 264 px, never below 70 dp.
                int availableHeight = grid.getHeight() > 0
                        ? grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()
                        : activity.getResources().getDisplayMetrics().heightPixels - dp(99);
                // Keep the two-row grid inside the available height.
                int rowHeight = Math.max(dp(70), (availableHeight - dp(13)) / 2 - dp(29));
                FrameLayout posterFrame = new FrameLayout(activity);
                posterFrame.addView(poster, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ZivoraProgress.add(posterFrame, item, false);
                card.addView(posterFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
                ArtworkCache.load(activity, item.image, poster, false, item.name, false);
                TextView title = text(item.name, 12, 0xFFF7F7FA, true);
                title.setSingleLine(true);
                // The marquee only scrolls while the view is selected, hence setSelected(true).
                title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                title.setMarqueeRepeatLimit(-1);
                title.setSelected(true);
                title.setPadding(dp(4), dp(3), dp(4), 0);
                card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(25)));
                card.setContentDescription(item.name);
                return card;
            }
        };

        menu.setAdapter(menuAdapter);
        grid.setAdapter(gridAdapter);

        // Moving across fixed rows 0–3 switches the list at once. Loaded categories change only on
        // click or the right key, through chooseCategory and its parental check. The highlight is
        // redrawn in every case.
        menu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < 4 && category != position) {
                    category = position;
                    reset();
                }
                menuAdapter.notifyDataSetChanged();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        menu.setOnItemClickListener((parent, view, position, id) -> chooseCategory(position));
        menu.setOnFocusChangeListener((view, focused) -> menuAdapter.notifyDataSetChanged());
        // Only ACTION_DOWN is handled, so each press acts once. Back or left returns home, right
        // opens the highlighted row, and up from the top row moves to search.
        menu.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                activity.openSection("home");
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                chooseCategory(menu.getSelectedItemPosition());
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && menu.getSelectedItemPosition() <= 0) {
                search.requestFocus();
                return true;
            }
            return false;
        });

        // Cancels any pending warm-up, then schedules one for the new item after 250 ms. It runs
        // only if the grid still has focus and the screen is open, so fast scrolling does not warm
        // every item.
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gridAdapter.notifyDataSetChanged();
                if (trailerPrefetch != null) ui.removeCallbacks(trailerPrefetch);
                if (position < 0 || position >= items.size()) return;
                MediaItem item = items.get(position);
                trailerPrefetch = () -> {
                    if (!closed && grid.hasFocus()) ZivoraTrailerCache.warm(activity, item);
                };
                ui.postDelayed(trailerPrefetch, 250);
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // On gaining focus, the selected item is warmed at once, without the delay.
        grid.setOnFocusChangeListener((view, focused) -> {
            gridAdapter.notifyDataSetChanged();
            int position = grid.getSelectedItemPosition();
            if (focused && position >= 0 && position < items.size()) {
                ZivoraTrailerCache.warm(activity, items.get(position));
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < items.size()) {
                activity.openItem(items.get(position));
            }
        });
        // Back, or left in the first column (position % 4 == 0), returns to the sidebar. Up in the
        // first row (positions 0–3) goes to search. With no selection the position is -1: -1 % 4
        // is -1 in Java, so left is not taken, while up still goes to search.
        grid.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK
                    || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && grid.getSelectedItemPosition() % 4 == 0)) {
                menu.requestFocus();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && grid.getSelectedItemPosition() < 4) {
                search.requestFocus();
                return true;
            }
            return false;
        });
        // Requests the next page once the last visible item is within 6 of the end. Example: 60
        // items, first visible 48, 8 visible gives 56 >= 54. loadPage's own guards stop repeated
        // requests.
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                if (totalCount > 0 && firstVisible + visibleCount >= totalCount - 6) {
                    loadPage();
                }
            }
        });

        // closed stops the clock and discards posted results, and the revision bump invalidates
        // any page in flight. shutdownNow interrupts the worker and refuses new tasks. Clearing
        // the handler drops the clock, the search debounce and any trailer warm-up.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            public void onViewDetachedFromWindow(View view) {
                closed = true;
                revision++;
                worker.shutdownNow();
                ui.removeCallbacksAndMessages(null);
            }
        });

        activity.focusTarget = menu;
        // category is already 2, so any selection callback from this does not reload; reset below
        // loads All, and loadCategories fills the sidebar.
        menu.setSelection(2);
        menu.requestFocus();
        reset();
        loadCategories();
    }

    /**
     * Positions out of range, such as -1 when nothing is selected, are ignored. For a loaded
     * category, ParentalControl.openCategory receives the id, the name and a callback; if it
     * returns true, this method stops and activation is left to that callback. Fixed rows activate
     * directly.
     */
    private void chooseCategory(int position) {
        if (position < 0 || position >= menuAdapter.getCount()) return;
        if (position >= 4) {
            LabelledValue category = categories.get(position - 4);
            // A LabelledValue holds the category id and its name.
            if (ParentalControl.openCategory(activity, type, category.id, category.name,
                    () -> activate(position))) return;
        }
        activate(position);
    }

    /**
     * Reloads only when the row actually changes. After a change, reset has just cleared items, so
     * focus stays on the sidebar; focus moves to the first card only when the current row is
     * reselected with items already shown.
     */
    private void activate(int position) {
        if (category != position) {
            category = position;
            reset();
        }
        menuAdapter.notifyDataSetChanged();
        if (!items.isEmpty()) {
            grid.setSelection(0);
            grid.requestFocus();
        }
    }

    /**
     * Runs on the worker. A failure while loading the folders gives an empty category list. All
     * three counts share one try block, so a failure in the database count also leaves favorites
     * and continue at -1.
     */
    private void loadCategories() {
        worker.execute(() -> {
            ArrayList<LabelledValue> loaded;
            try{
                loaded = CategoryVisibility.categoryNames(activity, type, LibraryUtils.getFolders(activity, type, false));
            } catch (Exception e) {
                loaded = new ArrayList<>();
            }
            int sidebarAll = -1;
            int sidebarFavorites = -1;
            int sidebarContinue = -1;
            try {
                SQLiteDatabase database = LibraryUtils.openLibrary(activity);
                // A null database leaves the All count at -1, but favorites and continue are still
                // counted.
                if (database != null) {
                    try (Cursor cursor = database.rawQuery(
                            "SELECT COUNT(*) FROM items WHERE type=?" + LibraryUtils.hiddenFilterClause(activity, type),
                            new String[]{type})) {
                        if (cursor.moveToFirst()) {
                            sidebarAll = cursor.getInt(0);
                        }
                    } finally {
                        // Closes the database on every path once the cursor's try block has
                        // finished.
                        database.close();
                    }
                }
                sidebarFavorites = LibraryUtils.getFavorites(activity, type).size();
                sidebarContinue = history().size();
            } catch (Exception e) {
                Log.w("ZivoraMovies", "Could not count movie categories", e);
            }
            int finalAll = sidebarAll;
            int finalFavorites = sidebarFavorites;
            int finalContinue = sidebarContinue;
            ArrayList<LabelledValue> finalLoaded = loaded;
            // Results are applied on the main thread and discarded if the screen has closed
            // meanwhile.
            ui.post(() -> {
                if (closed) return;
                categories.clear();
                categories.addAll(finalLoaded);
                allCount = finalAll;
                favoriteCount = finalFavorites;
                continueCount = finalContinue;
                menuAdapter.notifyDataSetChanged();
            });
        });
    }

    private ArrayList<MediaItem> history() {
        return LibraryUtils.getContinueWatching(activity, type);
    }

    /**
     * The revision bump comes first, so results still in flight are dropped. Clearing loading lets
     * the new request start at once; on the single worker it simply queues behind the old one.
     */
    private void reset() {
        revision++;
        offset = 0;
        loading = false;
        more = true;
        items.clear();
        gridAdapter.notifyDataSetChanged();
        empty.setText("Loading…");
        empty.setVisibility(View.VISIBLE);
        loadPage();
    }

    /**
     * Returns early when closed, already loading or out of pages. All inputs are captured on the
     * main thread so the worker never reads fields that may change under it. group is "" for fixed
     * rows, and also when the category index is past the loaded list.
     */
    private void loadPage() {
        if (closed || loading || !more) {
            return;
        }
        loading = true;
        int requestId = revision;
        int requestOffset = offset;
        int requestedCategory = category;
        int requestedSort = sort;
        String requestedQuery = query;
        String group = requestedCategory >= 4 && requestedCategory - 4 < categories.size()
                ? categories.get(requestedCategory - 4).id : "";
        worker.execute(() -> {
            ArrayList<MediaItem> loaded = new ArrayList<>();
            boolean keepPaging = false;
            try {
                // Continue Watching and Favorites load their whole list on the first page only,
                // filtered case-insensitively by the query; later offsets load nothing, and
                // keepPaging stays false. Items with a null name are always dropped, while an
                // empty query keeps every named item.
                if (requestedCategory == 0 || requestedCategory == 1) {
                    if (requestOffset == 0) {
                        loaded = requestedCategory == 0 ? history() : LibraryUtils.getFavorites(activity, type);
                        String needle = requestedQuery.toLowerCase(Locale.ROOT);
                        loaded.removeIf(item -> item.name == null
                                || !item.name.toLowerCase(Locale.ROOT).contains(needle));
                    }
                } else {
                    // Page size for All and for loaded categories.
                    int limit = 60;
                    if (requestedCategory == 3) {
                        // Recently added is capped at 100 items, loaded newest first as one page so
                        // a name sort applies to those 100 only. Later offsets get 0 and no query runs.
                        limit = requestOffset == 0 ? 100 : 0;
                    }
                    // Name sorts go to the query for All and loaded categories only. Recently
                    // added always queries newest first, so its 100 items are the newest.
                    ORDER.set(requestedSort == 1 && requestedCategory != 3 ? "name COLLATE NOCASE ASC, id ASC"
                            : requestedSort == 2 && requestedCategory != 3 ? "name COLLATE NOCASE DESC, id ASC"
                            : "added DESC, ordinal ASC");
                    try {
                        if (limit > 0) {
                            loaded = LibraryUtils.queryItems(activity, type, group, requestedQuery, limit, requestOffset);
                        }
                    } finally {
                        ORDER.remove();
                    }
                    // A full page implies there may be more: 60 of 60 keeps paging, 45 stops. For
                    // Recently added, 100 items at offset 0 gives 0 + 100 < 100, which is false,
                    // so paging stops.
                    keepPaging = limit > 0 && loaded.size() == limit
                            && (requestedCategory != 3 || requestOffset + loaded.size() < 100);
                }
                // Continue Watching, Favorites and Recently added are sorted by name here; the other
                // lists come sorted from the query.
                if (requestedSort != 0 && (requestedCategory <= 1 || requestedCategory == 3)) {
                    // Null names sort first; reversed() flips the whole comparator, so for
                    // descending order they come last.
                    Comparator<MediaItem> byName = Comparator.comparing(item -> item.name,
                            Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
                    loaded.sort(requestedSort == 1 ? byName : byName.reversed());
                }
            } catch (Exception e) {
                Log.e("ZivoraMovies", "Could not load movies", e);
            }
            boolean finalKeepPaging = keepPaging;
            ArrayList<MediaItem> finalLoaded = loaded;
            ui.post(() -> {
                // A result from an older revision returns here and leaves loading as reset set it.
                if (closed || revision != requestId) {
                    return;
                }
                loading = false;
                more = finalKeepPaging;
                // The offset advances by the rows received; after two pages of 60 the next query
                // starts at 120.
                offset += finalLoaded.size();
                items.addAll(finalLoaded);
                gridAdapter.notifyDataSetChanged();
                // The message depends on the list, and the overlay is shown only when no items are
                // loaded.
                empty.setText(requestedCategory == 0 ? "No " + mediaName + " in Continue Watching"
                        : requestedCategory == 1 ? "No favorite " + mediaName + " yet"
                        : "No " + mediaName + " found");
                empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }
}
