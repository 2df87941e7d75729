/*
 * Builds a full-screen movie or series browser inside the host activity's content area when the
 * activity's section is "vod" or "series". The screen has a preview pane with artwork and a
 * trailer, a top row with search, reload, settings and a release-year filter, a category sidebar,
 * and a four-column grid of items along the bottom. Category lists and item pages load on one
 * background worker, and their results are applied on the main thread; each reset increments a
 * revision counter so results from an older query are dropped. Key and focus listeners move focus
 * between sidebar, grid and top row, and keepMenuFocus decides whether a finished load may pull
 * focus into the grid. Detaching the root view marks the browser closed, stops the trailer and
 * shuts down the worker.
 */
package tv.dorsavik.iptv;

import app.ui.ArtworkCache;
import app.ui.ArtworkPicker;
import app.ui.LabelledValue;
import app.ui.LibrarySync;
import app.ui.LibraryUtils;
import app.ui.MediaItem;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MediaBrowser {
    /**
     * Marks an activity whose user opened an item from the grid, so that on the next build or
     * window-focus regain focus lands in the category sidebar instead of the grid. Weak keys let a
     * finished activity be collected without explicit removal, and each reader consumes the flag
     * with remove(...) != null.
     */
    private static final WeakHashMap<HomeActivity, Boolean> RETURNING = new WeakHashMap<>();
    private final HomeActivity activity;
    private final String type;
    /**
     * Main-thread handler; every mutation of items, categories and the views happens on this
     * thread, including results posted back from the worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so category and page loads run one at a time in submission order; a new load
     * waits behind any running task whose stale result is then discarded by the revision check.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Folder categories shown in the sidebar from row 2 onward; rows 0 and 1 are the fixed All and
     * Favorites entries.
     */
    private final java.util.ArrayList<LabelledValue> categories = new java.util.ArrayList<>();
    private final java.util.ArrayList<MediaItem> items = new java.util.ArrayList<>();
    private ListView menu;
    private GridView grid;
    private BaseAdapter menuAdapter, itemAdapter;
    private ImageView artwork;
    private FrameLayout hero;
    private LinearLayout sidebar, topControls, main, information;
    private FrameLayout preview;
    private TextView title, hint, empty, menuArrow, yearButton;
    private HomeTrailer trailer;
    /**
     * category is a sidebar row, not an index into categories: 0 is All, 1 is Favorites, n >= 2
     * means categories.get(n - 2); offset counts items the paged query has returned so far and is
     * the next query offset.
     */
    private int category, offset;
    /**
     * loading blocks overlapping page loads; more turns false after a short or failed page, for
     * Favorites, and after a year-filtered result, which ends infinite scrolling.
     */
    private boolean loading, more;
    /**
     * Item currently shown in the preview; select and updateArtwork compare it by reference.
     */
    private MediaItem selected;
    private String search = "";
    /**
     * Incremented by every reset and on detach; worker results carry the value they started with
     * and are dropped when it has changed. Volatile because the year lookup's cancel check reads
     * it on the worker thread.
     */
    private volatile int revision;
    private volatile boolean closed;
    /**
     * When true, delayed focus moves into the grid are skipped and an empty result does not
     * re-focus the sidebar, so focus stays with the sidebar or search box the user is working in.
     */
    private boolean keepMenuFocus;
    /**
     * 0 means no year filter; any other value is a release year persisted per media type.
     */
    private int year;

    private MediaBrowser(HomeActivity activity, String type) {
        this.activity = activity;
        this.type = type;
        // Loads the saved filter under a per-type key such as "media_year_vod", defaulting to 0
        // (all years) when none was saved.
        year = activity.getSharedPreferences("app_settings", HomeActivity.MODE_PRIVATE)
                .getInt("media_year_" + type, 0);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(24) returns 48.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(color);
        result.setCornerRadius(dp(radius));
        return result;
    }

    private TextView label(String value, int size, int color) {
        TextView result = new TextView(activity);
        Translation.setText(result, value);
        result.setTextSize(size);
        result.setTextColor(color);
        return result;
    }

    /**
     * Hiding the sidebar gives main and the grid 24dp of left padding, which is where the
     * 24dp-wide menuArrow sits. The information panel uses INVISIBLE rather than GONE, so it keeps
     * its place in the preview while the sidebar covers it.
     */
    private void showMenu(boolean visible) {
        sidebar.setVisibility(visible ? View.VISIBLE : View.GONE);
        main.setPadding(visible ? 0 : dp(24), 0, 0, 0);
        if (menuArrow != null) menuArrow.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (grid != null) grid.setPadding(visible ? 0 : dp(24), 0, 0, 0);
        if (information != null) information.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns false after restoring the dock and content focusability when the section is home or
     * anything other than vod/series; otherwise it stops the home trailer, builds a browser whose
     * type is the section name, and returns true.
     */
    public static boolean showIfRequested(HomeActivity activity) {
        String page = activity.section;
        if (activity.isHomeSection()
                || (!"vod".equals(page) && !"series".equals(page))) {
            if (activity.dock != null) activity.dock.setVisibility(View.VISIBLE);
            activity.content.setFocusable(true);
            return false;
        }
        activity.stopHomeTrailer();
        new MediaBrowser(activity, page).build();
        return true;
    }

    /**
     * Focusable, clickable text button whose background and text colors are swapped by hand in its
     * focus listener, since no state-list drawable is used.
     */
    private TextView action(String value, String description, Runnable click) {
        TextView result = label(value, 16, 0xfff1f6fc);
        result.setContentDescription(description);
        result.setGravity(Gravity.CENTER);
        result.setPadding(dp(12), 0, dp(12), 0);
        result.setFocusable(true);
        result.setClickable(true);
        result.setBackground(shape(0xb52a3d56, 8));
        result.setOnFocusChangeListener((view, focused) -> {
            result.setBackground(shape(focused ? 0xffe2e9f1 : 0xb52a3d56, 8));
            result.setTextColor(focused ? 0xff102033 : 0xffffffff);
        });
        result.setOnClickListener(view -> click.run());
        return result;
    }

    /**
     * Replaces the focus listener set by action, giving top-row controls a transparent, shadowed
     * look until they gain focus.
     */
    private void styleHomeControl(TextView value) {
        value.setTextSize(14);
        value.setBackground(shape(0x00000000, 8));
        value.setTextColor(0xffedf4fa);
        value.setShadowLayer(dp(2), 0, dp(1), 0xb0000000);
        value.setOnFocusChangeListener((view, focused) -> {
            value.setBackground(shape(focused ? 0xffd9dce1 : 0x00000000, 8));
            value.setTextColor(focused ? 0xff102033 : 0xffedf4fa);
        });
    }

    /**
     * Replaces everything in the activity's content with the browser layout, wires all listeners,
     * then starts the first item load and the category load. The trailer and both adapters must
     * exist before resetItems runs, because it calls trailer.stop and
     * itemAdapter.notifyDataSetChanged.
     */
    private void build() {
        activity.content.removeAllViews();
        // Content itself stops taking focus and the dock is hidden, so D-pad focus goes to the
        // browser's own controls.
        activity.content.setFocusable(false);
        if (activity.dock != null) activity.dock.setVisibility(View.GONE);
        activity.content.setPadding(0, 0, 0, 0);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xff081422);
        activity.content.addView(root, new FrameLayout.LayoutParams(-1, -1));
        preview = new FrameLayout(activity);
        preview.setBackground(shape(0xff030b14, 12));
        preview.setClipToOutline(true);
        GradientDrawable previewBorder = shape(0x00000000, 12);
        previewBorder.setStroke(dp(1), 0xffffd600);
        preview.setForeground(previewBorder);
        // The preview fills the root minus 24dp on each side, the top 54dp kept for the control
        // row, and the bottom 265dp left for the grid strip.
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(-1, -1);
        previewParams.leftMargin = previewParams.rightMargin = dp(24);
        previewParams.topMargin = dp(54);
        previewParams.bottomMargin = dp(265);
        root.addView(preview, previewParams);
        hero = new FrameLayout(activity);
        preview.addView(hero, new FrameLayout.LayoutParams(-1, -1));
        artwork = new ImageView(activity);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(activity);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x8006101d, 0x1807101d, 0x8007101d}));
        preview.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        View readability = new View(activity);
        readability.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xf5081422, 0xd0081422, 0x00081422}));
        // The left-to-right fade covers 30% of the screen width, so on a 1920px-wide display it is
        // 576px; the information panel below uses the same width minus 24dp so the title and plot
        // stay over the darkened part.
        int heroWidth = activity.getResources().getDisplayMetrics().widthPixels * 3 / 10;
        preview.addView(readability, new FrameLayout.LayoutParams(heroWidth, -1, Gravity.LEFT));
        information = new LinearLayout(activity);
        information.setOrientation(LinearLayout.VERTICAL);
        information.setGravity(Gravity.CENTER_VERTICAL);
        information.setPadding(dp(16), dp(12), dp(12), dp(12));
        FrameLayout.LayoutParams informationParams = new FrameLayout.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels * 3 / 10 - dp(24), -1, Gravity.LEFT);
        preview.addView(information, informationParams);
        title = label("", 29, 0xffffffff);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        title.setShadowLayer(dp(4), 0, dp(2), 0xff000000);
        information.addView(title, new LinearLayout.LayoutParams(-1, -2));
        hint = label("Choose a title", 16, 0xffe8eff7);
        hint.setMaxLines(5);
        hint.setLineSpacing(dp(2), 1f);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.topMargin = dp(6);
        information.addView(hint, hintParams);

        // Added after the preview, so the top row, sidebar and grid draw over the preview pane.
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, dp(24), dp(10));
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = new LinearLayout(activity);
        topControls = top;
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(24), 0, 0, 0);
        content.addView(top, new LinearLayout.LayoutParams(-1, dp(44)));
        // Weighted empty view pushes the search box and buttons to the right end of the row.
        top.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        EditText searchBox = new EditText(activity);
        searchBox.setSingleLine(true);
        searchBox.setTextSize(14);
        searchBox.setTextColor(0xffedf4fa);
        searchBox.setContentDescription("Search " + ("vod".equals(type) ? "movies" : "series"));
        Drawable searchIcon = activity.getDrawable(android.R.drawable.ic_menu_search).mutate();
        searchIcon.setTint(0xffedf4fa);
        searchIcon.setBounds(0, 0, dp(20), dp(20));
        searchBox.setCompoundDrawables(searchIcon, null, null, null);
        searchBox.setCompoundDrawablePadding(dp(8));
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Focusing the box does not raise the system soft keyboard.
        searchBox.setShowSoftInputOnFocus(false);
        View.OnClickListener openKeyboard = view -> openSearch(searchBox.getText().toString());
        SearchKeyboard.install(searchBox);
        searchBox.setPadding(dp(12), 0, dp(12), 0);
        searchBox.setBackground(shape(0xb52a3d56, 8));
        searchBox.setOnFocusChangeListener((view, focused) -> {
            searchBox.setBackground(shape(focused ? 0xffd9dce1 : 0xb52a3d56, 8));
            searchBox.setTextColor(focused ? 0xff102033 : 0xffedf4fa);
            searchIcon.setTint(focused ? 0xff102033 : 0xffedf4fa);
        });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(dp(224), dp(40));
        searchParams.leftMargin = dp(8);
        top.addView(searchBox, searchParams);
        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int before, int count) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Each keystroke stores the trimmed text and restarts a 350ms debounce, so
                // searchPending reloads only once typing pauses; keepMenuFocus keeps the resulting
                // load from pulling focus out of the search box.
                search = text.toString().trim();
                keepMenuFocus = true;
                handler.removeCallbacks(searchPending);
                handler.postDelayed(searchPending, 350);
            }
            public void afterTextChanged(Editable text) {}
        });
        // The IME search action hides the soft keyboard and hands the untrimmed text to the global
        // search screen.
        searchBox.setOnEditorActionListener((view, action, event) -> {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            openSearch(searchBox.getText().toString());
            return true;
        });
        // D-pad down with non-blank text opens global search; with blank text it moves focus into
        // the grid. The event is always consumed, so default focus search never runs for down.
        searchBox.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
            if (!searchBox.getText().toString().trim().isEmpty()) openSearch(searchBox.getText().toString());
            else { keepMenuFocus = false; grid.requestFocusFromTouch(); }
            return true;
        });
        // Starts a library sync with its flag set to true, then reloads the current view right
        // away from whatever data is available.
        TextView reload = action("↻", "Reload library", () -> {
            keepMenuFocus = false;
            LibrarySync.startSyncNow(activity, true);
            resetItems();
        });
        styleHomeControl(reload);
        reload.setTextSize(20);
        LinearLayout.LayoutParams reloadParams = new LinearLayout.LayoutParams(dp(44), dp(40));
        reloadParams.leftMargin = dp(8);
        top.addView(reload, reloadParams);
        TextView settings = action("⚙", "Settings", () -> activity.startActivity(new Intent(activity, SettingsActivity.class)));
        styleHomeControl(settings);
        settings.setTextSize(20);
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(dp(44), dp(40));
        settingsParams.leftMargin = dp(8);
        top.addView(settings, settingsParams);
        // updateYearLabel reads the yearButton field, so it can only run after this assignment.
        yearButton = action("", "Choose release year", this::chooseYear);
        styleHomeControl(yearButton);
        updateYearLabel();
        LinearLayout.LayoutParams yearParams = new LinearLayout.LayoutParams(-2, dp(40));
        yearParams.leftMargin = dp(8);
        top.addView(yearButton, yearParams);
        LinearLayout body = new LinearLayout(activity);
        body.setClipChildren(false);
        content.setClipChildren(false);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1);
        bodyParams.topMargin = dp(10);
        content.addView(body, bodyParams);
        sidebar = new LinearLayout(activity);
        sidebar.setOrientation(LinearLayout.VERTICAL);
        sidebar.setPadding(dp(26), dp(8), dp(6), dp(8));
        sidebar.setBackground(shape(0xff1a2b40, 9));
        // Fixed 250dp sidebar filling the body height, beside the weighted main column.
        LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(dp(250), -1);
        sideParams.topMargin = 0;
        sideParams.rightMargin = dp(12);
        body.addView(sidebar, sideParams);
        TextView categoryTitle = label("Categories", 14, 0xffffffff);
        categoryTitle.setTypeface(null, Typeface.BOLD);
        categoryTitle.setPadding(dp(7), 0, 0, dp(8));
        sidebar.addView(categoryTitle);
        menu = new ListView(activity);
        menu.setVerticalScrollBarEnabled(false);
        menu.setDivider(new ColorDrawable(0xff536275));
        // At least one pixel even when dp(1) rounds to 0 on a low-density screen.
        menu.setDividerHeight(Math.max(1, dp(1)));
        // List selection highlighting is disabled; the adapter's getView draws highlights from the
        // category field and menu focus.
        menu.setSelector(new ColorDrawable(Color.TRANSPARENT));
        menu.setContentDescription("Movie and series categories");
        sidebar.addView(menu, new LinearLayout.LayoutParams(-1, 0, 1));

        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        body.addView(main, new LinearLayout.LayoutParams(0, -1, 1));
        // Weighted spacer pushes gridHolder to the bottom of main, leaving the grid as a 247dp
        // strip beneath the preview.
        main.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        FrameLayout gridHolder = new FrameLayout(activity);
        gridHolder.setClipChildren(false);
        main.setClipChildren(false);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, dp(247));
        main.addView(gridHolder, gridParams);
        grid = new GridView(activity);
        // Four columns; the grid key handler relies on this with position % 4 for the first column
        // and position < 4 for the top row.
        grid.setNumColumns(4);
        grid.setHorizontalSpacing(dp(8));
        grid.setVerticalSpacing(dp(7));
        grid.setVerticalScrollBarEnabled(false);
        grid.setFocusableInTouchMode(true);
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        grid.setContentDescription("Media items. Press left from the first item in a row to open categories");
        gridHolder.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        // Overlays the grid with a status message whose text and visibility each load result sets.
        empty = label("Loading…", 16, 0xffd5dfeb);
        empty.setGravity(Gravity.CENTER);
        gridHolder.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        menuArrow = label("‹", 30, 0xffffffff);
        menuArrow.setGravity(Gravity.CENTER);
        menuArrow.setShadowLayer(dp(3), 0, dp(1), 0xff000000);
        menuArrow.setVisibility(View.GONE);
        FrameLayout.LayoutParams menuArrowParams = new FrameLayout.LayoutParams(dp(24), dp(80), Gravity.LEFT | Gravity.TOP);
        gridHolder.addView(menuArrow, menuArrowParams);
        trailer = new HomeTrailer(activity, hero, this, true);

        // getView ignores the recycled view and builds a new card on every call. The yellow stroke
        // appears only on the selected cell while the grid has focus, which is why selection and
        // focus changes call notifyDataSetChanged.
        itemAdapter = new BaseAdapter() {
            public int getCount() { return items.size(); }
            public Object getItem(int position) { return items.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View view, ViewGroup parent) {
                MediaItem item = items.get(position);
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(3), dp(3), dp(3), dp(3));
                boolean selectedCard = grid.hasFocus() && position == grid.getSelectedItemPosition();
                GradientDrawable background = shape(0xc51b2c40, 7);
                if (selectedCard) background.setStroke(dp(1), 0xffffd600);
                card.setBackground(background);
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setScaleX(0.60f);
                image.setBackground(shape(0xff22364a, 6));
                image.setClipToOutline(true);
                card.addView(image, new LinearLayout.LayoutParams(-1, dp(94)));
                ArtworkCache.load(activity, item.image, image, false, item.name, false);
                TextView name = label(item.name, 11, 0xfff4f7fa);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setPadding(dp(4), dp(3), dp(4), 0);
                card.addView(name, new LinearLayout.LayoutParams(-1, dp(20)));
                return card;
            }
        };
        menuAdapter = new BaseAdapter() {
            // Two fixed rows come before the folders: position 0 "All" and 1 "Favorites", for
            // which getItem returns null and no count is drawn.
            public int getCount() { return categories.size() + 2; }
            public Object getItem(int position) { return position < 2 ? null : categories.get(position - 2); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View view, ViewGroup parent) {
                // Highlight follows the category field rather than the list's selection, so the
                // open category stays tinted after focus leaves the menu.
                boolean open = category == position;
                boolean focused = open && menu.hasFocus();
                int color = focused ? 0xff122334 : 0xffffffff;
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(8), 0, dp(6), 0);
                row.setLayoutParams(new AbsListView.LayoutParams(-1, dp(36)));
                row.setBackground(shape(focused ? 0xffd9e2ed : (open ? 0xff2a4058 : 0x00000000), 5));
                TextView text = label(position == 0 ? "All" : (position == 1 ? "Favorites" : categories.get(position - 2).name), 12, color);
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                if (position >= 2) {
                    TextView count = label(String.valueOf(categories.get(position - 2).count), 11, color);
                    count.setPadding(dp(6), 0, 0, 0);
                    row.addView(count);
                }
                return row;
            }
        };
        menu.setAdapter(menuAdapter);
        grid.setAdapter(itemAdapter);
        menu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Moving the selection through the menu reloads items at once for the new row;
                // keepMenuFocus records whether the menu has focus so that load does not jump into
                // the grid. Re-selecting the same row only redraws.
                if (category != position) { category = position; keepMenuFocus = menu.hasFocus(); resetItems(); }
                menuAdapter.notifyDataSetChanged();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        menu.setOnItemClickListener((parent, view, position, id) -> enterCategory());
        menu.setOnFocusChangeListener((view, focused) -> {
            if (focused) keepMenuFocus = true;
            menuAdapter.notifyDataSetChanged();
        });
        menu.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Back or left from the sidebar leaves the browser for the home section.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { activity.openSection("home"); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { enterCategory(); return true; }
            // Up from the first row, or with nothing selected (-1), stops the trailer and moves to
            // the search box.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && menu.getSelectedItemPosition() <= 0) {
                trailer.stop();
                searchBox.requestFocus(); return true;
            }
            return false;
        });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Bounds check guards against positions that no longer exist after items was
                // cleared by a reset.
                if (position >= 0 && position < items.size()) select(items.get(position));
                itemAdapter.notifyDataSetChanged();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        grid.setOnFocusChangeListener((view, focused) -> {
            // Focusing the grid collapses the sidebar only when there are items, so an empty grid
            // never hides the menu.
            if (focused) { keepMenuFocus = false; if (!items.isEmpty()) showMenu(false); }
            itemAdapter.notifyDataSetChanged();
            menuAdapter.notifyDataSetChanged();
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < items.size()) {
                // Flags the activity before opening the item, so when focus comes back the sidebar
                // is focused rather than the grid.
                RETURNING.put(activity, true);
                activity.openItem(items.get(position));
            }
        });
        grid.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Back, or left from a first-column cell (positions 0, 4, 8, ...), reopens and focuses
            // the sidebar; with no selection the position is -1 and -1 % 4 is -1, so left is not
            // handled here.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        && grid.getSelectedItemPosition() % 4 == 0)) {
                keepMenuFocus = true;
                showMenu(true);
                menu.requestFocus();
                return true;
            }
            // Up from the top row (positions 0 to 3, or -1) stops the trailer and moves to the
            // search box.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && grid.getSelectedItemPosition() < 4) {
                trailer.stop();
                searchBox.requestFocus();
                return true;
            }
            return false;
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Requests the next page when the last visible cell is within five of the end:
                // with total 60, first 52 and visible 4, 56 >= 55 triggers it. loadPage ignores
                // calls while loading or after the last page, so repeated scroll callbacks are
                // harmless.
                if (total > 0 && first + visible >= total - 5) loadPage();
            }
        });
        ViewTreeObserver.OnWindowFocusChangeListener focusListener = focused -> {
            // Losing window focus stops the trailer; on regain, selected is cleared before
            // select(pending) because select returns early for the same item, and this forces the
            // preview and trailer to refresh.
            if (!focused) trailer.stop();
            else if (selected != null && !closed) {
                MediaItem pending = selected;
                selected = null;
                select(pending);
                if (RETURNING.remove(activity) != null) {
                    keepMenuFocus = true;
                    showMenu(true);
                    menu.requestFocus();
                } else {
                    // Posted so the grid is focused after the window finishes restoring focus, and
                    // skipped if the browser closed or the user moved to the menu or search box in
                    // between.
                    grid.post(() -> {
                        if (!closed && !keepMenuFocus) grid.requestFocusFromTouch();
                    });
                }
            }
        };
        root.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            public void onViewDetachedFromWindow(View view) {
                // closed and the revision bump make pending results and the year lookup's cancel
                // check stop; shutdownNow interrupts the worker and removeCallbacksAndMessages
                // drops the search debounce and any posted results.
                closed = true;
                revision++;
                view.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                trailer.stop();
                worker.shutdownNow();
                handler.removeCallbacksAndMessages(null);
            }
        });
        activity.activeList = grid;
        // A user coming back from an item starts in the sidebar; otherwise focus starts in the
        // grid.
        if (RETURNING.remove(activity) != null) {
            keepMenuFocus = true;
            showMenu(true);
            menu.requestFocusFromTouch();
        } else {
            grid.requestFocusFromTouch();
        }
        // Runs before categories arrive; category is still 0 here, so loadPage does not index the
        // empty categories list.
        resetItems();
        worker.execute(() -> {
            java.util.ArrayList<LabelledValue> result;
            try {
                result = CategoryVisibility.categoryNames(activity, type,
                        LibraryUtils.getFolders(activity, type, false));
            } catch (Exception ignored) {
                // A failed folder lookup leaves only the All and Favorites rows.
                result = new java.util.ArrayList<>();
            }
            java.util.ArrayList<LabelledValue> loadedCategories = result;
            handler.post(() -> {
                // categories is replaced only on the main thread and only while the browser is
                // open, so the adapter never sees a half-filled list.
                if (closed) return;
                categories.clear();
                categories.addAll(loadedCategories);
                menuAdapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Runs after the search debounce: it switches to All and clears the year filter (only in
     * memory, since prefs are written only in chooseYear), then reloads with the current search
     * text. Because category is already 0, any menu selection callback from setSelection(0) does
     * not trigger a second reset.
     */
    private final Runnable searchPending = () -> {
        if (closed) return;
        category = 0;
        menu.setSelection(0);
        year = 0;
        updateYearLabel();
        resetItems();
    };

    /**
     * Hands the untrimmed query and the media type to BrowseActivity as a global search.
     */
    private void openSearch(String query) {
        Intent intent = new Intent(activity, BrowseActivity.class);
        intent.putExtra("search", true);
        intent.putExtra("global_search", true);
        intent.putExtra("query", query);
        intent.putExtra("media_type", type);
        activity.startActivity(intent);
    }

    private void enterCategory() {
        // For a folder row, ParentalControl.openCategory is consulted; when it returns true this
        // method stops there, and its callback reloads items when run. All, Favorites and rows it
        // lets through move focus to the grid and hide the sidebar, but only if items exist.
        if (category >= 2 && category - 2 < categories.size()) {
            LabelledValue selected = categories.get(category - 2);
            if (ParentalControl.openCategory(activity, type, selected.id, selected.name,
                    () -> { keepMenuFocus = false; resetItems(); })) return;
        }
        keepMenuFocus = false;
        if (!items.isEmpty()) { grid.requestFocusFromTouch(); showMenu(false); }
    }

    private void select(MediaItem item) {
        // Re-selecting the same item is a no-op; otherwise the preview shows its name, a generic
        // hint and its list artwork, and the trailer is told about the item.
        if (selected == item) return;
        selected = item;
        title.setText(item.name);
        hint.setText("Press OK for details");
        ArtworkCache.load(activity, item.image, artwork, false, item.name, false);
        trailer.selectFavorite(item);
    }

    /**
     * Selects the first cell at once, then 250ms later focuses the grid and collapses the sidebar
     * only if the browser is open, the user is not in the menu or search box, and items still
     * exist.
     */
    private void focusResults() {
        grid.setSelection(0);
        grid.postDelayed(() -> {
            if (!closed && !keepMenuFocus && !items.isEmpty()) {
                grid.requestFocusFromTouch();
                grid.setSelection(0);
                showMenu(false);
            }
        }, 250);
    }

    public void setPreviewPlaying(boolean playing) {
        // Returns early if called before build has created the views. While the top row has focus,
        // a starting trailer is stopped instead of hiding the focused control.
        if (preview == null || topControls == null) return;
        if (playing && topControls.hasFocus()) {
            trailer.stop();
            return;
        }
        FrameLayout.LayoutParams previewParams =
                (FrameLayout.LayoutParams) preview.getLayoutParams();
        // While playing, the preview grows into the 54dp top strip, the sidebar shifts up by the
        // same amount through a negative margin, and the top row is made INVISIBLE so its height
        // is kept for the reverse change.
        previewParams.topMargin = playing ? 0 : dp(54);
        preview.setLayoutParams(previewParams);
        LinearLayout.LayoutParams sidebarParams =
                (LinearLayout.LayoutParams) sidebar.getLayoutParams();
        sidebarParams.topMargin = playing ? -dp(54) : 0;
        sidebar.setLayoutParams(sidebarParams);
        topControls.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
    }

    public void updateArtwork(MediaItem item, JSONObject data) {
        // Ignored after close or once a different item is selected, so a late response cannot
        // overwrite the current preview.
        if (closed || selected != item) return;
        JSONObject info = data == null ? null : data.optJSONObject("info");
        if (info != null) {
            // Uses info.plot, falling back to info.description; empty text and the literal string
            // "null" count as missing, and the hint keeps its text if both are missing.
            String plot = info.optString("plot", "").trim();
            if (plot.isEmpty() || "null".equalsIgnoreCase(plot)) {
                plot = info.optString("description", "").trim();
            }
            if (!plot.isEmpty() && !"null".equalsIgnoreCase(plot)) hint.setText(plot);
        }
        // Only the first artwork candidate is loaded into the hero image.
        java.util.ArrayList<String> candidates = ArtworkPicker.buildCandidates(item, data);
        if (!candidates.isEmpty())
            ArtworkCache.load(activity, candidates.get(0), artwork, true, item.name, false);
    }

    private void updateYearLabel() {
        yearButton.setText(year == 0 ? "All years ▾" : year + " ▾");
    }

    private void chooseYear() {
        // With current = C (next year, so next year's releases are included) the grid has C - 1899
        // rows: row 0 is "All years" and row p is year C - p + 1, so row 1 is C and the last row
        // is 1901.
        int current = Calendar.getInstance().get(Calendar.YEAR) + 1;
        Dialog dialog = new Dialog(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(28), dp(24), dp(28), dp(20));
        GradientDrawable panel = shape(0xff111f31, 16);
        panel.setStroke(dp(1), 0xffffd600);
        content.setBackground(panel);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(header, new LinearLayout.LayoutParams(-1, dp(42)));
        TextView title = label("Release year", 23, 0xffffffff);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(action("✕", "Close year selection", dialog::dismiss),
                new LinearLayout.LayoutParams(dp(42), dp(40)));
        TextView hintView = label("Choose a year  ·  Release dates depend on your provider", 12, 0xffb3c4d7);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, dp(42));
        hintView.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(hintView, hintParams);
        GridView years = new GridView(activity);
        years.setNumColumns(5);
        years.setHorizontalSpacing(dp(9));
        years.setVerticalSpacing(dp(9));
        years.setVerticalScrollBarEnabled(true);
        years.setSelector(new ColorDrawable(Color.TRANSPARENT));
        content.addView(years, new LinearLayout.LayoutParams(-1, 0, 1));
        // Cells are rebuilt on every call; the focused cell and the current filter year get a
        // yellow stroke, and the current year is bold.
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return current - 1899; }
            public Object getItem(int position) { return position == 0 ? "All years" : Integer.toString(current - position + 1); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View view, ViewGroup parent) {
                int item = position == 0 ? 0 : current - position + 1;
                boolean focused = years.hasFocus() && years.getSelectedItemPosition() == position;
                TextView value = label((String) getItem(position), 14, 0xffffffff);
                value.setGravity(Gravity.CENTER);
                value.setTypeface(null, item == year ? Typeface.BOLD : Typeface.NORMAL);
                GradientDrawable back = shape(0xff20334b, 8);
                if (focused || item == year) back.setStroke(dp(1), 0xffffd600);
                value.setBackground(back);
                value.setLayoutParams(new AbsListView.LayoutParams(-1, dp(48)));
                return value;
            }
        };
        years.setAdapter(adapter);
        years.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Redraws on selection and focus changes so the focus stroke follows the D-pad.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { adapter.notifyDataSetChanged(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        years.setOnFocusChangeListener((view, focused) -> adapter.notifyDataSetChanged());
        years.setOnItemClickListener((parent, view, position, id) -> {
            // Saves the choice under the per-type key, clears keepMenuFocus so the new results may
            // take focus, then reloads and focuses the grid.
            year = position == 0 ? 0 : current - position + 1;
            activity.getSharedPreferences("app_settings", HomeActivity.MODE_PRIVATE)
                    .edit().putInt("media_year_" + type, year).apply();
            keepMenuFocus = false;
            updateYearLabel();
            dialog.dismiss();
            resetItems();
            grid.requestFocusFromTouch();
        });
        dialog.setContentView(content, new ViewGroup.LayoutParams(dp(600), dp(390)));
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(dp(600), dp(390));
        // Maps the current year back to its row with current - year + 1, clamped to the list; year
        // C - 3 gives row 4, and a saved year above C clamps to row 0.
        years.setSelection(year == 0 ? 0 : Math.max(0, Math.min(adapter.getCount() - 1, current - year + 1)));
        years.requestFocus();
    }

    private void resetItems() {
        // Incrementing revision invalidates any in-flight load, so loading can be cleared at once
        // and a new load queued behind it.
        revision++;
        offset = 0;
        loading = false;
        more = true;
        selected = null;
        trailer.stop();
        items.clear();
        itemAdapter.notifyDataSetChanged();
        artwork.setImageDrawable(null);
        title.setText("");
        hint.setText("Choose a title");
        empty.setText("Loading…");
        empty.setVisibility(View.VISIBLE);
        loadPage();
    }

    private void focusEmptyMenu() {
        // Does nothing while the user keeps focus in the sidebar, or while typing a non-empty
        // search in a text field, so an empty result does not interrupt typing; otherwise it opens
        // and focuses the sidebar.
        if (keepMenuFocus) return;
        if (activity.getCurrentFocus() instanceof EditText && !search.isEmpty()) return;
        keepMenuFocus = true;
        showMenu(true);
        menu.requestFocus();
    }

    private void loadPage() {
        // Everything the query needs is captured on the main thread, so a later reset or keystroke
        // cannot change a request already queued.
        if (closed || loading || !more) return;
        loading = true;
        int pageRevision = revision;
        int pageOffset = offset;
        int pageCategory = category;
        int wantedYear = year;
        // Rows 0 and 1 have no folder, so they query with an empty folder id.
        String pageFolder = pageCategory < 2 ? "" : categories.get(pageCategory - 2).id;
        String pageSearch = search;
        worker.execute(() -> {
            // With a year filter, a single ReleaseYear.find call replaces the whole list and
            // paging stops; the cancel callback lets the lookup end early once the browser closes
            // or is reset.
            if (wantedYear != 0) {
                ReleaseYear.Result result = null;
                try {
                    result = ReleaseYear.find(activity, type, pageFolder, pageSearch, wantedYear,
                            pageCategory == 1, () -> closed || revision != pageRevision);
                } catch (Exception ignored) {
                    result = null;
                }
                ReleaseYear.Result loadedYear = result;
                handler.post(() -> {
                    if (closed || revision != pageRevision) return;
                    loading = false;
                    more = false;
                    items.clear();
                    if (loadedYear != null) items.addAll(loadedYear.items);
                    itemAdapter.notifyDataSetChanged();
                    // A null result means the lookup threw, so the error text is used; an empty
                    // non-null result gets the provider note.
                    empty.setText(loadedYear == null ? "Could not load release years"
                            : "No matching titles. Some providers do not supply release dates.");
                    empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    if (!items.isEmpty()) {
                        focusResults();
                        select(items.get(0));
                        // loadedYear is non-null here because items can only be non-empty when it
                        // was.
                        if (loadedYear.limited) hint.setText("Showing the first 5,000 matches");
                    } else {
                        focusEmptyMenu();
                    }
                });
                return;
            }
            ArrayList<MediaItem> loaded;
            boolean failed = false;
            try {
                // Favorites come back in one call; every other row queries pages of 60 from the
                // current offset.
                loaded = pageCategory == 1
                        ? LibraryUtils.getFavorites(activity, type)
                        : LibraryUtils.queryItems(activity, type, pageFolder, pageSearch, 60, pageOffset);
            } catch (Exception ignored) {
                loaded = new ArrayList<>();
                failed = true;
            }
            boolean pageFailed = failed;
            // Counted before filtering, so offset advances by what the query returned, not by what
            // is shown.
            int pageItems = loaded.size();
            if (pageCategory == 1 || wantedYear != 0) {
                Pattern yearPattern = wantedYear == 0 ? null : Pattern.compile("(?<![0-9])" + wantedYear + "(?![0-9])");
                String query = pageSearch.toLowerCase(Locale.ROOT);
                // Favorites are filtered here by a case-insensitive substring match of the search
                // text against each name.
                loaded.removeIf(item -> (!query.isEmpty() && !item.name.toLowerCase(Locale.ROOT).contains(query))
                        || (yearPattern != null && !yearPattern.matcher(item.name).find()));
            }
            java.util.ArrayList<MediaItem> page = loaded;
            handler.post(() -> {
                if (closed || revision != pageRevision) return;
                loading = false;
                offset += pageItems;
                // Another page is expected only after a successful non-Favorites page of exactly
                // 60; 60 items means the next request starts at offset 60, while 37 ends the list.
                more = !pageFailed && pageCategory != 1 && pageItems == 60;
                // Only the first non-empty batch selects and focuses, so later pages do not move
                // the user's selection.
                boolean shouldSelect = items.isEmpty();
                items.addAll(page);
                itemAdapter.notifyDataSetChanged();
                empty.setText(pageFailed ? "Could not load titles" : "No titles found");
                empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                if (shouldSelect && !items.isEmpty()) {
                    focusResults();
                    select(items.get(0));
                } else if (items.isEmpty() && more) {
                    // Keeps fetching while nothing has been shown and more pages remain; if
                    // nothing is shown and no pages remain, the sidebar gets focus instead.
                    loadPage();
                } else if (items.isEmpty()) {
                    focusEmptyMenu();
                }
            });
        });
    }
}
