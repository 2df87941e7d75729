/*
 * Builds and drives the Live TV screen: a left sidebar with recent, favorites and folder rows, a
 * folder panel holding the channel list, a top-right preview with a scrolling program guide, and a
 * toolbar with search. Opening a folder goes through a CallbackAdapter with mode 3 and a
 * LabelledValue for the folder, and loadMoreChannels queues further ListUpdateTask pages on
 * UiHelper.loaderPool, each given the current generation. Back presses step out of search, then
 * out of the channel list, then to the activity. setFoldersHidden and setSearchMode each widen the
 * folder panel over the sidebar and put it back, each keeping its own saved width and margin.
 */
package app.ui;

import android.view.Gravity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tv.dorsavik.iptv.EpgGuide;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.LiveBackdrop;
import tv.dorsavik.iptv.LiveLayout;
import tv.dorsavik.iptv.Translation;

public final class LiveTvLayout extends FrameLayout implements android.widget.AdapterView.OnItemLongClickListener {
    /**
     * True while a folder's channels are shown; loadMoreChannels and updatePreview do nothing
     * useful while it is false.
     */
    public boolean channelsOpen;
    public final ChannelAdapter channelAdapter;
    public final android.widget.ListView channelList;
    public final android.widget.LinearLayout channelsHeader;
    public final android.widget.TextView channelsTitle;
    public final HomeActivity activity;
    public final FolderListView folderList;
    /**
     * Refilled in place by refreshFavoriteChannels, and its size is passed to each ListUpdateTask
     * that loadMoreChannels starts.
     */
    public final ArrayList favoriteList = new ArrayList();

    /**
     * The four saved values below let setFoldersHidden and setSearchMode each put the folder panel
     * back exactly as it was before widening.
     */
    private boolean foldersHidden;
    private int foldersOriginalMargin;
    private int foldersOriginalWidth;
    private int searchOriginalMargin;
    private int searchOriginalWidth;
    public LiveRecent recent;
    public LiveFavorites favorites;
    public final android.widget.EditText sidebarSearch;
    public final android.widget.TextView groupLabel;
    /**
     * Compared with the marker ids "__live_recent__" and "__live_favorites__" to decide where
     * focus returns and whether favorites are reloaded.
     */
    public String currentFolder = "";
    public final android.widget.TextView emptyMessage;
    /**
     * Bumped when the channel list closes or the view leaves the window; loadMoreChannels hands
     * the current value to each ListUpdateTask.
     */
    public int generation;
    public final LivePreview preview;
    public final android.widget.LinearLayout sidebar;
    /**
     * 210 dp, the same width the sidebar is built with and set back to by handleBack.
     */
    public final int sidebarWidth;
    /** Width of the folder panel when the sidebar shows. */
    public final int channelPaneWidth;
    /** Whether the first page of channels may take focus and start the preview. */
    public boolean focusOnLoad = true;
    public final android.widget.LinearLayout folderPanel;
    public final android.widget.TextView liveTitle;
    public final android.widget.LinearLayout liveRow;

    public android.widget.ScrollView guide;
    /**
     * Requested preview state; updatePreview plays only when this, channelsOpen and a hidden
     * player all agree.
     */
    public boolean previewActive;
    public boolean heartMode;
    public boolean hoverLoad;
    public boolean hoverPending;
    /**
     * Set by loadMoreChannels before a page is queued, so further calls return early while it
     * stays true.
     */
    public boolean loading;
    public boolean returningFromPlayer;
    public android.widget.EditText toolbarSearch;

    /**
     * Set by openAllInitially and cleared by showFavorites, showRecent and showSearchResults.
     */
    public boolean autoAll;
    public boolean searchMode;

    /**
     * Adapter position of the selected channel row, used by updateRowHearts for the highlight and
     * clamped by refreshFavoriteChannels.
     */
    public int selectedPosition;

    /**
     * True only when openAllInitially got a category back from EpgGuide.takeCategory.
     */
    public boolean restoreEpgCategory;

    public boolean hasMore = true;

    /**
     * Builds every view in a fixed order: sidebar, hidden folder panel with its channel list,
     * preview and toolbar, then hands the finished layout to LiveBackdrop, LiveLayout,
     * CatchupGuide and CatchupLayout.
     */
    public LiveTvLayout(final HomeActivity host) {
        super(host);

        this.activity = host;
        // Added first, so FrameLayout draws it beneath the sidebar, panel and preview added after
        // it.
        addView(new FadeView(host), new FrameLayout.LayoutParams(-1, -1));
        sidebar = UiHelper.createColumn(host);
        sidebar.setPadding(DisplayUtil.dpToPx(host, 18), DisplayUtil.dpToPx(host, 20), DisplayUtil.dpToPx(host, 12),
                DisplayUtil.dpToPx(host, 18));
        addView(sidebar, new FrameLayout.LayoutParams(DisplayUtil.dpToPx(host, 210), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        liveRow = new android.widget.LinearLayout(host);
        liveRow.setGravity(16);
        liveRow.setFocusable(true);
        liveRow.setClickable(true);

        android.widget.FrameLayout liveCard = new android.widget.FrameLayout(host);
        liveRow.addView(liveCard, new android.widget.LinearLayout.LayoutParams(DisplayUtil.dpToPx(host, 35),
                DisplayUtil.dpToPx(host, 35)));

        IconView liveIcon = new IconView(host, "back");
        liveCard.addView(liveIcon,
                new android.widget.FrameLayout.LayoutParams(DisplayUtil.dpToPx(host, 19),
                        DisplayUtil.dpToPx(host, 19), 17));

        liveTitle = UiHelper.createTextView(host, "Live TV", 17, -854277);
        liveTitle.setPadding(DisplayUtil.dpToPx(host, 15), 0, 0, 0);
        liveTitle.setSingleLine(true);
        liveTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);

        liveRow.addView(liveTitle, new android.widget.LinearLayout.LayoutParams(0, -2, 1));

        // Action 1 is not 0, so a click on the Live TV row runs activity.handleBack.
        liveRow.setOnClickListener(new HomeClickListener(host, 1));
        liveRow.setOnFocusChangeListener(new FocusHighlightListener(this, liveCard, host, liveIcon));
        sidebar.addView(liveRow, new android.widget.LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(host, 45)));

        sidebarSearch = new android.widget.EditText(host);

        sidebarSearch.setHint("Search channels");
        sidebarSearch.setContentDescription("Search channels");
        sidebarSearch.setSingleLine(true);
        sidebarSearch.setTextSize(13);
        sidebarSearch.setTextColor(-854277);
        sidebarSearch.setHintTextColor(-8087640);
        sidebarSearch.setPadding(DisplayUtil.dpToPx(host, 13), 0, DisplayUtil.dpToPx(host, 13), 0);
        sidebarSearch.setBackground(UiHelper.createSolidBackground(host, 12, -2145768644));
        sidebarSearch
                .setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
                        | android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Both search fields use EditorActionListener mode 0, so the IME search key acts the same
        // in each.
        sidebarSearch.setOnEditorActionListener(new EditorActionListener(this, host, 0));
        sidebarSearch.setOnFocusChangeListener(new FocusChangeDispatcher(7, this));

        sidebarSearch.setOnKeyListener(new KeyNavigator(this, 0));

        android.widget.LinearLayout.LayoutParams searchLp = new android.widget.LinearLayout.LayoutParams(-1,
                DisplayUtil.dpToPx(host, 40));

        // The sidebar field starts hidden and takes no space.
        sidebarSearch.setVisibility(View.GONE);
        sidebar.addView(sidebarSearch, searchLp);

        // The recent and favorites rows are what returnToFolders focuses when their marker folder
        // is open.
        recent = new LiveRecent(this);
        sidebar.addView(recent, new android.widget.LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(host, 40)));

        View recentDivider = new View(host);

        recentDivider.setBackgroundColor(0x6677BBDD);
        sidebar.addView(recentDivider, new android.widget.LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(host, 1)));
        UiHelper.addSpacer(sidebar, 8);

        favorites = new LiveFavorites(this);
        sidebar.addView(favorites, new android.widget.LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(host, 40)));

        View favoritesDivider = new View(host);

        favoritesDivider.setBackgroundColor(0x6677BBDD);
        sidebar.addView(favoritesDivider, new android.widget.LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(host, 1)));

        UiHelper.addSpacer(sidebar, 3);
        TextView epgTitle = UiHelper.createTextView(host, "", 10, -4337441);

        // Mode 3 is the same callback that openAllInitially, showFavorites, showRecent and
        // showSearchResults feed, so picking a folder here and opening one in code take the same
        // path.
        folderList = new FolderListView(host, "live", new CallbackAdapter(3, this), favorites, favorites,
                new TextSetter(epgTitle, 0));

        // Zero height with weight 1 makes the folder list fill whatever height the rows above and
        // the label below leave.
        sidebar.addView(folderList, new android.widget.LinearLayout.LayoutParams(-1, 0, 1));
        // The EPG title starts GONE and takes no space below the folder list.
        epgTitle.setVisibility(8);
        sidebar.addView(epgTitle, new android.widget.LinearLayout.LayoutParams(-1, -2));

        android.util.DisplayMetrics displayMetrics = host.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // Worked example at 1920 px wide with one dp per pixel: previewWidth is min(600,
        // round(1920 * 0.5703125) = 1095) = 600, folderWidth is 1920 - 600 - 48 = 1272, and the
        // panel width is min(270, max(210, 1062)) = 270.
        int previewWidth = Math.min(DisplayUtil.dpToPx(host, 600), Math.round(screenWidth * 0.5703125f));
        int folderWidth = screenWidth - previewWidth - DisplayUtil.dpToPx(host, 48);
        int folderPanelWidth = Math.min(DisplayUtil.dpToPx(host, 270),
                Math.max(DisplayUtil.dpToPx(host, 210), folderWidth - DisplayUtil.dpToPx(host, 210)));

        sidebarWidth = DisplayUtil.dpToPx(host, 210);
        // Continuing the example, contentLeft is 270 + 16 = 286, which becomes the folder panel's
        // width.
        int contentLeft = folderPanelWidth + DisplayUtil.dpToPx(host, 16);
        channelPaneWidth = contentLeft;

        folderPanel = UiHelper.createColumn(host);
        folderPanel.setPadding(DisplayUtil.dpToPx(host, 10), DisplayUtil.dpToPx(host, 20), DisplayUtil.dpToPx(host, 10),
                DisplayUtil.dpToPx(host, 18));

        android.widget.FrameLayout.LayoutParams folderLp = new android.widget.FrameLayout.LayoutParams(contentLeft, -1,
                3);

        // Starting the panel at sidebarWidth keeps it beside the sidebar; setFoldersHidden and
        // setSearchMode zero this margin and add it to the width.
        folderLp.leftMargin = sidebarWidth;
        addView(folderPanel, folderLp);
        // handleBack sets the panel back to GONE when the channel list closes.
        folderPanel.setVisibility(8);
        channelsHeader = new android.widget.LinearLayout(host);

        channelsHeader.setGravity(16);
        channelsHeader.setFocusable(true);
        channelsHeader.setClickable(true);

        android.widget.FrameLayout channelHeaderCard = new android.widget.FrameLayout(host);

        channelsHeader.addView(channelHeaderCard, new android.widget.LinearLayout.LayoutParams(
                DisplayUtil.dpToPx(host, 35),
                DisplayUtil.dpToPx(host, 35)));

        IconView channelHeaderIcon = new IconView(host, "back");

        channelHeaderCard.addView(channelHeaderIcon, new android.widget.FrameLayout.LayoutParams(
                DisplayUtil.dpToPx(host, 19),
                DisplayUtil.dpToPx(host, 19), 17));

        channelsTitle = UiHelper.createTextView(host, "Channels", 15, -854277);
        channelsTitle.setPadding(DisplayUtil.dpToPx(host, 8), 0, 0, 0);
        channelsTitle.setSingleLine(true);
        channelsTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);

        channelsHeader.addView(channelsTitle, new android.widget.LinearLayout.LayoutParams(0, -2, 1));
        channelsHeader.setContentDescription("Back to live folders");
        channelsHeader.setOnClickListener(new ClickListener(1, this));
        channelsHeader.setOnFocusChangeListener(new FocusStyler(channelHeaderCard, host, channelHeaderIcon));
        folderPanel.addView(channelsHeader, new android.widget.LinearLayout.LayoutParams(-1,
                DisplayUtil.dpToPx(host, 45)));
        // The hidden header keeps its 45 dp slot, unlike GONE.
        channelsHeader.setVisibility(View.INVISIBLE);

        groupLabel = UiHelper.createTextView(host, "", 12, -6377535);

        groupLabel.setGravity(16);
        groupLabel.setPadding(DisplayUtil.dpToPx(host, 11), 0, 0, 0);
        folderPanel.addView(groupLabel,
                new android.widget.LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(host, 40)));
        groupLabel.setVisibility(8);
        // channelList and emptyMessage overlap in this frame; refreshFavoriteChannels and
        // handleBack switch between them by visibility.
        android.widget.FrameLayout listContainer = new android.widget.FrameLayout(host);

        folderPanel.addView(listContainer, new android.widget.LinearLayout.LayoutParams(-1, 0, 1));

        channelList = new android.widget.ListView(host);

        channelList.setContentDescription("Live TV channels");
        // Replaced by the 1 dp dividers from addLiveDivider at the end of the constructor.
        channelList.setDivider(null);
        channelList.setVerticalScrollBarEnabled(false);
        channelList.setSelector(new android.graphics.drawable.ColorDrawable(0));
        channelList.setVisibility(8);
        listContainer.addView(channelList, new android.widget.FrameLayout.LayoutParams(-1, -1));
        emptyMessage = UiHelper.createTextView(host, "", 13, -4666662);

        emptyMessage.setGravity(17);
        emptyMessage.setVisibility(8);
        listContainer.addView(emptyMessage, new android.widget.FrameLayout.LayoutParams(-1, -1));
        preview = new LivePreview(host);

        // Gravity 53 combines TOP and RIGHT, so the preview sits in the top-right corner 65 dp
        // down, below the 38 dp toolbar that starts 12 dp from the top.
        android.widget.FrameLayout.LayoutParams previewLp = new android.widget.FrameLayout.LayoutParams(previewWidth,
                -2,
                53);

        previewLp.rightMargin = DisplayUtil.dpToPx(host, 18);
        previewLp.topMargin = DisplayUtil.dpToPx(host, 65);
        addView(preview, previewLp);
        // styleLivePreview widens previewLp in place and reapplies it, so the preview ends 18 dp
        // wider than previewWidth and 27 dp from the right edge.
        styleLivePreview(this, preview, previewLp);
        channelAdapter = new ChannelAdapter(this, host, 3);
        channelList.setAdapter(channelAdapter);

        channelList.setOnItemClickListener(new ItemClickHandler(this, host, 3));
        // The layout itself handles long presses, toggling the pressed channel's favorite.
        channelList.setOnItemLongClickListener(this);
        channelList.setOnItemSelectedListener(new SelectionListener(4, this));
        channelList.setOnFocusChangeListener(new FocusChangeHandler(this, host, 1));

        channelList.setOnKeyListener(new KeyNavigator(this, 1));

        channelList.setOnScrollListener(new ScrollLoadListener(1, this));
        folderList.popup = new FocusRunnable(this, 1);
        // KeyNavigator modes 0 to 3 go to the sidebar search, channel list, channels header and
        // Live TV row.
        channelsHeader.setOnKeyListener(new KeyNavigator(this, 2));
        liveRow.setOnKeyListener(new KeyNavigator(this, 3));
        // Runs after channelList.setDivider(null) above, so the row dividers are what remains.
        addLiveDivider(this);
        addLiveToolbar(this);

        sidebar.setBackgroundColor(-452323544);
        folderPanel.setBackgroundColor(-15062208);
        // These run last, after every field above has been assigned.
        LiveBackdrop.apply(this);
        LiveLayout.apply(this);
        CatchupGuide.attachFavoritePrograms(this);
        CatchupLayout.install(this);
    }

    /**
     * Inserts a 1 dp line at the row's own index, pushing the row down so the line sits directly
     * above it; the row's parent must be a LinearLayout or the cast fails.
     */
    private static void addGuideSeparator(View row) {
        android.widget.LinearLayout parentRow = (android.widget.LinearLayout) row.getParent();
        int rowIndex = parentRow.indexOfChild(row);
        Context context = row.getContext();
        View separator = new View(context);

        separator.setBackgroundColor(0x66FFFFFF);
        int height = DisplayUtil.dpToPx(context, 1);

        parentRow.addView(separator, rowIndex, new android.widget.LinearLayout.LayoutParams(-1, height));
    }

    private static void addLiveDivider(LiveTvLayout panel) {
        addRowDividers(panel.folderList);
        addRowDividers(panel.channelList);
    }

    /**
     * Builds a top-right row that ends up ordered search field, refresh button, settings button,
     * because the search field is added second but at index 0.
     */
    private static void addLiveToolbar(LiveTvLayout panel) {
        HomeActivity context = panel.activity;
        android.widget.LinearLayout toolbar = new android.widget.LinearLayout(context);

        toolbar.setGravity(16);

        android.widget.FrameLayout.LayoutParams toolbarParams = new android.widget.FrameLayout.LayoutParams(-2,
                DisplayUtil.dpToPx(context, 38),
                53);

        toolbarParams.rightMargin = DisplayUtil.dpToPx(context, 18);
        toolbarParams.topMargin = DisplayUtil.dpToPx(context, 12);
        panel.addView(toolbar, toolbarParams);
        LiveToolbarAction refreshClick = new LiveToolbarAction(panel, 0);
        View reloadButton = UiHelper.createIconButton(context, "refresh", "Restart application", refreshClick);
        // The same LiveToolbarAction instance serves as both click and key listener, so the cast
        // needs it to implement View.OnKeyListener.
        reloadButton.setOnKeyListener((android.view.View.OnKeyListener) refreshClick);
        toolbar.addView(reloadButton, new android.widget.LinearLayout.LayoutParams(
                DisplayUtil.dpToPx(context, 38),
                DisplayUtil.dpToPx(context, 38)));

        panel.toolbarSearch = new android.widget.EditText(context);

        android.widget.EditText toolbarSearch = panel.toolbarSearch;

        toolbarSearch.setHint("Search channels");
        toolbarSearch.setContentDescription("Search live channels");
        toolbarSearch.setSingleLine(true);
        toolbarSearch.setTextSize(13);
        toolbarSearch.setTextColor(-854277);
        toolbarSearch.setHintTextColor(-8087640);

        int pad = DisplayUtil.dpToPx(context, 13);
        toolbarSearch.setPadding(pad, 0, pad, 0);

        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();

        android.graphics.drawable.GradientDrawable focused = UiHelper.createSolidBackground(context, 12, -2145768644);

        focused.setStroke(DisplayUtil.dpToPx(context, 2), -1);
        // The focused state is added before the empty state set because StateListDrawable uses the
        // first matching entry and an empty set matches any state; reversed, the 2 dp white stroke
        // would never show.
        states.addState(new int[] { android.R.attr.state_focused }, focused);
        android.graphics.drawable.GradientDrawable normal = UiHelper.createSolidBackground(context, 12, -2145768644);

        states.addState(new int[0], normal);
        toolbarSearch.setBackground(states);
        toolbarSearch.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
                | android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN);
        toolbarSearch.setOnEditorActionListener(new EditorActionListener(panel, context, 0));

        // Keep the toolbar and sidebar search fields in sync.
        toolbarSearch.addTextChangedListener(new LiveSearchMirror(panel.sidebarSearch));
        panel.sidebarSearch.addTextChangedListener(new LiveSearchMirror(toolbarSearch));
        toolbarSearch.setOnKeyListener(new LiveToolbarAction(panel, 1));
        tv.dorsavik.iptv.ScopedSearch.configureLive(toolbarSearch, context);

        android.widget.LinearLayout.LayoutParams searchLp = new android.widget.LinearLayout.LayoutParams(
                DisplayUtil.dpToPx(context, 190),
                DisplayUtil.dpToPx(context, 38));

        searchLp.leftMargin = DisplayUtil.dpToPx(context, 6);
        searchLp.rightMargin = DisplayUtil.dpToPx(context, 6);
        // Index 0 places the search field before the refresh button already in the row.
        toolbar.addView(toolbarSearch, 0, searchLp);
        LiveToolbarAction settingsClick = new LiveToolbarAction(panel, 2);
        View settingsButton = UiHelper.createIconButton(context, "settings", "Settings", settingsClick);
        settingsButton.setOnKeyListener((android.view.View.OnKeyListener) settingsClick);
        toolbar.addView(settingsButton, new android.widget.LinearLayout.LayoutParams(
                DisplayUtil.dpToPx(context, 38),
                DisplayUtil.dpToPx(context, 38)));
    }

    /**
     * Five equal color stops make the gradient a flat line, drawn 1 dp high between rows.
     */
    public static void addRowDividers(android.widget.ListView list) {
        list.setDivider(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0x6677BBDD, 0x6677BBDD, 0x6677BBDD,
                        0x6677BBDD, 0x6677BBDD }));
        list.setDividerHeight(DisplayUtil.dpToPx(list.getContext(), 1));
    }

    /**
     * Selects the first folder entry whose id equals currentFolder. TextUtils.equals treats two
     * nulls as equal. If no id matches, the selection stays unchanged.
     */
    private final void selectActiveFolder() {
        FolderListView folders = folderList;
        ArrayList entries = folders.folders;
        for (int index = 0; index < entries.size(); index++) {
            if (TextUtils.equals(((LabelledValue) entries.get(index)).id, currentFolder)) {
                folders.setSelection(index);
                return;
            }
        }
    }

    /**
     * The row must already sit in a LinearLayout, since its layout params are cast to
     * LinearLayout.LayoutParams to set the 3 dp top margin.
     */
    private static void styleGuideRow(TextView row) {
        Context context = row.getContext();

        row.setBackground(UiHelper.createSolidBackground(context, 4, -14999514));
        int horizontal = DisplayUtil.dpToPx(context, 8);
        int vertical = DisplayUtil.dpToPx(context, 2);
        row.setPadding(horizontal, vertical, horizontal, vertical);
        row.setSingleLine(true);
        android.widget.LinearLayout.LayoutParams rowLp = (android.widget.LinearLayout.LayoutParams) row
                .getLayoutParams();

        rowLp.topMargin = DisplayUtil.dpToPx(context, 3);
        row.setLayoutParams(rowLp);
    }

    /**
     * Sizes the preview's video slot, widens the preview, restyles the guide card, then moves that
     * card into a focusable ScrollView stored in ch.guide.
     */
    private static void styleLivePreview(LiveTvLayout ch, LivePreview panel,
            android.widget.FrameLayout.LayoutParams previewLp) {
        panel.widePreview = true;
        panel.setClipChildren(false);
        Context context = panel.getContext();

        View previewSlot = panel.frame;
        ViewGroup.LayoutParams slotLp = previewSlot.getLayoutParams();
        // Integer math on the unwidened width: for 600 px, 600 * 68 / 73 = 558, then 558 * 9 / 16
        // = 313; on a 1080 px tall screen the limit is 1080 - 170 = 910, so the slot is 313 high.
        int videoHeight = previewLp.width * 68 / 73 * 9 / 16;
        int screenLimit = context.getResources().getDisplayMetrics().heightPixels - DisplayUtil.dpToPx(context, 170);

        slotLp.height = Math.min(videoHeight, screenLimit);
        previewSlot.setLayoutParams(slotLp);

        int widen = DisplayUtil.dpToPx(context, 18);

        // Widening comes after the height is computed, so the extra 18 dp leaves the video height
        // unchanged; the right margin grows from 18 to 27 dp.
        previewLp.width += widen;
        previewLp.rightMargin += DisplayUtil.dpToPx(context, 9);
        panel.setLayoutParams(previewLp);

        // Child 1 of the preview is taken as the guide card; any other child order makes this cast
        // fail.
        android.widget.LinearLayout card = (android.widget.LinearLayout) panel.getChildAt(1);

        card.setBackground(UiHelper.createSolidBackground(context, 8, -15328479));
        int padding = DisplayUtil.dpToPx(context, 10);
        card.setPadding(padding, padding, padding, padding);
        android.widget.LinearLayout.LayoutParams cardParams = (android.widget.LinearLayout.LayoutParams) card
                .getLayoutParams();

        cardParams.topMargin = DisplayUtil.dpToPx(context, 8);
        card.setLayoutParams(cardParams);

        TextView heading = UiHelper.createTextView(context, "PROGRAM GUIDE", 11, -5592406);

        heading.setPadding(0, 0, 0, padding);
        // Index 0 puts the heading above the now row.
        card.addView(heading, 0);

        styleGuideRow(panel.nowText);
        android.widget.TextView followingRow = panel.nextText;
        styleGuideRow(followingRow);
        // Separators go above the second and third rows only, so none sits above the first.
        addGuideSeparator(followingRow);
        android.widget.TextView thirdRow = panel.guideThird;
        styleGuideRow(thirdRow);
        addGuideSeparator(thirdRow);

        Context scrollContext = panel.getContext();

        // Move the guide card into a focusable scroll container below the video.
        panel.removeView(card);

        android.widget.ScrollView guideScroll = new android.widget.ScrollView(scrollContext);

        // The guide is kept on the layout, and one LiveGuideListener handles both its keys and its
        // focus changes.
        ch.guide = guideScroll;
        guideScroll.setContentDescription("Program guide");
        guideScroll.setFocusable(true);
        guideScroll.setFillViewport(true);

        LiveGuideListener guideListener = new LiveGuideListener(ch);

        guideScroll.setOnKeyListener(guideListener);
        guideScroll.setOnFocusChangeListener(guideListener);
        guideScroll.addView(card);
        LiveEpgPanel.attach(panel, card, guideScroll);

        // Takes the height left under the video: on a 1080 px screen with the 313 px slot, 1080 -
        // 313 - 91 = 676 px; it reads the slot height set above.
        android.widget.LinearLayout.LayoutParams guideLp = new android.widget.LinearLayout.LayoutParams(-1,
                scrollContext.getResources().getDisplayMetrics().heightPixels
                        - panel.frame.getLayoutParams().height
                        - DisplayUtil.dpToPx(scrollContext, 91));

        guideLp.topMargin = DisplayUtil.dpToPx(scrollContext, 20);
        guideLp.rightMargin = DisplayUtil.dpToPx(scrollContext, 9);
        guideLp.leftMargin = guideLp.rightMargin;
        panel.addView(guideScroll, guideLp);
    }

    /**
     * Back steps out one level at a time: search mode first, then a pending folder reorder, then
     * the activity when no channels are open, and otherwise closes the channel list.
     */
    public final void handleBack() {
        if (searchMode) {
            setSearchMode(false);

            // Leaving search reopens All channels through openAllInitially and puts focus on the
            // recent row.
            openAllInitially();
            recent.requestFocus();

            return;
        }

        // Runs for every branch below, so the sidebar is visible whatever this back press does
        // next.
        setFoldersHidden(false);
        // A true result from cancelReorder consumes this back press while the folders are in
        // front.
        if (!channelsOpen && folderList.cancelReorder()) {
            return;
        }

        if (!channelsOpen) {
            activity.handleBack();

            return;
        }

        // After this, later ListUpdateTask instances receive a different generation than any
        // started for the list being closed.
        generation++;
        channelsOpen = false;

        LivePreview previewPanel = preview;

        previewPanel.setActive(false);
        previewPanel.setChannel(null);
        channelList.setVisibility(8);
        emptyMessage.setVisibility(8);
        folderPanel.setVisibility(8);

        android.widget.LinearLayout sidebarView = sidebar;
        ViewGroup.LayoutParams sidebarLp = sidebarView.getLayoutParams();

        // The sidebar goes back to 210 dp, its constructed width, and is laid out again.
        sidebarLp.width = DisplayUtil.dpToPx(activity, 210);
        sidebarView.requestLayout();
        returnToFolders();
    }

    /**
     * Focus goes to the place tied to the open folder: the toolbar search in search mode, the
     * recent or favorites row for their marker ids, otherwise the folder list with the active
     * folder selected.
     */
    public final void returnToFolders() {
        if (searchMode) {
            toolbarSearch.requestFocus();

            return;
        }

        setFoldersHidden(false);

        String folder = currentFolder;
        if ("__live_recent__".equals(folder)) {
            recent.requestFocus();

            return;
        }

        if ("__live_favorites__".equals(folder)) {
            favorites.requestFocus();

            return;
        }

        folderList.restoreFocus();
        selectActiveFolder();
        activity.announceFocus(folderList, "Live TV folders");
    }

    /**
     * Nothing is queued while the list is closed, a page is loading or hasMore is false; loading
     * is set before the task is queued so repeat calls return early.
     */
    public final void loadMoreChannels() {
        if (!channelsOpen || loading || !hasMore) {
            return;
        }

        loading = true;

        ListUpdateTask loadTask = new ListUpdateTask(this, currentFolder,
                favoriteList.size(), generation, 1);
        UiHelper.loaderPool.execute(loadTask);
    }

    /**
     * Highlights only the row whose adapter position equals selectedPosition, and only while the
     * list has focus; with first visible position 10, child 2 stands for position 12. Every child
     * must be a ChannelRowView.
     */
    public final void updateRowHearts() {
        for (int rowIndex = 0; rowIndex < channelList.getChildCount(); rowIndex++) {
            ChannelRowView row = (ChannelRowView) channelList.getChildAt(rowIndex);
            boolean selected = channelList.hasFocus()
                    && channelList.getFirstVisiblePosition() + rowIndex == selectedPosition;

            row.setHighlighted(selected);
        }
    }

    /**
     * A null player counts as not showing, so the preview can play with no player created yet.
     */
    public final void updatePreview() {
        boolean shouldPlay = previewActive
                && channelsOpen && !(activity.player != null && activity.player.isShowing());
        preview.setActive(shouldPlay);
    }

    /**
     * Bumps generation as handleBack does and turns the preview off before the view detaches.
     */
    @Override
    public final void onDetachedFromWindow() {
        generation++;
        previewActive = false;
        preview.setActive(false);
        super.onDetachedFromWindow();
    }

    /**
     * Returns true only when the selected row is a ChannelRowView with a heart view; otherwise
     * nothing changes and heartMode stays as it was.
     */
    public final boolean enterHeartMode() {
        View selectedView = channelList.getSelectedView();
        if (selectedView instanceof ChannelRowView) {
            View liveHeart = ((ChannelRowView) selectedView).liveHeart;
            if (liveHeart != null) {
                heartMode = true;
                liveHeart.setActivated(true);
                liveHeart.announceForAccessibility(liveHeart.getContentDescription());
                return true;
            }
        }
        return false;
    }

    /**
     * heartMode is cleared even when no row or heart is found, so the flag cannot outlive the
     * selection.
     */
    public final void exitHeartMode() {
        heartMode = false;
        View selectedView = channelList.getSelectedView();
        if (selectedView instanceof ChannelRowView) {
            View liveHeart = ((ChannelRowView) selectedView).liveHeart;
            if (liveHeart != null) {
                liveHeart.setActivated(false);
            }
        }
    }

    /**
     * CatchupGuide gets the first chance to take focus; only when it declines does the channel
     * list take it, with heart mode ended.
     */
    public final void focusChannel() {
        if (CatchupGuide.focusSavedList(this)) {
            return;
        }
        exitHeartMode();
        channelList.requestFocus();
    }

    /**
     * Always selects the first folder, unlike returnToFolders, which selects the active one.
     */
    public final void focusCountryFolders() {
        FolderListView folders = folderList;
        folders.restoreFocus();
        folders.setSelection(0);
        activity.announceFocus(folders, "Live TV folders");
    }

    /**
     * Returns false for a null item so the long press is not consumed.
     */
    @Override
    public final boolean onItemLongClick(AdapterView parent, View row, int position, long id) {
        MediaItem channel = (MediaItem) parent.getItemAtPosition(position);
        if (channel == null) {
            return false;
        }
        toggleLiveFavorite(channel);
        return true;
    }

    /**
     * Opens the All channels entry with the EPG guide's saved category as its id, or "" when there
     * is none.
     */
    public final void openAllInitially() {
        // Reopen the category remembered by the EPG guide, if any.
        String category = EpgGuide.takeCategory();
        restoreEpgCategory = false;
        if (category != null) {
            restoreEpgCategory = true;
        } else {
            category = "";
        }
        autoAll = true;
        new CallbackAdapter(3, this).accept(new LabelledValue(0, category, "All channels"));
    }

    /**
     * Replaces favoriteList's contents in place, so the adapter bound to it sees the new
     * favorites; heart mode ends first since the selected row may change.
     */
    public final void refreshFavoriteChannels() {
        exitHeartMode();
        ArrayList loaded = LibraryUtils.getFavorites(activity, "live");
        ArrayList channels = favoriteList;
        channels.clear();
        channels.addAll(loaded);
        channelAdapter.notifyDataSetChanged();
        int size = loaded.size();
        // With no favorites, the preview stops, the empty message shows and focus moves to the
        // favorites row in the sidebar.
        if (size == 0) {
            LivePreview previewPanel = preview;
            previewPanel.setActive(false);
            previewPanel.setChannel(null);
            TextView message = emptyMessage;
            Translation.setText(message, "No favorite channels yet");
            message.setVisibility(0);
            favorites.requestFocus();
            return;
        }
        emptyMessage.setVisibility(8);
        // Keeps the selection in range: with selectedPosition 5 and 3 favorites left, row 2 is
        // selected.
        int position = Math.min(selectedPosition, size - 1);
        channelList.setSelection(position);
        channelList.requestFocusFromTouch();
    }

    /**
     * Does nothing in search mode or when the state already matches, so the width and margin are
     * saved once per hide; hiding margin 210 and width 286 gives width 496 at margin 0, and
     * showing restores both.
     */
    public final void setFoldersHidden(boolean foldersHidden) {
        if (!searchMode && this.foldersHidden != foldersHidden) {
            this.foldersHidden = foldersHidden;
            View panel = folderPanel;
            FrameLayout.LayoutParams panelLp = (FrameLayout.LayoutParams) panel.getLayoutParams();
            View sidebarView = sidebar;
            if (foldersHidden) {
                // Let the channel panel take over the sidebar's space.
                int margin = foldersOriginalMargin = panelLp.leftMargin;
                panelLp.width = (foldersOriginalWidth = panelLp.width) + margin;
                panelLp.leftMargin = 0;
                sidebarView.setVisibility(8);
            } else {
                panelLp.leftMargin = foldersOriginalMargin;
                panelLp.width = foldersOriginalWidth;
                sidebarView.setVisibility(0);
            }
            panel.setLayoutParams(panelLp);
        }
    }

    public final void setSearchMode(boolean searchMode) {
        if (this.searchMode == searchMode) {
            return;
        }
        // Restores hidden folders while searchMode still holds its old value, so the width saved
        // below is the normal one, not the widened one; setFoldersHidden then stays blocked until
        // search ends.
        setFoldersHidden(false);
        this.searchMode = searchMode;
        View panel = folderPanel;
        FrameLayout.LayoutParams panelLp = (FrameLayout.LayoutParams) panel.getLayoutParams();
        View sidebarView = sidebar;
        if (searchMode) {
            int margin = searchOriginalMargin = panelLp.leftMargin;
            panelLp.width = (searchOriginalWidth = panelLp.width) + margin;
            panelLp.leftMargin = 0;
            sidebarView.setVisibility(8);
        } else {
            panelLp.leftMargin = searchOriginalMargin;
            panelLp.width = searchOriginalWidth;
            sidebarView.setVisibility(0);
        }
        panel.setLayoutParams(panelLp);
    }

    public final void showFavorites() {
        autoAll = false;
        new CallbackAdapter(3, this).accept(new LabelledValue(0, "__live_favorites__", "Favorites"));
    }

    public final void showRecent() {
        autoAll = false;
        new CallbackAdapter(3, this).accept(new LabelledValue(0, "__live_recent__", "Recently Viewed"));
    }

    /**
     * The query becomes part of the folder id, so "news" gives "__live_search__:news", and search
     * mode widens the panel after the folder opens.
     */
    public final void showSearchResults(String query) {
        autoAll = false;
        String folder = "__live_search__:" + query;
        new CallbackAdapter(3, this).accept(new LabelledValue(0, folder, "Search results"));
        setSearchMode(true);
    }

    /**
     * The message reads the favorite state after the toggle, and the favorites folder is reloaded
     * so a removed channel leaves the list at once.
     */
    public final void toggleLiveFavorite(MediaItem channel) {
        if (channel != null) {
            HomeActivity host = activity;
            LibraryUtils.toggleFavorite(host, channel);
            String message = LibraryUtils.isFavorite(host, channel)
                    ? "Channel added to Favorites"
                    : "Channel removed from Favorites";
            channelAdapter.notifyDataSetChanged();
            if ("__live_favorites__".equals(currentFolder)) {
                refreshFavoriteChannels();
            }
            Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
        }
    }
}
