/*
 * Builds and shows the player's channel drawer as a Dialog. It has a header with a close button, a
 * group button, and a ListView whose empty view shows a loading message until rows arrive. On
 * television the dialog gets a full-screen, dimmed, left-anchored window that is sized after
 * show(); elsewhere a shared helper anchors it to the root frame. Channels arrive page by page
 * through loadNextPage, which gives a snapshot of group, list size and generation to a task on the
 * shared loader pool. The loading and canLoadMore flags keep it from issuing a new request while
 * one is pending. Listeners built around this drawer drive highlighting, scroll-triggered loads,
 * keys and dismissal.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import app.details.DispatchTask;
import tv.dorsavik.iptv.ChannelPanel;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.Translation;
import tv.nexa.offlinetest.R;

/**
 * Channel list drawer shown over the player, with paged loading and a group filter.
 */
public final class ChannelDrawer {
    public final PlayerActivity host;
    public final Dialog dialog;
    public final TextView groupLabel;
    public final ListView channelList;
    public final TextView emptyView;
    public final ChannelAdapter adapter;

    /**
     * Loaded channel rows. Its size at request time is what loadNextPage hands to the page task.
     */
    public final ArrayList channels = new ArrayList<>();
    /**
     * Group choices that updateGroupLabel searches for the entry whose id equals selectedGroup.
     */
    public final ArrayList<LabelledValue> filters = new ArrayList<>();
    public String sourceId;
    /**
     * The constructor turns a null preferred group into an empty string, so the first request
     * never carries null.
     */
    public String selectedGroup;
    /**
     * Read by loadNextPage and passed to each page task together with that request's group and
     * size.
     */
    public int generation;
    /**
     * Set as soon as a page request is queued; while it is true, loadNextPage returns without
     * doing anything.
     */
    public boolean loading;
    /**
     * Starts true. Once it is false, loadNextPage queues no further requests.
     */
    public boolean canLoadMore = true;
    public Dialog popupDialog;
    /** The view the folder dialog is anchored to. */
    public final FrameLayout anchorView;

    /**
     * Builds the whole view tree, wires the listeners and shows the dialog, then starts the first
     * page load and a second background task. The callbacks go to the click handler and the action
     * goes to the dismiss listener.
     */
    public ChannelDrawer(PlayerActivity host, FrameLayout root, MediaItem current,
                  String preferredGroup, CallbackAdapter callbacks, PlayerAction action) {
        this.host = host;
        anchorView = root;
        sourceId = current.itemId;
        selectedGroup = preferredGroup == null ? "" : preferredGroup;
        dialog = new Dialog(host);

        LinearLayout panel = UiHelper.createColumn(host);
        panel.setPadding(DisplayUtil.dpToPx(host, 14), DisplayUtil.dpToPx(host, 14),
                DisplayUtil.dpToPx(host, 14), DisplayUtil.dpToPx(host, 12));
        RoundedBackground panelBg = new RoundedBackground(panel, 18, true);
        panelBg.showBackdrop = false;
        if (LibraryUtils.isTelevision(host)) panelBg.pressed = true;
        panel.setBackground(panelBg);

        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(UiHelper.createTextView(host, "Channels", 18, 0xFFF2F6FB),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(UiHelper.createIconButton(host, "close", "Close channels",
                new DispatchRunnable(0, dialog)),
                new LinearLayout.LayoutParams(DisplayUtil.dpToPx(host, 40), DisplayUtil.dpToPx(host, 40)));
        panel.addView(header);

        groupLabel = UiHelper.createButton(host, "All channels  ▾", new DispatchRunnable(8, this));
        groupLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        groupLabel.setTextSize(12);
        groupLabel.setSingleLine(true);
        groupLabel.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(groupLabel, new LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(host, 40)));
        UiHelper.addSpacer(panel, 9);

        FrameLayout listHost = new FrameLayout(host);
        panel.addView(listHost, new LinearLayout.LayoutParams(-1, 0, 1));

        channelList = new ListView(host);
        channelList.setContentDescription("Player channel list");
        channelList.setDivider(null);
        channelList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        channelList.setVerticalScrollBarEnabled(false);
        listHost.addView(channelList, new FrameLayout.LayoutParams(-1, -1));

        emptyView = UiHelper.createTextView(host, "Loading channels…", 13, 0xFFB9DFDD);
        emptyView.setGravity(Gravity.CENTER);
        listHost.addView(emptyView, new FrameLayout.LayoutParams(-1, -1));
        // The list shows emptyView whenever the adapter has no rows, so the loading text is
        // visible until the first page fills the adapter.
        channelList.setEmptyView(emptyView);

        adapter = new ChannelAdapter(this, host, 4);
        channelList.setAdapter(adapter);
        channelList.setOnItemClickListener(new ItemClickHandler(this, callbacks, 4));
        channelList.setOnItemSelectedListener(new SelectionListener(5, this));
        channelList.setOnFocusChangeListener(new FocusChangeDispatcher(8, this));
        channelList.setOnScrollListener(new ScrollLoadListener(2, this));
        // The same ListKeyListener class serves both the list (mode 0) and the group button (mode
        // 1).
        channelList.setOnKeyListener(new ListKeyListener(this, 0));
        groupLabel.setOnKeyListener(new ListKeyListener(this, 1));

        if (LibraryUtils.isTelevision(host)) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            panel.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            panel.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            dialog.setContentView(panel);
            Window w = dialog.getWindow();
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.setWindowAnimations(R.style.LiveChannelDrawerAnimation);
            WindowManager.LayoutParams params = w.getAttributes();
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            params.x = DisplayUtil.dpToPx(host, 18);
            params.dimAmount = 0.12f;
            w.setAttributes(params);
            // The system UI flags are set here before show() and set again after the window has
            // been given its final size.
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // ChannelPanel.bind runs only after the dialog is showing.
            ChannelPanel.bind(this);
            // Height is the host window height minus 36dp. Width is 70% of the smaller of 350dp
            // and half the host width. Example at density 1 with a 1920x1080 host: height 1044,
            // width min(350, 960) * 7 / 10 = 245.
            int panelHeight = host.getWindow().getDecorView().getHeight() - DisplayUtil.dpToPx(host, 36);
            int halfWidth = host.getWindow().getDecorView().getWidth() / 2;
            int panelWidth = (Math.min(DisplayUtil.dpToPx(host, 350), halfWidth) * 7) / 10;
            w.setLayout(panelWidth, panelHeight);
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // Off television the panel is placed against the root frame by a shared helper instead
            // of the custom window setup above.
            LibraryUtils.showAnchoredPanel(host, dialog, root, panel, 370, 390, 0.16f);
        }
        dialog.setOnDismissListener(new DismissListener(this, root, action));
        // Focus starts on the group button. The first page is requested at once, and a second task
        // built with this drawer and the host goes onto the same loader pool.
        groupLabel.requestFocus();
        loadNextPage();
        ExecutorService pool = UiHelper.loaderPool;
        pool.execute(new DispatchTask(this, host, 7));
    }

    /**
     * The first filter whose id equals selectedGroup supplies the text, and its name is shown.
     * With no match, the text is "Favorites" for the favourites key and "All channels" otherwise.
     */
    public final void updateGroupLabel() {
        String label = "All channels";
        boolean found = false;
        for (LabelledValue filter : filters) {
            if (filter.id.equals(selectedGroup)) {
                label = filter.name;
                found = true;
                break;
            }
        }
        // The favourites key is checked only when no filter matched, so a filter that uses that id
        // keeps its own name.
        if (!found && "__live_favorites__".equals(selectedGroup)) label = "Favorites";
        // The two spaces and the arrow match the button's initial text.
        Translation.setText(groupLabel, label + "  ▾");
        groupLabel.setTypeface(UiHelper.pickTypeface(groupLabel, 500));
    }

    /**
     * Highlights only the visible row whose adapter position is the list's selected position, and
     * only while the list has focus. Every other visible row is cleared.
     */
    public final void updateChildFocus() {
        for (int i = 0; i < channelList.getChildCount(); i++) {
            // Every child must be a ChannelRowView, or this cast throws.
            ChannelRowView row = (ChannelRowView) channelList.getChildAt(i);
            // Child index i maps to adapter position firstVisible + i; for example, with 12 first
            // visible, child 3 is position 15.
            int position = channelList.getFirstVisiblePosition() + i;
            row.setHighlighted(channelList.hasFocus()
                    && position == channelList.getSelectedItemPosition());
        }
    }

    /**
     * Requests one page at a time. It returns at once while a request is pending or after the end
     * has been reached; otherwise it sets loading and queues a ListUpdateTask. Nothing in this
     * method clears loading, so the next request waits until that flag is reset.
     */
    public final void loadNextPage() {
        if (loading || !canLoadMore) return;
        loading = true;
        // Generation, size and group are captured now, so the task works from the values at request time
        // even if the group changes.
        int currentGeneration = generation;
        int currentSize = channels.size();
        String group = selectedGroup;
        ExecutorService pool = UiHelper.loaderPool;
        pool.execute(new ListUpdateTask(this, group, currentSize, currentGeneration, 4));
    }
}
