/*
 * Builds and runs the main browsing screen for live TV, movies and series. rebuildHome either
 * fills the content area with a full-screen LiveTvLayout or builds a vertical scroll page: a hero
 * frame (title, kicker, meta, description and three dock buttons) over the shared backdrop state
 * in DisplayUtil, followed by horizontal shelves of poster cards. When a card gets focus,
 * showHeroItem sets selectedItem and heroKey, picks a cached bitmap and posts a delayed refresh
 * task; loadHeroArtwork fetches richer artwork only once heroArtworkReady is set and the hero is
 * still scrolled into view. In the home section, the Live TV Favorites, Trending, Latest Movies
 * and Latest Series shelves each sit in their own container, their visibility follows the focused
 * shelf, and a HomeTrailer can play previews inside the hero frame. Lifecycle callbacks stop every
 * preview and cancel hero loads on pause, and rebuild the page on resume when watch history or
 * favorites have changed.
 */
package tv.dorsavik.iptv;

import app.ui.ApiCompat;
import app.ui.ArtworkCache;
import app.ui.AlwaysTrueSupplier;
import app.ui.BaseActivity2;
import app.ui.CallbackAdapter;
import app.ui.CategoryGroup;
import app.ui.DispatchTask;
import app.ui.DpadNavListener;
import app.ui.FocusChangeDispatcher;
import app.ui.FocusStyler;
import app.ui.FolderPicker;
import app.ui.HomeActions;
import app.ui.HomeBitmapCallback;
import app.ui.HomeKeyListener;
import app.ui.HomeNavigationTask;
import app.ui.ArtworkPicker;
import app.ui.ItemClickListener;
import app.ui.LabelledValue;
import app.ui.LibrarySync;
import app.ui.LibraryUtils;
import app.ui.LivePreview;
import app.ui.LiveTvLayout;
import app.ui.LongClickHandler;
import app.ui.MediaItem;
import app.ui.MenuActionRunnable;
import app.ui.ObservableScrollView;
import app.ui.PageLoader;
import app.ui.PosterCardView;
import app.ui.PrefsHelper;
import app.ui.ResponseCache;
import app.ui.RoundedBackground;
import app.ui.DisplayUtil;
import app.ui.ShelfFocusListener;
import app.ui.ShelfLayoutListener;
import app.ui.SideMenuController;
import app.ui.StartupIntro;
import app.ui.UiUpdateRunnable;
import app.ui.IconView;
import app.ui.UiHelper;
import app.ui.Account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Most state is kept in public fields because helper objects are handed this activity in their
 * constructors, among them HomeActions, CallbackAdapter, ShelfFocusListener, DpadNavListener and
 * HomeKeyListener.
 */
public class HomeActivity extends BaseActivity2 {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * CategoryGroup entries waiting to become shelves. loadShelves takes them in order, starting
     * at shelfIndex, and that index carries over between calls.
     */
    public final ArrayList shelves = new ArrayList();
    public int shelfIndex;
    /**
     * Holds "type:itemId" for the hero item, or "" when none is shown. showHeroItem compares
     * against it to skip reloading the same item, and passes it to HomeBitmapCallback and
     * DispatchTask.
     */
    public String heroKey = "";
    public MediaItem selectedItem;
    /**
     * Details for the hero item, taken from ResponseCache.peekCached. It stays null until they are
     * known, and loadHeroArtwork waits for it unless heroArtworkFailed is set.
     */
    public JSONObject heroInfo;
    public Bitmap heroBitmap;
    /**
     * True when the bitmap is at least 1.25 times as wide as it is tall. For example, 1280x720
     * gives 1280 >= 900, which is true, while a 500x750 poster gives false.
     */
    public boolean heroLandscape;
    /**
     * Posted 280 ms after each showHeroItem call. Every new selection removes the previous task
     * first, so only the latest selection's task runs.
     */
    public DispatchTask heroRefreshTask;
    public boolean heroArtworkReady;
    public boolean heroArtworkFailed;
    /**
     * Set while the hero item's details load; updatePreviewState shows it.
     */
    public boolean previewPending;
    public PageLoader artworkLoader;
    public HomeNavigationTask navigationTask;
    /**
     * The candidate list most recently handed to ArtworkPicker.loadArtwork. Resetting it to empty
     * lets the next loadHeroArtwork call start a new load.
     */
    public List heroCandidates = Collections.emptyList();
    /**
     * Comes from the "section" extra or falls back to type. Note that isHomeSection reads the
     * intent extra, not this field.
     */
    public String section = "home";
    public LiveTvLayout liveTv;
    public ObservableScrollView scrollView;
    public LinearLayout shelfContainer;
    /**
     * Set when onEnter arrives while the side menu is open. onReturn clears it and posts the
     * deferred work.
     */
    public boolean pendingRebuild;
    public boolean shelvesLoading;
    /**
     * The grid MediaBrowser shows in the movies and series sections.
     */
    public GridView activeList;
    private FrameLayout heroFrame;
    private View heroDetails;
    private HomeTrailer homeTrailer;
    private boolean homePreviewPlaying;
    private View previewShade;
    private LinearLayout favoriteContainer;
    private LinearLayout movieContainer;
    private LinearLayout trendingContainer;
    private LinearLayout seriesContainer;
    public TextView heroTitle;
    public TextView heroKicker;
    public TextView heroMeta;
    public TextView heroDescription;
    public TextView watchButton;
    public FrameLayout favoriteButton;
    private ImageView heroChannelLogo;
    /**
     * Incremented on every rebuild, on both the live and the shelf paths. rebuildHome hands the
     * shelf-path value to the background UiUpdateRunnable.
     */
    public int generation;
    /**
     * One list of cards per shelf. Its index is the shelfPosition given to each card's
     * DpadNavListener.
     */
    public final ArrayList shelfRows = new ArrayList();
    /**
     * Hero buttons in the order watch, details, favorites. Each one's index here is the one passed
     * to its HomeKeyListener.
     */
    public final ArrayList dockButtons = new ArrayList();
    public View pendingView;
    /**
     * Set once focus has rested on pendingView long enough for its preview.
     */
    public boolean focusSettled;
    public Runnable pendingTask;
    /**
     * Snapshot of the active profile's favorites preferences map, taken at the last rebuild.
     * onResume compares the current map with it.
     */
    private Map favoriteState;
    private LivePreview livePreview;
    /**
     * Snapshot of LibraryUtils.getHistoryChangedAt from the last rebuild. onResume compares the
     * current value with it to decide whether to rebuild.
     */
    public long historyChangedAt;
    /**
     * Title of the focused home shelf, or null. While it is null, updateHomeShelf shows every
     * container.
     */
    private String activeHomeShelf;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "section" extra falls back to type, and "home" is stored as "vod".
        final String intentSection = getIntent().getStringExtra("section");
        section = intentSection != null ? intentSection : type;
        if (section.equals("home")) section = "vod";
        rebuildHome();
        StartupIntro.show(this);
        // Library sync runs now and is scheduled again only when Account.current returns an
        // account.
        if (Account.current(this) != null) {
            LibrarySync.startSyncNow(this, false);
            LibrarySync.scheduleNextSync(this);
        }
        final Intent intent = getIntent();
        StartupFavorite.start(this);
        // The guide may be opened straight from the launching intent, after the home page is
        // built.
        EpgGuide.openFromIntent(this, intent);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each new intent is first offered to the guide, before any routing below.
        EpgGuide.openFromIntent(this, intent);
        if (navigator != null) navigator.closeMenu();
        // Returns before setIntent, so getIntent still holds the earlier intent and isHomeSection
        // keeps answering for the earlier section.
        if (intent.getBooleanExtra("restore_home", false)) {
            restoreHome();
            return;
        }
        setIntent(intent);
        String intentType = intent.getStringExtra("type");
        if (intentType != null) type = intentType;
        String intentSection = intent.getStringExtra("section");
        // Unlike onCreate, a "home" section here falls back to type instead of becoming "vod".
        section = intentSection != null && !intentSection.equals("home") ? intentSection : type;
        // A new side menu is built for the possibly changed type, and the old dock view is taken
        // out of root before attachContent runs again.
        navigator = new SideMenuController(this, root, type);
        if (dock != null) root.removeView(dock);
        attachContent();
        rebuildHome();
    }

    @Override
    public final void onEnter() {
        // Nothing can be rebuilt until content exists.
        if (content == null) {
            return;
        }
        // Rebuilding under an open side menu is put off until onReturn.
        if (navigator != null && navigator.isMenuShowing()) {
            pendingRebuild = true;
            return;
        }
        rebuildHome();
    }

    @Override
    public final void onReturn() {
        if (liveTv != null) {
            // The folder list is refreshed while keeping its last selected id, then the live
            // preview is turned back on.
            liveTv.folderList.refresh(liveTv.folderList.lastSelectedId);
            liveTv.previewActive = true;
            liveTv.updatePreview();
        }
        if (pendingRebuild) {
            pendingRebuild = false;
            // The deferred work from onEnter is posted to the handler through HomeActions code 0
            // instead of being run inline.
            handler.post(new HomeActions(this, 0));
        }
    }

    @Override
    public final void onLeave() {
        if (liveTv != null) {
            liveTv.previewActive = false;
            liveTv.preview.setActive(false);
        }
    }

    @Override
    public final void onPause() {
        // Every preview source is stopped here: the Zivora trailer, the screensaver, the home
        // trailer, the hero live preview and the live layout's preview. After that, pending focus
        // actions and hero work are cancelled.
        ZivoraHome.stopTrailer(this);
        Screensaver.stop(this);
        stopHomeTrailer();
        if (livePreview != null) livePreview.setActive(false);
        if (liveTv != null) {
            liveTv.previewActive = false;
            liveTv.preview.setActive(false);
        }
        cancelPendingAction();
        if (heroRefreshTask != null) handler.removeCallbacks(heroRefreshTask);
        cancelHeroLoads();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Poster progress is refreshed first, because a player may have changed saved positions.
        PosterProgress.refresh(content);
        Screensaver.resume(this);
        // A rebuild happens only when the history timestamp or the favorites map differs from the
        // snapshot taken at the last rebuild, content exists and the live layout is not showing.
        // Adding one favorite changes the map, and equals then fails.
        if ((historyChangedAt != LibraryUtils.getHistoryChangedAt(this)
            || !readFavoriteState().equals(favoriteState)) && content != null && liveTv == null) {
            rebuildHome();
        }
        if (liveTv != null) {
            liveTv.previewActive = true;
            // The returningFromPlayer flag is used once: it is cleared, and the layout goes back
            // to its folders.
            if (liveTv.returningFromPlayer) {
                liveTv.returningFromPlayer = false;
                liveTv.returnToFolders();
            }
            liveTv.updatePreview();
        }
        // Reapplies the backdrop fade for the current scroll position, which may have changed
        // while paused.
        if (scrollView != null) updateHeroScroll(scrollView.getScrollY());
        if (heroBitmap != null) DisplayUtil.setBackgroundBitmap(heroBitmap, false);
        // heroKey still matches, so showHeroItem skips the cache lookup but resets the texts and
        // restarts the refresh task.
        if (selectedItem != null && !type.equals("live")) showHeroItem(selectedItem);
        if (HomeActivity.this.isHomeSection()) ZivoraHome.attach(HomeActivity.this);
    }

    @Override
    public final void handleBack() {
        // Back on live TV checks its cases in order: focus in the guide returns to the channel,
        // heart mode exits, focus in the channel list or its header goes to liveTv.handleBack, and
        // anything else runs the side menu's action 2, the same one openSection uses for "home".
        if (liveTv != null) {
            if (liveTv.guide.hasFocus()) {
                liveTv.focusChannel();
                return;
            }
            if (liveTv.heartMode) {
                liveTv.exitHeartMode();
                return;
            }
            if (liveTv.channelList.hasFocus() || liveTv.channelsHeader.hasFocus()) {
                liveTv.handleBack();
                return;
            }
            new MenuActionRunnable(navigator, 2).run();
            return;
        }
        // Outside live TV, Back closes an open side menu through the base class, and otherwise
        // ends the activity.
        if (navigator != null && navigator.isMenuShowing()) {
            super.handleBack();
            return;
        } else {
            finish();
            return;
        }
    }

    /**
     * The top bar, then the account actions of the home section (HomeHeader), which join its
     * navigation targets. Outside the home section HomeHeader removes them.
     */
    @Override
    public final void attachContent() {
        super.attachContent();
        // A long press on the Home entry opens Customize Latest (LongClickHandler 1 shows the menu
        // of the section at index 1).
        for (View entry : navigationTargets) {
            if ("Home".contentEquals(((TextView) entry).getText())) entry.setOnLongClickListener(new LongClickHandler(this, new String[]{"Home", "latest"}, 1));
        }
        HomeHeader.attach(this, navigationTargets);
    }

    /**
     * Goes to a section of this screen: "home" as the side menu's Home entry does, any other one
     * (live, vod, series, latest) by its own type and section. An existing HomeActivity is reused.
     */
    public final void openSection(String route) {
        if (route.equals("home")) {
            new MenuActionRunnable(navigator, 2).run();
            return;
        }
        navigator.closeMenu();
        // Type is the route itself for "live" and "series", and "vod" for anything else. For
        // example, "latest" opens with type "vod" and section "latest".
        startActivity(new Intent(this, HomeActivity.class)
            .putExtra("type", route.equals("live") || route.equals("series") ? route : "vod")
            .putExtra("section", route)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Until the hero item's details arrive the description says they are loading.
     */
    public final void updatePreviewState() {
        // Only shown while the details are pending and heroInfo has not arrived yet.
        if (previewPending && heroInfo == null && heroDescription != null) {
            Translation.setText(heroDescription, "Loading information…");
        }
    }

    /**
     * Back from Browse or My List: the screen is shown as it was left, without a rebuild. In the
     * home section onResume attaches the overlay again.
     */
    public final void restoreHome() {
        restoreFocus();
    }

    /**
     * Clears the hero and backdrop state, then builds either the live layout or the
     * hero-plus-shelves page for the current type.
     */
    public final void rebuildHome() {
        // When ZivoraMovies or MediaBrowser takes over the screen, hero and preview references are
        // dropped so later calls find no stale views. The snapshots are also refreshed, so
        // onResume sees nothing changed.
        if (ZivoraMovies.showIfRequested(this) || MediaBrowser.showIfRequested(this)) {
            selectedItem = null;
            scrollView = null;
            heroBitmap = null;
            liveTv = null;
            livePreview = null;
            heroFrame = null;
            heroChannelLogo = null;
            historyChangedAt = LibraryUtils.getHistoryChangedAt(this);
            favoriteState = readFavoriteState();
            return;
        }
        // From here on the shelf or live page is built, so the home trailer and shelf containers
        // from the previous build are discarded.
        stopHomeTrailer();
        homeTrailer = null;
        favoriteContainer = null;
        movieContainer = null;
        trendingContainer = null;
        seriesContainer = null;
        activeHomeShelf = null;
        historyChangedAt = LibraryUtils.getHistoryChangedAt(this);
        favoriteState = readFavoriteState();
        cancelHeroLoads();
        ArtworkCache.trackActivity(this);
        heroKey = "";
        selectedItem = null;
        // building stays true until a layout is complete; it is cleared at the end of each path.
        building = true;
        if (heroRefreshTask != null) handler.removeCallbacks(heroRefreshTask);
        // Reset the shared backdrop state and redraw every view that shows it
        DisplayUtil.generation++;
        DisplayUtil.sceneBitmap = null;
        DisplayUtil.backgroundBitmap = null;
        DisplayUtil.fullscreen = true;
        DisplayUtil.alpha = 1.0f;
        DisplayUtil.clipTop = -1;
        DisplayUtil.clipBottom = -1;
        // The loop walks a copy of the key set and skips null keys.
        Set backdropViews = DisplayUtil.views.keySet();
        ArrayList views = new ArrayList(backdropViews);
        for (int i = 0; i < views.size(); i++) {
            View view = (View) views.get(i);
            if (view != null) view.invalidate();
        }
        heroBitmap = null;
        if (header != null) header.setVisibility(type.equals("live") ? View.GONE : View.VISIBLE);
        // Focus moves to content before its children are removed, so it rests on a view that
        // survives removeAllViews.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        // The old live layout's preview is switched off before the reference is dropped.
        if (liveTv != null) {
            liveTv.previewActive = false;
            liveTv.preview.setActive(false);
        }
        liveTv = null;
        content.setPadding(0, 0, 0, 0);
        if (dock != null) dock.setVisibility(View.VISIBLE);

        // The live path replaces everything with a full-screen LiveTvLayout, hides the dock and
        // clears the backdrop, then returns without building shelves.
        if (type.equals("live")) {
            generation++;
            selectedItem = null;
            heroKey = "";
            shelfRows.clear();
            dockButtons.clear();
            content.removeAllViews();
            scrollView = null;
            focusTarget = null;
            DisplayUtil.setBackgroundBitmap(null, true);
            content.setPadding(0, 0, 0, 0);
            if (dock != null) dock.setVisibility(View.GONE);
            liveTv = new LiveTvLayout(this);
            content.addView(liveTv, new FrameLayout.LayoutParams(-1, -1));
            building = false;
            liveTv.previewActive = true;
            liveTv.updatePreview();
            // Posted on the live layout so it runs after the layout is attached.
            liveTv.post(new HomeActions(this, 1));
            return;
        }

        // The generation for this build is captured and handed to the background loader below.
        final int buildGeneration = ++generation;
        content.removeAllViews();
        shelfRows.clear();
        shelves.clear();
        shelfIndex = 0;
        dockButtons.clear();
        focusTarget = null;
        scrollView = new ObservableScrollView(this);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        scrollView.setClipChildren(false);
        // 24dp side padding and 30dp bottom padding. Clipping is off, so focused cards can draw
        // outside their bounds.
        final int pageLeft = DisplayUtil.dpToPx(this, 24.0f);
        scrollView.setPadding(pageLeft, 0, pageLeft, DisplayUtil.dpToPx(this, 30.0f));
        shelfContainer = UiHelper.createColumn(this);
        shelfContainer.setClipChildren(false);
        shelfContainer.setClipToPadding(false);
        scrollView.addView(shelfContainer, new FrameLayout.LayoutParams(-1, -2));
        content.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        // Starts the backdrop at its unscrolled state, with full alpha.
        updateHeroScroll(0);
        scrollView.setScrollListener(new CallbackAdapter(2, this));

        heroFrame = new FrameLayout(this);
        heroFrame.setClipChildren(false);
        // The shade is added before the details column, so it draws beneath the text.
        addPreviewShade(heroFrame);
        // The hero frame is new, so any earlier live preview belongs to a discarded view.
        // showLivePreview creates a fresh one when needed.
        livePreview = null;
        shelfContainer.addView(heroFrame, new LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(this, 296.0f)));
        final LinearLayout details = UiHelper.createColumn(this);
        heroDetails = details;
        details.setGravity(Gravity.BOTTOM);
        details.setClipChildren(true);
        details.setClipToPadding(true);
        // In the home section the width is a quarter of the screen minus 24dp; at density 1 on a
        // 1920px screen that is 480 - 24 = 456px. Elsewhere it is a fixed 416dp.
        final int detailsWidth = isHomeSection()
                ? getResources().getDisplayMetrics().widthPixels / 4 - DisplayUtil.dpToPx(this, 24.0f)
                : DisplayUtil.dpToPx(this, 416.0f);
        final FrameLayout.LayoutParams detailsParams = new FrameLayout.LayoutParams(
                detailsWidth, DisplayUtil.dpToPx(this, 256.0f), Gravity.BOTTOM | Gravity.LEFT);
        detailsParams.bottomMargin = DisplayUtil.dpToPx(this, 16.0f);
        heroFrame.addView(details, detailsParams);
        heroTitle = UiHelper.createTextView(this, getPageTitle(), 30, 0xFFF2F6FB);
        heroTitle.setGravity(Gravity.LEFT);
        heroTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heroTitle.setMaxLines(2);
        heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        heroTitle.setLineSpacing(DisplayUtil.dpToPx(this, -2.0f), 1.0f);
        heroTitle.setShadowLayer(8.0f, 0.0f, 2.0f, 0x66000000);
        // heroTitle is not added to details in this method. Both are passed to
        // HomeChannelLogo.attach, which returns the logo view that showHeroItem updates.
        heroChannelLogo = HomeChannelLogo.attach(this, details, heroTitle);
        UiHelper.addSpacer(details, 12);
        heroKicker = UiHelper.createTextView(this, getPageTitle(), 13, 0xFFD0E1EE);
        heroKicker.setMaxLines(1);
        heroKicker.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(heroKicker);
        UiHelper.addSpacer(details, 7);
        heroMeta = UiHelper.createTextView(this, "", 13, 0xFFFFFFFF);
        heroMeta.setMaxLines(1);
        heroMeta.setEllipsize(TextUtils.TruncateAt.END);
        details.addView(heroMeta);
        UiHelper.addSpacer(details, 10);
        heroDescription = UiHelper.createTextView(this, "", 13, 0xFFD5DFE9);
        heroDescription.setMaxLines(2);
        heroDescription.setEllipsize(TextUtils.TruncateAt.END);
        heroDescription.setLineSpacing(DisplayUtil.dpToPx(this, 3.0f), 1.0f);
        details.addView(heroDescription);
        UiHelper.addSpacer(details, 19);
        LinearLayout heroButtons = new LinearLayout(this);
        heroButtons.setGravity(Gravity.CENTER_VERTICAL);
        details.addView(heroButtons);
        // The watch button is added to dockButtons first, so it gets key index 0.
        watchButton = UiHelper.createButton(this, "▶  Watch now", new HomeActions(this, 3));
        watchButton.setTextColor(0xFFFFFFFF);
        watchButton.setTextSize(12.0f);
        watchButton.setPadding(DisplayUtil.dpToPx(this, 12.0f), DisplayUtil.dpToPx(this, 5.0f),
            DisplayUtil.dpToPx(this, 12.0f), DisplayUtil.dpToPx(this, 5.0f));
        watchButton.setBackground(new RoundedBackground(watchButton, 25.0f, false));
        watchButton.setOnFocusChangeListener(new FocusChangeDispatcher(5, this));
        heroButtons.addView(watchButton, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 126.0f), DisplayUtil.dpToPx(this, 34.0f)));
        dockButtons.add(watchButton);
        addHeroButton(heroButtons, "info", "Details", new HomeActions(this, 6));
        favoriteButton = addHeroButton(heroButtons, "plus", "Favorites", new HomeActions(this, 7));
        // Key listeners are attached only after all three buttons exist, so each gets its final
        // index (0 to 2).
        for (int i = 0; i < dockButtons.size(); i++) {
            ((View) dockButtons.get(i)).setOnKeyListener(new HomeKeyListener(this, i));
        }
        building = false;
        // The focus_dock extra sends focus through the navigation path to the watch button.
        // Otherwise the button simply requests focus.
        if (getIntent().getBooleanExtra("focus_dock", false)) {
            focusTarget = watchButton;
            focusNavigation();
        } else {
            watchButton.requestFocus();
        }
        // The favorites container is added right after the hero, so it comes before Trending and
        // the shelves loaded later.
        if (isHomeSection()) {
            addFavoriteChannels();
            HomeTrending.attach(this);
        }
        // The remaining shelves load on loaderPool, tagged with section, type and the generation
        // of this build.
        UiHelper.loaderPool.execute(new UiUpdateRunnable(this, section, type, buildGeneration, 1));
        if (isHomeSection()) ZivoraHome.attach(this);
    }

    /**
     * Adds a 31dp icon button with a 9dp gap and a centered 16dp icon. Its place in dockButtons
     * follows call order.
     */
    public final FrameLayout addHeroButton(LinearLayout row, String icon, final String title, Runnable action) {
        FrameLayout button = UiHelper.createIconButton(this, icon, title, action);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 31.0f), DisplayUtil.dpToPx(this, 31.0f));
        params.leftMargin = DisplayUtil.dpToPx(this, 9.0f);
        row.addView(button, params);
        final FrameLayout iconFrame = button;
        iconFrame.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(
            DisplayUtil.dpToPx(this, 16.0f), DisplayUtil.dpToPx(this, 16.0f), Gravity.CENTER));
        dockButtons.add(button);
        button.setOnFocusChangeListener(new FocusStyler(this, button, title, 0));
        return button;
    }

    public final void updateFavoriteButton() {
        if (favoriteButton == null) return;
        // With no selected item the button shows "plus".
        final boolean favorite = selectedItem != null && LibraryUtils.isFavorite(this, selectedItem);
        IconView icon = (IconView) favoriteButton.getChildAt(0);
        icon.iconName = favorite ? "check" : "plus";
        icon.invalidate();
        favoriteButton.setContentDescription(favorite ? "Remove from Favorites" : "Add to Favorites");
    }

    public final void updateHeroScroll(int y) {
        // Progress is scroll offset over 240dp, and alpha is 1 - progress. At density 1 with y =
        // 120, alpha is 0.5 and the second clip value is 384 - 120 = 264. Once y reaches 240dp the
        // artwork load is skipped.
        final float progress = (float) y / DisplayUtil.dpToPx(this, 240.0f);
        DisplayUtil.setAlphaAndClip(1.0f - progress,
            Math.max(0, DisplayUtil.dpToPx(this, 384.0f) - y), DisplayUtil.dpToPx(this, 384.0f));
        if (y >= DisplayUtil.dpToPx(this, 240.0f)) return;
        loadHeroArtwork();
    }

    public final void loadShelves(int count) {
        // Adds up to count groups and stops when the list runs out. With five groups, shelfIndex 4
        // and count 2, only one shelf is added.
        for (int i = 0; i < count && shelfIndex < shelves.size(); i++) {
            CategoryGroup category = (CategoryGroup) shelves.get(shelfIndex++);
            addShelf(category.title, category.items, false);
        }
    }

    /**
     * Only folders whose id is in the saved home sources become shelves. Folders with no latest
     * items are skipped. The title is shelfPrefix plus the folder name.
     */
    public final void addFolderShelves(ArrayList groups, String shelf, String source, String shelfPrefix) {
        Set sources = LibraryUtils.loadHomeSources(this, source);
        ArrayList folders = LibraryUtils.getFolders(this, shelf, false);
        int i, size;
        for (i = 0, size = folders.size(); i < size; i++) {
            LabelledValue folder = (LabelledValue) folders.get(i);
            if (sources.contains(folder.id)) {
                ArrayList items = LibraryUtils.getLatestItems(this, shelf, folder.id);
                if (!items.isEmpty()) groups.add(new CategoryGroup(shelfPrefix + folder.name, items));
            }
        }
    }

    private void addFavoriteChannels() {
        // shelfContainer is pointed at the new favorites container so addShelf writes into it.
        // Both branches point it back at the main column.
        favoriteState = readFavoriteState();
        final LinearLayout mainContainer = shelfContainer;
        favoriteContainer = new LinearLayout(this);
        favoriteContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.addView(favoriteContainer);
        shelfContainer = favoriteContainer;
        final ArrayList favorites = LibraryUtils.getFavorites(this, "live");
        if (!favorites.isEmpty()) {
            addShelf("Live TV Favorites", favorites, false);
            shelfContainer = mainContainer;
            return;
        }
        // With no favorites, a hint and a spacer take the shelf's place.
        final TextView hint = UiHelper.createTextView(this,
            "Live TV Favorites  ·  Hold OK on a channel in Live TV to add it", 14, 0xFFD1DBE8);
        shelfContainer.addView(hint);
        UiHelper.addSpacer(shelfContainer, 22);
        shelfContainer = mainContainer;
    }

    public final void showSectionMenu(String type) {
        // Pending focus work is cancelled before a dialog takes focus.
        cancelPendingAction();
        final View anchor = getCurrentFocus();
        if (type.equals("latest")) {
            // For "latest", a three-choice dialog runs HomeActions 2, 4 or 5 for movie, series or
            // channel folders. Any other type goes straight to the folder picker.
            LibraryUtils.showChoiceDialog(this, anchor, "Customize Latest", null,
                new String[]{"Movies", "Series", "Live TV"},
                new String[]{"Choose movie folders", "Choose series folders", "Choose channel folders"},
                -1, new Runnable[]{new HomeActions(this, 2), new HomeActions(this, 4), new HomeActions(this, 5)}, 250);
        } else {
            openFolderPicker(type);
        }
    }

    public final void openFolderPicker(String type) {
        final View anchor = getCurrentFocus();
        // The picker is anchored on the focused view and given a HomeNavigationTask built with
        // this type and code 1.
        HomeNavigationTask task = new HomeNavigationTask(this, type, 1);
        new FolderPicker(this, anchor, type, task);
    }

    public final void cancelPendingAction() {
        // Only the posted callback and pendingView are cleared; the pendingTask reference itself
        // is kept.
        if (pendingTask != null) handler.removeCallbacks(pendingTask);
        pendingView = null;
    }

    public final void showHeroItem(MediaItem item) {
        showLivePreview(item);
        HomeChannelLogo.update(this, heroChannelLogo, item);
        // sameHero is computed before heroKey is overwritten, since the comparison needs the old
        // key.
        boolean sameHero = heroKey.equals(item.type + ":" + item.itemId);
        selectedItem = item;
        updateFavoriteButton();
        heroKey = item.type + ":" + item.itemId;
        // For a new item: earlier loads are cancelled, the ready and failed flags are reset, and
        // the cached poster is the first choice. A landscape candidate from cached details
        // replaces it when one exists.
        if (!sameHero) {
            cancelHeroLoads();
            heroInfo = ResponseCache.peekCached(this, item);
            heroArtworkReady = false;
            heroArtworkFailed = false;
            heroBitmap = ArtworkCache.getCachedBitmap(item.image);
            if (heroInfo != null) {
                Bitmap landscape = ArtworkPicker.pickLandscape(ArtworkPicker.buildCandidates(item, heroInfo));
                if (landscape != null) heroBitmap = landscape;
            }
            heroLandscape = heroBitmap != null && heroBitmap.getWidth() >= heroBitmap.getHeight() * 1.25f;
        }
        if (UiHelper.isActivityAlive(this)) DisplayUtil.setBackgroundBitmap(heroBitmap, false);
        TextView titleView = heroTitle;
        Translation.setText(titleView, UiHelper.stripYear(item.name));
        heroTitle.setTypeface(UiHelper.pickTypeface(heroTitle, 500));
        Translation.setText(heroKicker, item.type.equals("live") ? "LIVE TV" : "");
        Translation.setText(heroMeta, "");
        Translation.setText(heroDescription, "");
        // Shows "Resume" when more than 30000 ms is saved. For example, 45000 gives Resume and
        // 20000 gives Watch now.
        long savedPosition = LibraryUtils.getSavedPosition(this, item, PrefsHelper.getActiveId(this));
        Translation.setText(watchButton, savedPosition > 30000L ? "▶  Resume" : "▶  Watch now");
        if (!item.type.equals("live") || item.image.startsWith("demo://")) {
            ArtworkCache.request(this, item.image, false, new HomeBitmapCallback(this, heroKey, 1), new AlwaysTrueSupplier(), false, false);
        }
        // Debounces fast focus moves. Passing three cards within 280 ms leaves only the last
        // card's DispatchTask to run.
        if (heroRefreshTask != null) handler.removeCallbacks(heroRefreshTask);
        heroRefreshTask = new DispatchTask(this, heroKey, item, 3);
        handler.postDelayed(heroRefreshTask, 280L);
    }

    public final void cancelHeroLoads() {
        if (navigationTask != null) handler.removeCallbacks(navigationTask);
        if (artworkLoader != null) artworkLoader.cancel();
        artworkLoader = null;
        // An empty list can never equal a built candidate list, so the next loadHeroArtwork call
        // starts a load.
        heroCandidates = Collections.emptyList();
    }

    public final void loadHeroArtwork() {
        // Checks run in order: artwork must be ready, the item must not be live, the hero must be
        // within the first 240dp of scroll, details must be known unless they failed, and the
        // activity must be alive.
        if (!heroArtworkReady || selectedItem == null || selectedItem.type.equals("live")) return;
        if (scrollView == null || scrollView.getScrollY() >= DisplayUtil.dpToPx(this, 240.0f)) return;
        if (heroInfo == null && !heroArtworkFailed) return;
        if (!UiHelper.isActivityAlive(this)) return;
        ArrayList candidates = ArtworkPicker.buildCandidates(selectedItem, heroInfo);
        // Skips the load when the same candidates are already being loaded. The current heroBitmap
        // is passed along with the callback bound to heroKey.
        if (candidates.equals(heroCandidates)) return;
        heroCandidates = candidates;
        if (artworkLoader != null) artworkLoader.cancel();
        artworkLoader = ArtworkPicker.loadArtwork(this, candidates, selectedItem, heroBitmap,
            new HomeBitmapCallback(this, heroKey, 0));
    }

    public final void addShelf(String title, ArrayList items, boolean continueWatching) {
        // The shelf's position is its row index, read before the row is added.
        final int shelfPosition = shelfRows.size();
        final ArrayList row = new ArrayList();
        shelfRows.add(row);
        // On the home page, Latest Movies and Latest Series get their own container and
        // shelfContainer is redirected into it. The end of this method points it back at the
        // parent.
        if (isHomeSection() && ("Latest Movies".equals(title) || "Latest Series".equals(title))) {
            final LinearLayout categoryContainer = new LinearLayout(this);
            categoryContainer.setOrientation(LinearLayout.VERTICAL);
            shelfContainer.addView(categoryContainer);
            if ("Latest Movies".equals(title)) movieContainer = categoryContainer;
            else seriesContainer = categoryContainer;
            shelfContainer = categoryContainer;
            updateHomeShelf(shelfContainer, title);
        }
        final TextView header = UiHelper.createTextView(this, title, 14, 0xFFF2F6FB);
        header.setSingleLine(true);
        header.setEllipsize(TextUtils.TruncateAt.END);
        header.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        shelfContainer.addView(header);
        UiHelper.addSpacer(shelfContainer, 10);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setHorizontalFadingEdgeEnabled(true);
        scroller.setFadingEdgeLength(DisplayUtil.dpToPx(this, 18.0f));
        scroller.setClipChildren(true);
        scroller.setClipToPadding(true);
        scroller.setPadding(DisplayUtil.dpToPx(this, 5.0f), DisplayUtil.dpToPx(this, 6.0f),
            DisplayUtil.dpToPx(this, 5.0f), DisplayUtil.dpToPx(this, 8.0f));
        LinearLayout cardRow = new LinearLayout(this);
        cardRow.setClipChildren(false);
        scroller.addView(cardRow, new FrameLayout.LayoutParams(-2, -2));
        shelfContainer.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
        for (int i = 0; i < items.size(); i++) {
            final MediaItem item = (MediaItem) items.get(i);
            // Continue-watching cards and live cards use the wider size.
            boolean wideCard = continueWatching || item.type.equals("live");
            PosterCardView card = new PosterCardView(this, item.type.equals("live"));
            card.bind(item);
            if ("Live TV Favorites".equals(title)) HomeChannelLogo.card(this, item, card.poster);
            card.setFocusable(true);
            card.setClickable(true);
            row.add(card);
            // Continue-watching cards get a 100dp poster, a smaller play overlay and a 40dp
            // right-edge gradient. Non-series items also get a cached backdrop drawn over the
            // poster.
            if (continueWatching) {
                card.posterFrame.getLayoutParams().height = DisplayUtil.dpToPx(this, 100.0f);
                card.playOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                    DisplayUtil.dpToPx(card.getContext(), 35.0f), DisplayUtil.dpToPx(card.getContext(), 35.0f), Gravity.CENTER));
                View playCircle = card.playOverlay.getChildAt(0);
                playCircle.setLayoutParams(new FrameLayout.LayoutParams(
                    DisplayUtil.dpToPx(card.getContext(), 17.0f), DisplayUtil.dpToPx(card.getContext(), 17.0f), Gravity.CENTER));
                View gradient = new View(this);
                gradient.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x000B1320, 0xC90B1320}));
                card.posterFrame.addView(gradient, 1, new FrameLayout.LayoutParams(DisplayUtil.dpToPx(this, 40.0f), -1, Gravity.RIGHT));
                card.poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                JSONObject cachedInfo = ResponseCache.peekCached(this, item);
                JSONObject cachedDetails = cachedInfo == null ? null : cachedInfo.optJSONObject("info");
                if (cachedDetails != null && !item.type.equals("series")) {
                    // The first of up to eight backdrop URLs is used; an empty result means no
                    // extra load.
                    ArrayList urls = ArtworkPicker.collectUrls(cachedDetails, ArtworkPicker.backdropKeys, 8);
                    String backdropUrl = urls.isEmpty() ? "" : (String) urls.get(0);
                    if (!backdropUrl.isEmpty()) {
                        ArtworkCache.load(this, backdropUrl, card.poster, false, "", true);
                    }
                }
                long savedPosition = LibraryUtils.getSavedPosition(this, item, PrefsHelper.getActiveId(this));
                // The progress bar is saved over duration, capped at 1 and 166dp wide at most. For
                // example, 1200000 of 3600000 gives 0.333, which is 55dp. A duration floor of 1
                // avoids dividing by zero.
                if (savedPosition > 0L) {
                    long duration = Math.max(1L, LibraryUtils.getSavedDuration(this, item));
                    float progress = Math.min(1.0f, (float) savedPosition / duration);
                    View progressBar = new View(this);
                    progressBar.setBackgroundColor(0xFFC8E8FA);
                    FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                        DisplayUtil.dpToPx(this, (int) (progress * 166.0f)), DisplayUtil.dpToPx(this, 2.0f),
                        Gravity.BOTTOM | Gravity.LEFT);
                    progressParams.setMargins(DisplayUtil.dpToPx(this, 8.0f), 0, 0, DisplayUtil.dpToPx(this, 6.0f));
                    card.posterFrame.addView(progressBar, progressParams);
                }
            }
            // Widths are 182dp for continue watching, 147dp for live cards and 112dp for posters.
            final float cardWidth = continueWatching ? 182.0f : wideCard ? 147.0f : 112.0f;
            final LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, cardWidth), -2);
            posterParams.rightMargin = DisplayUtil.dpToPx(this, 12.0f);
            cardRow.addView(card, posterParams);
            card.setOnFocusChangeListener(new ShelfFocusListener(this, card, title, i, items, item, header));
            card.setOnClickListener(new ItemClickListener(this, continueWatching, item, 0));
            if (continueWatching) {
                // The tooltip is set only on API 26 or later.
                if (Build.VERSION.SDK_INT >= 26) {
                    ApiCompat.setContinueWatchingTooltip(card);
                }
                card.setOnLongClickListener(new LongClickHandler(this, item, 0));
            }
            card.setOnKeyListener(new DpadNavListener(this, i, row, shelfPosition));
        }
        // A layout listener is added only for non-empty shelves that are not continue watching and
        // whose first item is not live, with the home Live TV Favorites shelf as an exception. The
        // four home shelves are marked fivePosters.
        if (!continueWatching && !items.isEmpty() && (!((MediaItem) items.get(0)).type.equals("live")
            || isHomeSection() && "Live TV Favorites".equals(title))) {
            ShelfLayoutListener layoutListener = new ShelfLayoutListener(this, scroller, cardRow);
            if (isHomeSection() && ("Trending".equals(title) || "Latest Movies".equals(title)
                || "Latest Series".equals(title) || "Live TV Favorites".equals(title))) {
                layoutListener.fivePosters = true;
            }
            scroller.addOnLayoutChangeListener(layoutListener);
        }
        UiHelper.addSpacer(shelfContainer, 22);
        // Leaves a category container and points shelfContainer back at its parent.
        if (shelfContainer == movieContainer || shelfContainer == seriesContainer) {
            shelfContainer = (LinearLayout) (shelfContainer == movieContainer ? movieContainer : seriesContainer).getParent();
        }
    }

    private void addPreviewShade(FrameLayout frame) {
        previewShade = new View(this);
        // A horizontal layer darkens the left side, and a vertical layer fades to opaque at the
        // bottom. It stays invisible until setPreviewPlaying(true).
        previewShade.setBackground(new LayerDrawable(new Drawable[]{
            new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xEF0B1421, 0x990B1421, 0x000B1421}),
            new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x000B1421, 0x000B1421, 0xFF0B1421})
        }));
        previewShade.setVisibility(View.INVISIBLE);
        frame.addView(previewShade, HomeTrailer.previewLayout(this));
    }

    private Map readFavoriteState() {
        // Returns the whole preferences map for the active profile, so any change shows up through
        // equals in onResume.
        return PrefsHelper.getProfilePrefs(this, "nabawy_favorites", PrefsHelper.getActiveId(this)).getAll();
    }

    private void showLivePreview(MediaItem item) {
        // Outside the home section, or for non-live items, an existing preview is switched off and
        // hidden.
        if (!"live".equals(item.type) || !isHomeSection()) {
            if (livePreview != null) {
                livePreview.setActive(false);
                livePreview.setVisibility(View.GONE);
            }
            return;
        }
        if (heroFrame == null) return;
        // The preview is created once per hero frame at child index 0, behind the other hero
        // views, with its child at index 1 hidden.
        if (livePreview == null) {
            livePreview = new LivePreview(this);
            livePreview.heroPreview = true;
            livePreview.frame.setClipToOutline(false);
            livePreview.getChildAt(1).setVisibility(View.GONE);
            heroFrame.addView(livePreview, 0, HomeTrailer.previewLayout(this));
        }
        livePreview.setVisibility(View.VISIBLE);
        livePreview.setChannel(item);
        livePreview.setActive(true);
    }

    // While a shelf is active, only that shelf and the one after it stay visible
    private final void updateHomeShelf(View shelf, String title) {
        if (shelf == null) return;
        if (activeHomeShelf != null && !title.equals(activeHomeShelf)) {
            // For example, with "Trending" active, Trending and Latest Movies stay visible while
            // the other two are hidden. With "Latest Series" active, next is null, so only that
            // shelf stays visible.
            String next = "Live TV Favorites".equals(activeHomeShelf) ? "Trending"
                : "Trending".equals(activeHomeShelf) ? "Latest Movies"
                : "Latest Movies".equals(activeHomeShelf) ? "Latest Series" : null;
            shelf.setVisibility(title.equals(next) ? View.VISIBLE : View.GONE);
        } else {
            shelf.setVisibility(View.VISIBLE);
        }
    }

    public final void focusHomeShelf(String title) {
        if (!isHomeSection()) return;
        activeHomeShelf = title;
        // Null containers are skipped inside updateHomeShelf.
        updateHomeShelf(favoriteContainer, "Live TV Favorites");
        updateHomeShelf(trendingContainer, "Trending");
        updateHomeShelf(movieContainer, "Latest Movies");
        updateHomeShelf(seriesContainer, "Latest Series");
        // The trailer is created on first use, and only for Trending or the two Latest shelves.
        // Focus on Live TV Favorites does not start one.
        if ("Trending".equals(title) || "Latest Movies".equals(title) || "Latest Series".equals(title)) {
            if (homeTrailer == null) {
                homeTrailer = new HomeTrailer(this, heroFrame);
            }
            homeTrailer.select(heroKey);
        }
    }

    public final boolean isHomePreviewPlaying() {
        return homePreviewPlaying && isHomeSection();
    }

    public final boolean isHomeSection() {
        // Reads the current intent rather than the section field. For example, type "vod" with
        // section "latest" returns false.
        if (!"vod".equals(type)) return false;
        String intentSection = getIntent().getStringExtra("section");
        return intentSection == null || "home".equals(intentSection);
    }

    public final void revealFavorites() {
        // Shows all four containers regardless of activeHomeShelf. The next focusHomeShelf call
        // applies the hiding again.
        if (favoriteContainer != null) favoriteContainer.setVisibility(View.VISIBLE);
        if (movieContainer != null) movieContainer.setVisibility(View.VISIBLE);
        if (trendingContainer != null) trendingContainer.setVisibility(View.VISIBLE);
        if (seriesContainer != null) seriesContainer.setVisibility(View.VISIBLE);
    }

    public final void setPreviewPlaying(boolean playing) {
        homePreviewPlaying = playing;
        if (previewShade != null) {
            previewShade.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public final void setTrendingContainer(LinearLayout container) {
        trendingContainer = container;
        // Applies the current visibility rule as soon as the container is registered.
        updateHomeShelf(container, "Trending");
    }

    /**
     * Starts the hero's trailer preview for the item with this "type:id" key.
     */
    public final void showPreview(String key) {
        if (homeTrailer != null) homeTrailer.select(key);
    }

    public final void stopHomeTrailer() {
        // Does nothing when no trailer has been created since the last rebuild.
        if (homeTrailer != null) homeTrailer.stop();
    }

    public final void trailerMetadataChanged() {
        if (homeTrailer != null) homeTrailer.metadataChanged();
    }

}
