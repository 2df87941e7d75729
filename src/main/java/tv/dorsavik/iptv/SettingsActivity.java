/*
 * Builds the settings screen in code as a scrolling column. The column holds a title, the content
 * added by SettingsGrid, a library sync card with a status line and two icon buttons, and titled
 * sections of tappable rows. Each row, and the sync card's button pair, is recorded as one focus
 * group in `focusGroups`. After building, every control gets a RowKeyListener that knows its own
 * item and group index. Across recreation, focus is restored by content description rather than by
 * position. `refreshContent` only refreshes the sync status text.
 */
package tv.dorsavik.iptv;

import app.ui.BaseActivity2;
import app.ui.LibraryUtils;
import app.ui.FocusChangeHandler;
import app.ui.RoundedBackground;
import app.ui.IconView;
import app.ui.DisplayUtil;
import app.ui.RowKeyListener;
import app.ui.RunnableClickListener;
import app.ui.SettingsAction;
import app.ui.UiHelper;
import app.ui.UpdateChecker;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

/**
 * Settings screen with D-pad navigation between rows of controls.
 */
public class SettingsActivity extends BaseActivity2 {
    /** Focus group that receives focus when the screen opens. */
    public static final int INITIAL_INDEX;

    /**
     * The scrolling column that `addSection`, `addRow` and the spacers append to, in on-screen
     * order.
     */
    public LinearLayout contentLayout;
    /**
     * Null until `onCreate` creates it, which is why `refreshContent` checks it first.
     */
    public TextView summaryView;
    /**
     * Outer index is the group in the order it was added; inner index is left-to-right position
     * within that group. These are the two indices handed to each RowKeyListener.
     */
    public final ArrayList<ArrayList<View>> focusGroups = new ArrayList<>();

    static {
        INITIAL_INDEX = 0;
    }

    @Override
    public final void refreshContent() {
        // Skips the refresh when the screen has not been built yet.
        if (summaryView != null) {
            updateSyncSummary();
        }
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContent();

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        contentLayout = UiHelper.createColumn(this);
        scroll.addView(contentLayout);
        content.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        contentLayout.addView(UiHelper.createTextView(this, "Settings", 26, -854277));
        UiHelper.addSpacer(contentLayout, 15);
        SettingsGrid.add(this);

        LinearLayout syncCard = new LinearLayout(this);
        syncCard.setGravity(16);
        syncCard.setPadding(DisplayUtil.dpToPx(this, 17.0f),
            DisplayUtil.dpToPx(this, 12.0f), DisplayUtil.dpToPx(this, 12.0f),
            DisplayUtil.dpToPx(this, 12.0f));
        syncCard.setBackground(new RoundedBackground(syncCard, 18, true));
        contentLayout.addView(syncCard, new LinearLayout.LayoutParams(-1,
            DisplayUtil.dpToPx(this, 74.0f)));

        LinearLayout textColumn = UiHelper.createColumn(this);
        syncCard.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
        textColumn.addView(UiHelper.createTextView(this, "Library", 18, -854277));
        UiHelper.addSpacer(textColumn, 5);
        summaryView = UiHelper.createTextView(this, "", 12, -4666148);
        textColumn.addView(summaryView);
        // Called only after `summaryView` is assigned and added, because it writes into that view.
        updateSyncSummary();

        FrameLayout refreshButton = UiHelper.createIconButton(this, "refresh",
            "Refresh library", new SettingsAction(this, 0)); syncCard.addView(refreshButton,
                new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 39.0f),
                        DisplayUtil.dpToPx(this, 39.0f)));
        FrameLayout aboutButton = UiHelper.createIconButton(this, "info",
            "Update schedule", new SettingsAction(this, 3));
        LinearLayout.LayoutParams aboutLayoutParams = new LinearLayout.LayoutParams(
        DisplayUtil.dpToPx(this, 39.0f), DisplayUtil.dpToPx(this, 39.0f));
        aboutLayoutParams.leftMargin = DisplayUtil.dpToPx(this, 9.0f);
        syncCard.addView(aboutButton, aboutLayoutParams);
        // The two sync-card buttons form their own focus group, like one row of items.
        View[] syncCardChildren = { refreshButton, aboutButton };
        ArrayList<View> syncGroup = new ArrayList<View>(Arrays.asList(syncCardChildren));
        focusGroups.add(syncGroup);

        UiHelper.addSpacer(contentLayout, 12);
        // SettingsAction 1 is the hidden-folders dialog and 4 the privacy dialog.
        addRow(createItem("folder", "Hidden folders", "Show or hide folders for this profile",
                new SettingsAction(this, 1)));
        UiHelper.addSpacer(contentLayout, 19);

        addSection("Playback");
        // Any stored value other than "zoom" or "stretch" is labelled Fit.
        String picture = LibraryUtils.normalizeScaleMode(getSharedPreferences("nabawy_settings", MODE_PRIVATE).getString("picture", "fit"));
        String pictureLabel = picture.equals("zoom") ? "Zoom" : picture.equals("stretch") ? "Stretch" : "Fit";
        // Auto-play shows On when the setting has never been stored, because the default is true.
        addRow(createItem("series", "Picture size", pictureLabel,
                new SettingsAction(this, 5))); LinearLayout autoplay = createItem("next",
                        "Auto-play next episode", getSharedPreferences("nabawy_settings",
                    MODE_PRIVATE).getBoolean("autoplay", true) ? "On" : "Off",
                new SettingsAction(this, 6));
        UiHelper.addSpacer(contentLayout, 8);
        addRow(autoplay);
        UiHelper.addSpacer(contentLayout, 19);

        // The loop body runs only once, since it ends in `break`.
        for (final ExecutorService update = UpdateChecker.worker;;) { addSection("App updates");
        SettingsAction action = new SettingsAction(this, 7); addRow(createItem(
                "bell", "Check for app updates", AppUpdater.versionLabel(this), action));
        break; } UiHelper.addSpacer(contentLayout, 19);

        addSection("Tools");
        // Two items in one row each get weight 1, so they split the width in half with a 10 dp
        // gap.
        addRow(createItem("live", "TV guide", "", new SettingsAction(this, 8)),
            createItem("audio", "Radio", "", new SettingsAction(this, 9)));
        UiHelper.addSpacer(contentLayout, 8);
        addRow(createItem("folder", "Local videos", "Open files you are allowed to play",
                new SettingsAction(this, 10)));
        UiHelper.addSpacer(contentLayout, 19);

        addSection("Privacy and account");
        addRow(createItem("info", "Privacy and terms", "Developer and data handling",
                new SettingsAction(this, 4)));
        UiHelper.addSpacer(contentLayout, 8);
        addRow(createItem("profile", "Profiles", "Switch or manage profiles",
                new SettingsAction(this, 2)));
        UiHelper.addSpacer(contentLayout, 14);
        // Runs after every row has been added.
        SettingsGrid.arrange(this);

        // The default target is the first control of group 0. At least one group always exists
        // here because the sync group was added above.
        View initialFocus = focusGroups.get(INITIAL_INDEX).get(0);
        for (int group = 0; group < focusGroups.size(); group++) {
            for (int item = 0; item < focusGroups.get(group).size(); item++) {
                // Every control gets its own listener carrying its item index and group index.
                focusGroups.get(group).get(item).setOnKeyListener(new RowKeyListener(this, item, group));
            }
        }

        // Open on the first control. After a recreation, restore the control
        // whose content description was saved rather than its absolute position.
        if (savedInstanceState != null) {
            // A missing key yields an empty string, which leaves the default. If several controls
            // share a description, the last match wins.
            String savedRole = savedInstanceState.getString("focus_role", "");
            for (ArrayList<View> group : focusGroups)
                for (View candidate : group)
                    if (savedRole.equals(String.valueOf(candidate.getContentDescription())))
                        initialFocus = candidate;
        }

        initialFocus.requestFocus();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View focused = lastFocusedView;
        // When there is no description, `String.valueOf` stores the text "null". That is matched
        // on restore only by a control whose description also converts to "null".
        if (focused != null) outState.putString("focus_role", String.valueOf(focused.getContentDescription()));
    }

    /**
     * Each row is 59 dp tall. Items share the width equally, and every item after the first gets a
     * 10 dp left margin. Each call appends exactly one focus group, so group order follows the
     * order in which `addRow` is called.
     */
    public final void addRow(View... rowItems) {
        LinearLayout row = new LinearLayout(this);
        contentLayout.addView(row, new LinearLayout.LayoutParams(-1,
                DisplayUtil.dpToPx(this, 59.0f)));
        for (int index = 0; index < rowItems.length; index++) {
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(0, -1, 1.0f);
            if (index > 0) {
                layoutParams.leftMargin = DisplayUtil.dpToPx(this, 10.0f);
            }
            row.addView(rowItems[index], layoutParams);
        }
        focusGroups.add(new ArrayList<View>(Arrays.asList(rowItems)));
    }

    /**
     * Headings are plain text and add no focus group, so D-pad navigation passes straight from row
     * to row.
     */
    public final void addSection(String title) {
        TextView heading = UiHelper.createTextView(this, title, 17, -854277);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        contentLayout.addView(heading);
        UiHelper.addSpacer(contentLayout, 9);
    }

    public final void updateSyncSummary() {
        String warning = LibraryUtils.getProviderPrefs(this, "nabawy_sync").getString("warning", "");
        // A stored sync warning takes the place of the time line entirely.
        if (!warning.isEmpty()) {
            Translation.setText(summaryView, warning);
            return;
        }
        long updatedMs = LibraryUtils.getLastSuccess(this);
        // A last-success time of 0 shows "Updating". Otherwise the time is relative at minute
        // resolution; a sync three hours ago gives "Updated 3 hours ago  ·  About every 24 hours".
        String updated = updatedMs == 0 ? "Updating" : "Updated " + DateUtils.getRelativeTimeSpanString(updatedMs, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        Translation.setText(summaryView, updated + "  ·  About every 24 hours");
    }

    /**
     * Builds one focusable, clickable row item. Its content description is the title, and that
     * description is what `onSaveInstanceState` saves and `onCreate` matches to restore focus.
     */
    public final LinearLayout createItem(String icon, String title, String summary, Runnable action) {
        LinearLayout item = new LinearLayout(this);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(DisplayUtil.dpToPx(this, 14.0f), DisplayUtil.dpToPx(this, 10.0f),
                DisplayUtil.dpToPx(this, 12.0f), DisplayUtil.dpToPx(this, 10.0f));
        item.setBackground(new RoundedBackground(item, 15, false));

        item.setFocusable(true);
        item.setClickable(true);
        item.setContentDescription(title);

        IconView iconView = new IconView(this, icon);
        item.addView(iconView, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 22.0f),
                DisplayUtil.dpToPx(this, 22.0f)));
        LinearLayout labels = UiHelper.createColumn(this);
        labels.setPadding(DisplayUtil.dpToPx(this, 14.0f), 0, 0, 0);
        item.addView(labels, new LinearLayout.LayoutParams(0, -2, 1.0f));
        labels.addView(UiHelper.createTextView(this, title, 14, -854277));

        // An empty summary leaves out both the spacer and the second line, giving the single-line
        // look of the TV guide and Radio items.
        if (!summary.isEmpty()) {
            UiHelper.addSpacer(labels, 3);
            labels.addView(UiHelper.createTextView(this, summary, 11, -5652270));
        }

        item.setOnFocusChangeListener(new FocusChangeHandler(this, title, 3));
        item.setOnClickListener(new RunnableClickListener(action, 4));
        return item;
    }

}
