/*
 * Shows a grid of library titles for a folder, watch history or search, chosen from intent extras,
 * and loads it in pages on a shared background pool. Two modes are handed elsewhere: a favorites
 * request redirects to MyListActivity, and global search gives the screen to a FavoritesScreen
 * whose pause, resume and destroy follow this activity. reload increments loadGeneration, clears
 * items and asks for the first page. loadPage passes the generation, start offset and query to a
 * BrowseLoadTask. The adapter, listeners and task are each constructed with this activity, whose
 * state lives in public fields; refreshFocus redraws the card highlight from focusedIndex.
 */
package tv.dorsavik.iptv;

import app.ui.BaseActivity2;
import app.ui.BrowseLayoutListener;
import app.ui.BrowseLoadTask;
import app.ui.DispatchRunnable;
import app.ui.FocusChangeDispatcher;
import app.ui.RoundedBackground;
import app.ui.KeyHandler;
import app.ui.ListItemClickListener;
import app.ui.MultiListAdapter;
import app.ui.PosterCardView;
import app.ui.DisplayUtil;
import app.ui.ScrollLoadListener;
import app.ui.TextWatcherAdapter;
import app.ui.SelectionListener;
import app.ui.SideMenuController;
import app.ui.UiHelper;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BrowseActivity extends BaseActivity2 {
    public static final int DEFAULT_STATE = 0;
    public GridView grid;
    public MultiListAdapter adapter;
    /**
     * Loaded rows in display order; its size is the start offset of the next page request.
     */
    public final ArrayList items = new ArrayList<>();
    public String folder;
    public boolean favoritesOnly, historyMode, searchMode;
    public boolean globalSearch;
    public String query = "";
    public EditText searchBox;
    public int columnCount, tileWidth;
    /**
     * loading blocks overlapping page requests and hasMore stops requests after the last page;
     * reload resets both.
     */
    public boolean loading, hasMore = true;
    /**
     * Incremented by every reload, so a task's captured generation differs from this field once a
     * newer reload has begun.
     */
    public int loadGeneration;
    /**
     * Adapter position of the focused card, compared against visible children in refreshFocus.
     */
    public int focusedIndex;
    public DispatchRunnable itemBuilder;

    @Override
    public void onPause() {
        // searchScreen is set only for global search, so in other modes these lifecycle forwards
        // do nothing.
        if (searchScreen != null) searchScreen.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (searchScreen != null) searchScreen.resume();
    }

    @Override
    public void onDestroy() {
        if (searchScreen != null) searchScreen.destroy();
        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Favorites are shown on the My list screen.
        if (getIntent().getBooleanExtra("favorites", false)) {
            startActivity(new Intent(this, MyListActivity.class));
            finish();
            // The early return leaves grid, adapter and content unset, so nothing below runs in
            // this mode.
            return;
        }
        folder = getIntent().getStringExtra("folder");

        favoritesOnly = getIntent().getBooleanExtra("favorites", false);

        searchMode = getIntent().getBooleanExtra("search", false);
        // Global search needs both extras; search alone keeps the per-type grid below.
        globalSearch = searchMode && getIntent()
                .getBooleanExtra("global_search", false);
        if (globalSearch) {
            // The early return skips building the grid, so in this mode reload relies on its
            // searchScreen branch and refreshFocus on its null-grid check.
            setupContent();
            searchScreen = new FavoritesScreen(this);
            searchScreen.build(); return;
        }

        historyMode = getIntent().getBooleanExtra("history", false);
        setupContent();
        content.setPadding(DisplayUtil.dpToPx(this, 24), DisplayUtil.dpToPx(this, 75),
                DisplayUtil.dpToPx(this, 35), 0);
        progressView.setVisibility(View.VISIBLE);

        // Live channels get 5 columns and other types 6.
        columnCount = type.equals("live") ? 5 : 6;
        tileWidth = DisplayUtil.dpToPx(this, 190);

        LinearLayout container = UiHelper.createColumn(this);
        content.addView(container, new FrameLayout.LayoutParams(-1, -1));
        if (searchMode) {
            query = getIntent().getStringExtra("query");
            // A missing query extra becomes empty, so its length can position the cursor below.
            if (query == null) query = "";
            searchBox = new EditText(this);
            SearchKeyboard.install(searchBox);
            searchBox.setSingleLine(true); searchBox.setTextColor(Color.WHITE);
            searchBox.setHintTextColor(0xFF879CAB); searchBox.setHint(globalSearch
                    ? "Search movies, series and channels" : "Search " + (type.equals("vod")
                    ? "movies" : type.equals("live") ? "channels" : "series"));
            searchBox.setTextSize(15); Translation.setText(searchBox, query);
            // Puts the cursor after the prefilled text, e.g. the query news places it at 4.
            searchBox.setSelection(query.length());
            searchBox.setPadding(DisplayUtil.dpToPx(this, 18), 0, DisplayUtil.dpToPx(this, 18), 0);
            searchBox.setBackground(new RoundedBackground(searchBox, 24, true));
            LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                    -1, DisplayUtil.dpToPx(this, 48));
            searchParams.rightMargin = DisplayUtil.dpToPx(this, 90);
            container.addView(searchBox, searchParams);
            searchBox.addTextChangedListener(new TextWatcherAdapter(0, this));
            searchBox.requestFocus();
            SearchKeyboard.openWhenReady(searchBox);
        } else {
            String title = getIntent().getStringExtra("title");
            // Without a title extra the heading follows the mode, with history ahead of favorites
            // and both ahead of the content type.
            if (title == null) title = historyMode ? "History" : favoritesOnly ? "Favorites" :
                    type.equals("vod") ? "Movies" : type.equals("live") ? "Live TV" : "Series";
            TextView summary = UiHelper.createTextView(this, title, 18, 0xFFF2F6FB);
            summary.setTag("browse-folder-title");
            summary.setSingleLine(true); summary.setEllipsize(android.text.TextUtils.TruncateAt.END);
            summary.setContentDescription(title);
            summary.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            summary.setTextDirection(android.view.View.TEXT_DIRECTION_FIRST_STRONG);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(this, 36));
            params.rightMargin = DisplayUtil.dpToPx(this, 90);
            container.addView(summary, params);
        }
        UiHelper.addSpacer(container, 15);

        grid = new GridView(this);
        grid.setVerticalScrollBarEnabled(false);
        grid.setHorizontalScrollBarEnabled(false);
        grid.setNumColumns(columnCount);
        grid.setHorizontalSpacing(DisplayUtil.dpToPx(this, 12));
        grid.setVerticalSpacing(DisplayUtil.dpToPx(this, 12));
        grid.setPadding(DisplayUtil.dpToPx(this, 4), DisplayUtil.dpToPx(this, 5),
                DisplayUtil.dpToPx(this, 4), DisplayUtil.dpToPx(this, type.equals("live") ? 52 : 16));
        grid.setClipToPadding(false);

        // A transparent selector hides the grid's own highlight; refreshFocus marks the focused
        // card instead.
        grid.setSelector(new ColorDrawable(0));
        // Height 0 with weight 1 lets the grid take all the space left under the heading.
        container.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView empty = UiHelper.createTextView(this, searchMode ? "Search your library" :
                favoritesOnly ? "Your saved titles will appear here" :
                historyMode ? "Your watch history will appear here" :
                        "No titles in this folder", 17, 0xFFBACDDA);
        empty.setPadding(0, DisplayUtil.dpToPx(this, 45), 0, 0);
        container.addView(empty);
        // The grid shows this text whenever the adapter is empty, including while the first page
        // is still loading.
        grid.setEmptyView(empty);

        adapter = new MultiListAdapter(0, this);
        grid.setAdapter(adapter);

        grid.addOnLayoutChangeListener(new BrowseLayoutListener(this, 0));

        grid.setOnItemClickListener(new ListItemClickListener(0, this));
        grid.setOnItemSelectedListener(new SelectionListener(0, this));
        grid.setOnFocusChangeListener(new FocusChangeDispatcher(0, this));
        grid.setOnKeyListener(new KeyHandler(0, this));
        grid.setOnScrollListener(new ScrollLoadListener(0, this));

        reload();
    }

    @Override
    public final void refreshContent() {
        // Reloads only an empty screen, so pages already loaded are kept.
        if (items.isEmpty()) reload();
    }

    @Override
    public final String getPageTitle() {
        if (getIntent().getBooleanExtra("global_search", false)) return "Search";
        return super.getPageTitle();
    }

    @Override
    public final void handleBack() {
        // The side menu gets the first chance to consume the back press.
        SideMenuController sideMenu = this.navigator;
        if (sideMenu != null && sideMenu.handleBack()) return;
        // Remember that the user left from the search screen.
        if (searchScreen != null) ZivoraHome.returnToSearch = true;
        // CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity instance instead of
        // stacking a new one, and that instance receives the restore_home extra.
        startActivity(new Intent(this, HomeActivity.class).putExtra("restore_home", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Modes are checked in order: search, then history, then favorites, then the title extra, with
     * All folders as the default.
     */
    public final String getBrowseTitle() {
        if (searchMode) return "Search";

        if (historyMode) return "History";

        if (favoritesOnly) return "Favorites";

        return getIntent().getStringExtra("title") == null ? "All folders" : getIntent().getStringExtra("title");
    }

    public final void reload() {
        if (searchScreen != null) { searchScreen.refresh(); return; }
        // The generation bump comes before the request, and loading is forced to false so a task
        // still running from the old generation cannot block the new first page.
        loadGeneration++; items.clear(); hasMore = true; loading = false; adapter.notifyDataSetChanged(); loadPage(true);
    }

    public final void loadPage(boolean initial) {
        // Drops duplicate requests while a page is in flight and after the last page was reached.
        if (loading || !hasMore) return;
        // The query is captured now, so text typed afterwards belongs to a later load.
        loading = true; final int generation = loadGeneration; final int start = items.size(); final String searchText = query;
        UiHelper.loaderPool.execute(new BrowseLoadTask(this, searchText, start, generation, initial));
    }

    public final void refreshFocus() {
        if (grid == null) return;
        // Only visible cards are children, so a child's adapter position is the first visible
        // position plus its index, e.g. first visible 12 and child 3 give position 15.
        for (int childIndex = 0; childIndex < grid.getChildCount(); childIndex++) {
            View child = grid.getChildAt(childIndex);
            if (child instanceof PosterCardView) {
                ((PosterCardView) child).setHighlighted(grid.hasFocus() &&
                        grid.getFirstVisiblePosition() + childIndex == focusedIndex);
            }
        }
    }

    /**
     * Non-null only in global search mode.
     */
    private FavoritesScreen searchScreen;
}
