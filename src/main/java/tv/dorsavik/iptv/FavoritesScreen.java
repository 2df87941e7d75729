/*
 * Builds and runs a two-pane screen inside the host activity's overlay, in either favorites mode
 * or search mode. The left pane holds a tab row, an optional search field and a list of MediaItem
 * rows; the right pane previews the selected row with artwork, a live video surface, a trailer or
 * a programme guide. In favorites mode, resume loads every favorite on a worker thread and filter
 * narrows them by tab. In search mode, typing is debounced into resetSearch, and loadSearchPage
 * pulls results in pages of 60 as the list scrolls. A revision counter and the active flag make
 * stale background results be dropped after a pause, resume or new search. build must run before
 * resume, refresh or selectTab, because those touch the views it creates.
 */
package tv.dorsavik.iptv;

import app.ui.LiveEpgPanel;
import app.ui.LibraryUtils;
import app.ui.Account;
import app.ui.MediaItem;
import app.ui.PlaybackController;
import app.ui.ArtworkPicker;
import app.ui.PrefsHelper;
import app.ui.BaseActivity2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One instance owns the screen's views, two executors and an artwork cache; destroy shuts both
 * executors down, so the instance cannot load anything after that.
 */
public final class FavoritesScreen {
    private final BaseActivity2 activity;
    private final boolean searchMode;
    private final boolean scopedSearch;
    /**
     * Main-thread handler used for the search debounce, the delayed live start and posting
     * finished artwork, so the cache and the pending set are only touched on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs favorites loads and search pages one after another, so pages of one
     * query arrive in request order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * The cache limit is in bytes because sizeOf returns the bitmap's byte count: 20 * 1024 * 1024
     * = 20,971,520 bytes, so a 1280x720 ARGB_8888 bitmap (3,686,400 bytes) lets about five fit.
     */
    private final LruCache<String, Bitmap> artwork = new LruCache<String, Bitmap>(20 * 1024 * 1024) { @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); } };
    /**
     * URLs whose download is in flight, so each URL is fetched at most once at a time.
     */
    private final HashSet<String> pending = new HashSet<>();
    /**
     * In favorites mode this holds every loaded favorite and visible holds the current tab's
     * subset; search mode only clears it and appends results straight to visible.
     */
    private final ArrayList<MediaItem> all = new ArrayList<>();
    private final ArrayList<MediaItem> visible = new ArrayList<>();
    /**
     * Indexed like labels and types; in scoped search only the requested tab is created and the
     * other slots stay null, which is why the loops over tabs skip nulls.
     */
    private final TextView[] tabs = new TextView[4];
    private final String[] labels = {"All", "Live TV", "Movies", "Series"};
    /**
     * Index 0 carries no type: filter treats tab 0 as matching every item, and loadSearchPage
     * routes it to the cross-type search.
     */
    private final String[] types = {"", "live", "vod", "series"};
    private ListView list; private BaseAdapter adapter; private TextView empty; private ImageView image; private SurfaceView video;
    private LinearLayout info; private TextView title; private TextView detail; private TextView hint;
    private ScrollView guideScroll; private LiveEpgPanel guide;
    /**
     * revision is bumped to invalidate in-flight results; searchOffset counts results already
     * loaded; searchMore turns false once a page comes back with fewer than 60 items.
     */
    private TextView remove; private MediaItem selected; private PlaybackController livePlayer; private int tab; private int revision; private boolean liveRendered; private boolean active; private EditText searchInput; private int searchOffset; private boolean searchLoading; private boolean searchMore; private HomeTrailer trailer;
    /**
     * Kept as fields so removeCallbacks can cancel the exact Runnable instance that was posted.
     */
    private final Runnable searchDebounce = this::resetSearch;
    private final Runnable startVideo = this::startLivePreview;

    public FavoritesScreen(BrowseActivity activity) {
        this.activity = activity;
        searchMode = true;
        String type = activity.getIntent().getStringExtra("media_type");
        // Maps the intent's media type to a tab, for example "vod" to 2; a missing or unknown type
        // gives 0, which leaves the search unscoped.
        tab = "live".equals(type) ? 1 : "vod".equals(type) ? 2 : "series".equals(type) ? 3 : 0;
        scopedSearch = tab != 0;
    }

    /**
     * Favorites mode: tab stays at 0 (All) and every tab is built.
     */
    public FavoritesScreen(MyListActivity activity) {
        this.activity = activity;
        searchMode = false;
        scopedSearch = false;
    }

    /**
     * Converts dp to pixels and rounds; at density 2.0, dp(24) gives 48.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    private TextView text(String value, int size, int color) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }

    private String category(MediaItem item) { return "live".equals(item.type) ? "Live TV" : "series".equals(item.type) ? "Series" : "Movie"; }
    /**
     * Creates the whole view tree once and attaches it to the activity's content; the last step
     * places the initial focus.
     */
    public void build() {
        activity.overlay.setVisibility(View.VISIBLE);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(24), dp(8), dp(24), dp(12));
        GradientDrawable glass = shape(0xff242830, 12); glass.setStroke(dp(1), 0xff474a53); root.setBackground(glass);
        activity.content.addView(root, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); root.addView(header, new LinearLayout.LayoutParams(-1, dp(52)));
        TextView heading = text(searchMode ? "Search" : "Favorites", 23, 0xffffffff); heading.setTypeface(null, Typeface.BOLD); header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        for (int index = 0; index < tabs.length; index++) {
            // A scoped search builds only the tab that matches the intent's type.
            if (scopedSearch && index != tab) continue;
            TextView tab = text(labels[index], 16, 0xffedf3f8); tab.setGravity(Gravity.CENTER); tab.setFocusable(true); tab.setContentDescription(labels[index] + (searchMode ? " search results" : " favorites"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(index == 1 ? 110 : 94), dp(40)); lp.leftMargin = dp(4); header.addView(tab, lp); tabs[index] = tab;
            // Copies index into an effectively final local so the click lambda can capture it.
            int next = index; tab.setOnClickListener(v -> selectTab(next));
            tab.setOnFocusChangeListener((v, hasFocus) -> {
                // In search mode, moving focus onto a tab also selects it. In favorites mode,
                // focus only restyles the tabs and a click is needed to select.
                if (hasFocus && searchMode) {
                    for (int i = 0; i < tabs.length; i++) if (v == tabs[i]) { selectTab(i); return; }
                }
                styleTabs();
            });
            tab.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (searchMode && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // Finds the tab by identity. Pressing left on the first tab yields -1 and
                    // moves focus to the search field. Pressing right past the last tab, or onto
                    // an unbuilt one, consumes the key without moving.
                    int position = 0; while (position < tabs.length && tabs[position] != v) position++;
                    int target = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? (position == 0 ? -1 : position - 1) : position + 1;
                    if (target < 0) { searchInput.requestFocus(); return true; }
                    if (target < tabs.length && tabs[target] != null) tabs[target].requestFocus(); return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { focusSearchNavigation(); return true; }
                // The key is consumed even when there is nowhere to go, for example down in
                // favorites mode with an empty list.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { if (searchMode) searchInput.requestFocus(); else if (!visible.isEmpty()) list.requestFocus(); return true; }
                return false;
            });
        }
        LinearLayout body = new LinearLayout(activity); body.setPadding(0, dp(12), 0, 0); root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // The weights 4 and 6 split the body 40/60 between the list and the preview.
        LinearLayout leftPanel = new LinearLayout(activity); leftPanel.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, -1, 4); leftLp.rightMargin = dp(12); body.addView(leftPanel, leftLp);
        if (searchMode) {
            searchInput = new EditText(activity); SearchKeyboard.install(searchInput); searchInput.setSingleLine(true); searchInput.setTextSize(15); searchInput.setTextColor(0xfff2f5f9); searchInput.setHintTextColor(0xff91a3b6); searchInput.setHint(scopedSearch ? "Search " + labels[tab] : "Search movies, series and channels"); searchInput.setContentDescription("Search titles"); searchInput.setPadding(dp(12), 0, dp(12), 0); GradientDrawable field = shape(0xff303540, 9); field.setStroke(dp(1), 0xff474a53); searchInput.setBackground(field); searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // Setting the initial query fires the TextWatcher, which schedules the debounce; the
            // caret is moved to the end of the text.
            String initial = activity.getIntent().getStringExtra("query"); searchInput.setText(initial == null ? "" : initial); searchInput.setSelection(searchInput.length());
            LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, dp(42)); searchLp.bottomMargin = dp(8); leftPanel.addView(searchInput, searchLp);
            // Every change reposts the debounce, so resetSearch runs only after 300 ms without
            // typing.
            searchInput.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) { } public void onTextChanged(CharSequence s, int start, int before, int count) { handler.removeCallbacks(searchDebounce); handler.postDelayed(searchDebounce, 300); } public void afterTextChanged(Editable s) { } });
            // The IME search action only hides the keyboard and moves focus; the query itself
            // already runs through the debounce.
            searchInput.setOnEditorActionListener((v, actionId, event) -> { ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0); if (!visible.isEmpty()) list.requestFocus(); else tabs[tab].requestFocus(); return true; });
            // Right goes to the scoped tab, or to the first tab otherwise. Left is swallowed so
            // focus cannot leave the field sideways. Down reaches the list only when there are
            // results.
            searchInput.setOnKeyListener((v, keyCode, event) -> { if (event.getAction() != KeyEvent.ACTION_DOWN) return false; if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { View focus = tabs[scopedSearch ? tab : 0]; if (focus != null) focus.requestFocus(); return true; } if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return true; if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { focusSearchNavigation(); return true; } if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !visible.isEmpty()) { list.requestFocus(); return true; } return false; });
        }
        FrameLayout listPane = new FrameLayout(activity); leftPanel.addView(listPane, new LinearLayout.LayoutParams(-1, 0, 1));
        list = new ListView(activity); list.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00b6283f, 0x44fa334b, 0x88b6283f, 0x44fa334b, 0x00b6283f})); list.setDividerHeight(dp(1)); list.setSelector(new ColorDrawable(Color.TRANSPARENT)); list.setVerticalScrollBarEnabled(false); list.setContentDescription(searchMode ? "Search results" : "Favorite items"); listPane.addView(list, new FrameLayout.LayoutParams(-1, -1));
        // Sits over the list in the same FrameLayout and is shown or hidden in place of rows.
        empty = text("No favorites yet", 16, 0xffaebdcc); empty.setGravity(Gravity.CENTER); listPane.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout rightPanel = new LinearLayout(activity); rightPanel.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(0, -1, 6); rightLp.leftMargin = dp(16); body.addView(rightPanel, rightLp);
        FrameLayout viewport = new FrameLayout(activity); viewport.setBackground(shape(0xff06060a, 12)); GradientDrawable portalBorder = shape(0, 12); portalBorder.setStroke(dp(1), 0xff474a53); viewport.setForeground(portalBorder); viewport.setClipToOutline(true); rightPanel.addView(viewport, new LinearLayout.LayoutParams(-1, 0, 1));
        image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_XY); image.setFocusable(false); viewport.addView(image, new FrameLayout.LayoutParams(-1, -1));
        // The video surface is stacked above the artwork and stays hidden until a live preview
        // starts.
        video = new SurfaceView(activity); video.setFocusable(false); video.setVisibility(View.GONE); viewport.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // The surface can be created after the player, so the holder is attached here when it
        // becomes ready and detached when it is destroyed.
        video.getHolder().addCallback(new SurfaceHolder.Callback() { @Override public void surfaceCreated(SurfaceHolder holder) { if (livePlayer != null) livePlayer.setVideoSurfaceHolder(holder); } @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { } @Override public void surfaceDestroyed(SurfaceHolder holder) { if (livePlayer != null) livePlayer.setVideoSurfaceHolder(null); } });
        trailer = new HomeTrailer(activity, viewport, this);
        info = new LinearLayout(activity); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(14), dp(10), dp(14), dp(10)); info.setBackground(shape(0xff303540, 10)); LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(-1, dp(100)); infoLp.topMargin = dp(10); rightPanel.addView(info, infoLp);
        title = text("Your favorites", 21, 0xfff2f5f9); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); info.addView(title);
        detail = text("", 14, 0xffbdccdc); detail.setMaxLines(2); info.addView(detail);
        hint = text("Choose an item from the list", 13, 0xff93a7ba); info.addView(hint);
        // Shown instead of the info box when a live item is selected; see select.
        guideScroll = new ScrollView(activity); guideScroll.setFocusable(true); guideScroll.setFillViewport(true); guideScroll.setBackground(shape(0xff303540, 10)); guideScroll.setVisibility(View.GONE); LinearLayout.LayoutParams guideLp = new LinearLayout.LayoutParams(-1, dp(150)); guideLp.topMargin = dp(10); rightPanel.addView(guideScroll, guideLp);
        LinearLayout guideContent = new LinearLayout(activity); guideContent.setOrientation(LinearLayout.VERTICAL); guideScroll.addView(guideContent);
        guide = LiveEpgPanel.forFavorites(activity, guideContent, guideScroll);
        guideScroll.setOnFocusChangeListener((v, hasFocus) -> guide.focusFavorite(hasFocus));
        // The guide gets the key first; an unhandled left or up returns focus to the list.
        guideScroll.setOnKeyListener((v, keyCode, event) -> { if (guide.handleFavorite(keyCode, event)) return true; if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP)) { list.requestFocus(); return true; } return false; });
        if (!searchMode) {
            // Exists only in favorites mode and starts disabled until filter finds rows; focus
            // only swaps the stroke colour.
            remove = text("Remove", 16, 0xffedf5fa); remove.setGravity(Gravity.CENTER); remove.setFocusable(true); remove.setClickable(true); remove.setEnabled(false); remove.setContentDescription("Remove selected favorite"); LinearLayout.LayoutParams removeLp = new LinearLayout.LayoutParams(dp(180), dp(42)); removeLp.topMargin = dp(8); rightPanel.addView(remove, removeLp); remove.setOnFocusChangeListener((v, hasFocus) -> { GradientDrawable button = shape(0xff303540, 8); button.setStroke(dp(1), hasFocus ? 0xffb6283f : 0xff474a53); remove.setBackground(button); }); GradientDrawable removeButton = shape(0xff303540, 8); removeButton.setStroke(dp(1), 0xff474a53); remove.setBackground(removeButton);
            // Captures the selection at click time. On confirm, it deletes that item's key from
            // the active profile's favorites preferences, removes it from all and refilters, which
            // resets the selection to the first remaining row.
            remove.setOnClickListener(v -> { MediaItem item = selected; if (item == null) return; new CinemaDialog(activity).setTitle("Remove from Favorites?").setMessage(item.name).setNegativeButton("Keep", null).setPositiveButton("Remove", (dialog, which) -> { SharedPreferences prefs = PrefsHelper.getProfilePrefs(activity, "nabawy_favorites", PrefsHelper.getActiveId(activity)); prefs.edit().remove(LibraryUtils.itemKey(item)).apply(); all.remove(item); filter(); if (!visible.isEmpty()) list.requestFocus(); else tabs[tab].requestFocus(); }).show(); });
            // Up leads to the guide only when a live item is selected, because the guide is hidden
            // for other types.
            remove.setOnKeyListener((v, keyCode, event) -> { if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { list.requestFocus(); return true; } if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) { if (selected != null && "live".equals(selected.type)) guideScroll.requestFocus(); else list.requestFocus(); return true; } return false; });
        }
        adapter = new BaseAdapter() {
            public int getCount() { return visible.size(); } public Object getItem(int position) { return visible.get(position); } public long getItemId(int position) { return position; }
            // A fresh row is built on every call without reusing convertView. The selected item
            // gets the accent stroke. Movies and series with a progress of zero or more get a bar,
            // and the description divides progress by 10 with integer division, so 455 reads
            // "watched 45 percent".
            public View getView(int position, View convertView, ViewGroup parent) { MediaItem item = visible.get(position); boolean active = item == selected; LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), dp(5), dp(8), dp(5)); GradientDrawable background = shape(0xff303540, 9); background.setStroke(dp(1), active ? 0xffb6283f : 0xff474a53); row.setBackground(background); ImageView icon = new ImageView(activity); icon.setScaleType(ImageView.ScaleType.CENTER_CROP); icon.setBackground(shape(0xff232220, 5)); icon.setClipToOutline(true); FrameLayout posterContent = new FrameLayout(activity); posterContent.addView(icon, new FrameLayout.LayoutParams(-1, -1)); row.addView(posterContent, new LinearLayout.LayoutParams(dp(76), dp(44))); setArtwork(icon, item.image); if (("vod".equals(item.type) || "series".equals(item.type))) { int progress = PosterProgress.progress(activity, item); if (progress >= 0) { posterContent.addView(PosterProgress.line(activity, progress), new FrameLayout.LayoutParams(-1, dp(3), Gravity.BOTTOM)); row.setContentDescription(item.name + ", watched " + (progress / 10) + " percent"); } }
                // The category line appears only on the All tab, where types are mixed.
                LinearLayout textColumn = new LinearLayout(activity); textColumn.setOrientation(LinearLayout.VERTICAL); textColumn.setPadding(dp(10), 0, 0, 0); row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1)); TextView name = text(item.name, 15, 0xfff4f7fa); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setTypeface(null, Typeface.BOLD); textColumn.addView(name); if (tab == 0) textColumn.addView(text(category(item), 11, 0xffe5edf4)); row.setMinimumHeight(dp(57)); return row; }
        };
        list.setAdapter(adapter);
        // D-pad movement previews the row; the bounds check guards against positions outside
        // visible.
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (position >= 0 && position < visible.size()) select(visible.get(position)); } public void onNothingSelected(AdapterView<?> parent) { } });
        // The preview is stopped before the item opens, so the preview player is released first.
        list.setOnItemClickListener((parent, view, position, id) -> { if (position >= 0 && position < visible.size()) { stopVideo(); activity.openItem(visible.get(position)); } });
        // Up from the first row, or with no selection (-1), returns to the search field or the
        // tab. Right goes to Remove in favorites mode, where remove always exists. The guide
        // branch is therefore reached only in search mode, and only for live items.
        list.setOnKeyListener((v, keyCode, event) -> { if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP && list.getSelectedItemPosition() <= 0) { if (searchMode) searchInput.requestFocus(); else tabs[tab].requestFocus(); return true; } if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && selected != null && remove != null) { remove.requestFocus(); return true; } if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && selected != null && "live".equals(selected.type)) { guideScroll.requestFocus(); return true; } return false; });
        // Requests the next page when the last shown row is within 4 of the end; repeated calls
        // are no-ops while a page loads or after the last page.
        if (searchMode) list.setOnScrollListener(new AbsListView.OnScrollListener() { public void onScrollStateChanged(AbsListView view, int state) { } public void onScroll(AbsListView view, int first, int visibleCount, int total) { if (total > 0 && first + visibleCount >= total - 4) loadSearchPage(); } });
        // The current tab becomes the activity's remembered focus target; initial focus goes to
        // the search field or to the first tab.
        activity.lastFocusedView = tabs[tab]; styleTabs(); if (searchMode) searchInput.requestFocus(); else tabs[0].requestFocus();
    }
    /**
     * The focused tab gets a lighter fill; the focused tab and the current tab both get the accent
     * stroke.
     */
    private void styleTabs() {
        for (int index = 0; index < tabs.length; index++) {
            TextView tab = tabs[index]; if (tab == null) continue;
            boolean focused = tab.hasFocus(); tab.setTextColor(0xffedf3f8);
            GradientDrawable pill = shape(focused ? 0xff303540 : 0xff242830, 8);
            if (focused || index == this.tab) pill.setStroke(dp(1), 0xffb6283f);
            tab.setBackground(pill);
        }
    }
    public void resume() {
        // Search mode restarts the search from scratch instead of reloading favorites.
        active = true; if (searchMode) { resetSearch(); return; }
        // The captured revision lets the worker's result apply only if no pause or resume happened
        // in between.
        final int start = ++revision;
        // Runs AutoFavorite's import before reading, then loads live, vod and series in that
        // order, so the All tab lists channels first.
        worker.execute(() -> { AutoFavorite.importExisting(activity); ArrayList<MediaItem> loaded = new ArrayList<>(); for (String type : new String[]{"live", "vod", "series"}) loaded.addAll(LibraryUtils.getFavorites(activity, type)); activity.runOnUiThread(() -> { if (active && start == revision) { all.clear(); all.addAll(loaded); filter(); } }); });
    }
    /**
     * Bumping revision drops any worker result still on its way; the pending debounce is cancelled
     * and the preview released.
     */
    public void pause() { active = false; revision++; handler.removeCallbacks(searchDebounce); stopVideo(); }
    /**
     * shutdownNow interrupts running loads, and clearing the handler drops queued debounce,
     * preview and artwork posts.
     */
    public void destroy() { pause(); worker.shutdownNow(); images.shutdownNow(); handler.removeCallbacksAndMessages(null); }
    /**
     * Unknown or null types fall back to the All tab.
     */
    public void selectType(String type) { selectTab("live".equals(type) ? 1 : "vod".equals(type) ? 2 : "series".equals(type) ? 3 : 0); }
    /**
     * Choosing the tab that is already current only restyles; otherwise the list is rebuilt for
     * the new tab.
     */
    private void selectTab(int value) { if (tab != value) { tab = value; activity.lastFocusedView = tabs[tab]; if (searchMode) resetSearch(); else filter(); } styleTabs(); }
    public void refresh() { if (searchMode && active) resetSearch(); }
    /**
     * Bumping revision discards a page from an older query. searchLoading is reset so the first
     * page of the new query can start even while an older page is still running on the worker.
     */
    private void resetSearch() { revision++; searchOffset = 0; searchLoading = false; searchMore = true; stopVideo(); guide.selectFavorite(null); selected = null; all.clear(); visible.clear(); adapter.notifyDataSetChanged(); guideScroll.setVisibility(View.GONE); info.setVisibility(View.VISIBLE); image.setImageDrawable(null); title.setText("Search your library"); detail.setText(""); hint.setText("Choose a result to preview"); empty.setText("Searching…"); empty.setVisibility(View.VISIBLE); loadSearchPage(); }
    private void loadSearchPage() {
        // Guards against paging in favorites mode, while paused, while a page is loading, or after
        // the last page.
        if (!searchMode || !active || searchLoading || !searchMore) return;
        // The query, type, offset and revision are read on the UI thread before the work is
        // queued.
        searchLoading = true; final int start = revision; final int offset = searchOffset; final String query = searchInput.getText().toString().trim(); final String type = types[tab];
        worker.execute(() -> {
            ArrayList<MediaItem> found;
            // An empty query returns no rows without querying. Otherwise 60 rows are fetched from
            // offset, across all types for tab 0 or within the tab's type.
            try { found = query.isEmpty() ? new ArrayList<>() : type.isEmpty() ? LibraryUtils.searchItems(activity, query, 60, offset) : LibraryUtils.queryItems(activity, type, "", query, 60, offset); }
            catch (Exception e) { found = new ArrayList<>(); }
            ArrayList<MediaItem> result = found;
            // Only a full page keeps paging open: pages of 60 and then 23 leave the offset at 83
            // and stop further requests. The first row is auto-selected only when the first
            // non-empty page lands.
            activity.runOnUiThread(() -> { if (!active || start != revision) return; searchLoading = false; searchOffset += result.size(); searchMore = result.size() == 60; boolean first = visible.isEmpty(); visible.addAll(result); adapter.notifyDataSetChanged(); empty.setText(query.isEmpty() ? "Search your library" : "No results found"); empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE); if (first && !visible.isEmpty()) { list.setSelection(0); select(visible.get(0)); } });
        });
    }
    private void filter() {
        // Every refilter drops the selection and the preview before the rows are rebuilt.
        stopVideo(); guide.selectFavorite(null); selected = null; visible.clear();
        // Tab 0 keeps every item; other tabs keep the items whose type equals types[tab].
        for (MediaItem item : all) if (tab == 0 || types[tab].equals(item.type)) visible.add(item);
        if (remove != null) remove.setEnabled(!visible.isEmpty());
        // The empty text names the tab, for example "No Movies favorites yet".
        empty.setText(tab == 0 ? "No favorites yet" : "No " + labels[tab] + " favorites yet"); empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE); adapter.notifyDataSetChanged();
        if (visible.isEmpty()) { guideScroll.setVisibility(View.GONE); info.setVisibility(View.VISIBLE); image.setImageDrawable(null); title.setText("Your favorites"); detail.setText(""); hint.setText("Add favorites while browsing"); }
        else { list.setSelection(0); select(visible.get(0)); }
    }
    /**
     * Reselecting the same item does nothing. Live items swap the info box for the guide and start
     * a preview after 800 ms, which scrolling through rows cancels. Movies and series go to the
     * trailer instead, but only while the screen is active.
     */
    private void select(MediaItem item) { if (selected == item) return; stopVideo(); selected = item; boolean live = "live".equals(item.type); info.setVisibility(live ? View.GONE : View.VISIBLE); guideScroll.setVisibility(live ? View.VISIBLE : View.GONE); guide.selectFavorite(live ? item : null); title.setText(item.name); detail.setText(category(item) + (TextUtils.isEmpty(item.rating) ? "" : "  ·  " + item.rating)); hint.setText("Press OK to open"); setArtwork(image, item.image); adapter.notifyDataSetChanged(); if (active && "live".equals(item.type)) handler.postDelayed(startVideo, 800); else if (active && ("vod".equals(item.type) || "series".equals(item.type))) trailer.selectFavorite(item); }
    /**
     * The null checks let this run before build has created the views, for example through pause.
     * It always restores the artwork and hides the surface.
     */
    private void stopVideo() { handler.removeCallbacks(startVideo); if (trailer != null) trailer.stop(); if (livePlayer != null) { livePlayer.release(); livePlayer = null; } liveRendered = false; if (video != null) video.setVisibility(View.GONE); if (image != null) image.setVisibility(View.VISIBLE); }
    private void startLivePreview() {
        // The selection may have changed or the screen paused during the 800 ms delay.
        if (!active || selected == null || !"live".equals(selected.type)) return;
        // With no current account or no stream URL, the preview is skipped silently.
        try { Account account = Account.current(activity); if (account == null) return; String streamUrl = account.streamUrl("live", selected.itemId, selected.extension); if (streamUrl == null) return;
            // livePlayer is set before the listeners, so their identity checks can recognise this
            // player.
            PlaybackController player = new PlaybackController(activity, null, true); livePlayer = player;
            // Callbacks compare against livePlayer, so events from a released older player are
            // ignored. The artwork hides only after a frame has been drawn.
            player.addPreviewListener(new Player.Listener() { public void onRenderedFirstFrame() { if (livePlayer == player && active) { liveRendered = true; image.setVisibility(View.GONE); } } public void onPlayerError(PlaybackException error) { if (livePlayer == player) liveUnavailable(); } });
            // If the surface is not ready yet, surfaceCreated attaches it later.
            video.setVisibility(View.VISIBLE); if (video.getHolder().getSurface().isValid()) player.setVideoSurfaceHolder(video.getHolder());
            player.load(0, streamUrl, account.demo); player.restartPlayback(); player.play();
            // If no frame is drawn within 15 seconds, the preview is abandoned as unavailable.
            handler.postDelayed(() -> { if (livePlayer == player && !liveRendered) liveUnavailable(); }, 15_000);
        } catch (Exception e) { liveUnavailable(); }
    }
    /**
     * Releases the player and tells the user that opening the item still works.
     */
    private void liveUnavailable() {
        stopVideo(); hint.setText("Preview unavailable · Press OK to watch");
    }
    /**
     * Applies only to the item still selected on an active screen; the first candidate is loaded
     * while the current image is kept.
     */
    public void updateArtwork(MediaItem item, JSONObject apiItem) {
        if (!active || selected != item) return;
        java.util.ArrayList<String> candidates = ArtworkPicker.buildCandidates(item, apiItem);
        if (!candidates.isEmpty()) setArtwork(image, candidates.get(0), true);
    }
    private void setArtwork(final ImageView target, final String url) { setArtwork(target, url, false); }
    private void setArtwork(final ImageView target, final String url, boolean keepCurrent) {
        // The tag records the latest requested URL for this view. Without keepCurrent, the view is
        // cleared until the download finishes.
        target.setTag(url); Bitmap cached = TextUtils.isEmpty(url) ? null : artwork.get(url); if (cached != null || !keepCurrent) target.setImageBitmap(cached);
        // No download is started when the bitmap is cached, the URL is empty or pending, or it
        // uses a scheme other than http, https or demo.
        if (cached != null || TextUtils.isEmpty(url) || pending.contains(url) || (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("demo://"))) return;
        // Demo URLs load through LibraryUtils, and the rest download with 5-second timeouts; any
        // failure leaves null, which is not cached, so a later call retries. On the main thread
        // the main image updates only if its tag still matches, and list icons refresh through
        // notifyDataSetChanged.
        pending.add(url); images.execute(() -> { Bitmap loaded = null; HttpURLConnection connection = null; try { if (url.startsWith("demo://")) { loaded = LibraryUtils.loadPoster(activity, url, true); } else { connection = (HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setRequestProperty("User-Agent", "NexaTV/1.0 (Android)"); try (InputStream input = connection.getInputStream()) { BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; loaded = BitmapFactory.decodeStream(input, null, options); } } } catch (Exception ignored) { } finally { if (connection != null) connection.disconnect(); } final Bitmap result = loaded; handler.post(() -> { pending.remove(url); if (result != null) { artwork.put(url, result); if (url.equals(image.getTag())) image.setImageBitmap(result); adapter.notifyDataSetChanged(); } }); });
    }
    // Focuses the navigation entry for the current tab; entries after the first sit one slot further on.
    private void focusSearchNavigation() {
        if (searchMode) {
            ViewGroup navigation = activity.navigation;
            if (navigation != null) {
                // For example, tab 0 uses child 0 and tab 2 uses child 3.
                View entry = navigation.getChildAt(tab != 0 ? tab + 1 : tab);
                if (entry != null && entry.requestFocus()) return;
            }
        }
        // Reached outside search mode, with no navigation container, or when the entry refuses
        // focus.
        ZivoraFavorites.focusNavigation(activity);
    }
}
