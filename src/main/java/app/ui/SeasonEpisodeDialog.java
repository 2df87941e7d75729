/*
 * Builds a two-column dialog anchored to a view, with the series' seasons on the left and the
 * selected season's episodes on the right. The seasons map and its key list are fixed at
 * construction, while selectedSeason and currentEpisodes change each time selectSeason runs. Row
 * styling is recomputed from list focus and selection by refreshVisibleItems and bindSeasonItem
 * rather than kept per row. The constructor wires adapters and listeners, shows the panel, then
 * selects the initial season and episode and focuses the episode list.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import tv.dorsavik.iptv.Translation;

public final class SeasonEpisodeDialog {
    public final BaseActivity context;
    public final LinkedHashMap<String, ArrayList<MediaItem>> seasonsMap;
    public final ArrayList<String> seasonKeys;
    public final ArrayList<MediaItem> currentEpisodes = new ArrayList<>();
    public final View seasonList;
    public final View episodeList;
    public final TextView header;
    public final ChannelAdapter episodeAdapter;
    public final Dialog dialog;
    public String selectedSeason;

    public SeasonEpisodeDialog(BaseActivity context, View anchor, String title,
                        LinkedHashMap<String, ArrayList<MediaItem>> seasons,
                        Map<String, JSONObject> episodeDetails,
                        String initialSeason, String initialEpisodeId,
                        ItemAction action) {
        this.context = context;
        this.seasonsMap = seasons;
        // Key order follows the LinkedHashMap, and bindSeasonItem treats a season row's position
        // as an index into this list.
        this.seasonKeys = new ArrayList<>(seasons.keySet());
        // An unknown initial season falls back to the first key; an empty seasons map makes get(0)
        // throw, so at least one season is required.
        selectedSeason = seasons.containsKey(initialSeason) ? initialSeason : seasonKeys.get(0);
        // The dialog is created before the views because the close button's runnable captures it.
        dialog = new Dialog(context);

        LinearLayout content = UiHelper.createColumn(context);
        content.setPadding(dp(16), dp(15), dp(16), dp(14));
        content.setBackground(new RoundedBackground(content, 18f, true));
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = UiHelper.createTextView(context, UiHelper.stripYear(title), 17, 0xfff2f6fb);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout close = UiHelper.createIconButton(context, "close", "Close episodes", new DispatchRunnable(0, dialog));
        header.addView(close, new LinearLayout.LayoutParams(dp(26), dp(26)));
        content.addView(header);
        UiHelper.addSpacer(content, 10);

        LinearLayout split = new LinearLayout(context);
        content.addView(split, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout seasonColumn = UiHelper.createColumn(context);
        // Seasons get a fixed 111dp column and episodes take the remaining width after a 14dp gap.
        split.addView(seasonColumn, new LinearLayout.LayoutParams(dp(111), ViewGroup.LayoutParams.MATCH_PARENT));
        TextView seasonHeading = UiHelper.createTextView(context, "Seasons", 12, 0xffafc1cf);
        seasonHeading.setPadding(dp(10), 0, 0, dp(9));
        seasonColumn.addView(seasonHeading);
        seasonList = createList("Seasons");
        seasonColumn.addView(seasonList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout episodeColumn = UiHelper.createColumn(context);
        LinearLayout.LayoutParams episodeParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        episodeParams.leftMargin = dp(14);
        split.addView(episodeColumn, episodeParams);
        this.header = UiHelper.createTextView(context, "", 12, 0xffb7cbd9);
        this.header.setPadding(dp(5), 0, 0, dp(9));
        episodeColumn.addView(this.header);
        episodeList = createList("Episodes");
        episodeColumn.addView(episodeList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ChannelAdapter seasonAdapter = new ChannelAdapter(this, context, 0);
        episodeAdapter = new ChannelAdapter(this, episodeDetails, 1);
        ((ListView) seasonList).setAdapter(seasonAdapter);
        ((ListView) episodeList).setAdapter(episodeAdapter);
        ((FocusListView) seasonList).listener = new CallbackAdapter(1, this);
        seasonList.invalidate();
        ((FocusListView) episodeList).listener = new PlainListDecoration(0);
        episodeList.invalidate();
        ((ListView) seasonList).setOnItemClickListener(new ListItemClickListener(1, this));
        ((ListView) episodeList).setOnItemClickListener(new ItemClickHandler(this, action, 0));
        SelectionListener selectedListener = new SelectionListener(1, this);
        ((ListView) seasonList).setOnItemSelectedListener(selectedListener);
        ((ListView) episodeList).setOnItemSelectedListener(selectedListener);
        seasonList.setOnFocusChangeListener(new ActionFocusListener(this, 0));
        episodeList.setOnFocusChangeListener(new ActionFocusListener(this, 1));
        seasonList.setOnKeyListener(new NavigationKeyListener(this, close, 0));
        episodeList.setOnKeyListener(new NavigationKeyListener(this, close, 1));
        close.setOnKeyListener(new KeyHandler(1, this));
        LibraryUtils.showAnchoredPanel(context, dialog, anchor, content, 650, 360, 0.26f);
        ((ListView) seasonList).setSelection(seasonKeys.indexOf(selectedSeason));
        // Passing false stops selectSeason from requesting focus itself; the episode list is
        // focused right after instead.
        selectSeason(selectedSeason, initialEpisodeId, false);
        episodeList.requestFocus();
    }
    public int dp(int value) { return DisplayUtil.dpToPx(context, value); }
    /**
     * Lists get no divider, a transparent selector and no scrollbar or overscroll, so the row
     * views draw all selection styling; bottom padding with clipToPadding off lets the last row
     * scroll clear of the edge.
     */
    public FocusListView createList(String description) {
        FocusListView list = new FocusListView(context);
        list.setContentDescription(description); list.setDivider(null);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setVerticalScrollBarEnabled(false);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setPadding(0, 0, 0, dp(8)); list.setClipToPadding(false);
        return list;
    }
    /**
     * Only rows currently attached are restyled; position adds the first visible position to the
     * child index, so child 2 with first visible 5 is item 7.
     */
    public void refreshVisibleItems() {
        FocusListView seasonView = (FocusListView) seasonList;
        FocusListView episodeView = (FocusListView) episodeList;
        for (int index = 0; index < seasonView.getChildCount(); index++) {
            int position = seasonView.getFirstVisiblePosition() + index;
            bindSeasonItem((TextView) seasonView.getChildAt(index), position);
        }
        for (int index = 0; index < episodeView.getChildCount(); index++) {
            int position = episodeView.getFirstVisiblePosition() + index;
            ((ShowTileView) episodeView.getChildAt(index)).setSelectedState(episodeView.hasFocus()
                    && position == episodeView.getSelectedItemPosition());
        }
    }
    /**
     * Season rows show focus only while the season list has focus, and the selected season carries
     * a check mark whether or not it is focused.
     */
    public void bindSeasonItem(TextView view, int position) {
        boolean focused = ((FocusListView) seasonList).hasFocus()
                && position == ((FocusListView) seasonList).getSelectedItemPosition();
        boolean current = seasonKeys.get(position).equals(selectedSeason);
        String label = "Season " + seasonKeys.get(position) + (current ? "  ✓" : "");
        if (!label.contentEquals(view.getText())) Translation.setText(view, label);
        // Focused row first, then the current season, then the others
        view.setTextColor(focused ? 0xff142332 : current ? 0xffffffff : 0xffb9cbd8);
    }
    /**
     * Refills the episode list with the chosen season, updates the count header and selects the
     * preferred episode; the season must be a key in the map, since a missing key gives null and
     * addAll throws.
     */
    public void selectSeason(String season, String preferredEpisodeId, boolean requestEpisodeFocus) {
        FocusListView episodeView = (FocusListView) episodeList;
        selectedSeason = season;
        currentEpisodes.clear();
        currentEpisodes.addAll(seasonsMap.get(season));
        Translation.setText(header, "Season " + season + "  ·  "
                + currentEpisodes.size() + " episodes");
        episodeAdapter.notifyDataSetChanged();
        int selected = 0;
        for (int index = 0; index < currentEpisodes.size(); index++) {
            // Selection stays on the first episode when the preferred id is absent or null.
            if (currentEpisodes.get(index).itemId.equals(preferredEpisodeId)) selected = index;
        }
        episodeView.setSelection(selected);
        // Season rows are restyled too, so the check mark moves to the new season.
        refreshVisibleItems();
        if (requestEpisodeFocus) episodeView.requestFocus();
    }
}
