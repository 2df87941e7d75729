/*
 * Builds the settings screen's grid of tiles and the three choice dialogs behind some of them. add
 * creates nine tiles whose subtitles show the values now stored, and lays them out two per row on
 * SettingsActivity with fixed gaps. arrange later rebuilds the whole content area from the
 * activity's focus groups: it pairs every tile into two-column rows and puts the library card back
 * at the end. Each dialog writes its choice to preferences and recreates the activity, so the
 * tiles are rebuilt and show the new value.
 */
package tv.dorsavik.iptv;

import app.ui.PrefsHelper;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

public final class SettingsGrid {
    /**
     * Subtitle scale choices in percent. The dialog's fallback highlight is index 3, the 100%
     * entry, which matches the stored default.
     */
    private static final int[] SIZES = {25, 50, 75, 100, 125, 150};
    /**
     * Parallel to CODES: entry i is the label shown for code i, so both arrays must keep the same
     * length and order.
     */
    private static final String[] LANGUAGES = {"English", "Français", "Deutsch", "Español", "العربية", "Italiano"};
    private static final String[] CODES = {"en", "fr", "de", "es", "ar", "it"};

    /**
     * Reads the current subtitle size, language and guide offset to fill each tile's subtitle. It
     * then adds the tiles in five rows, the last holding only the guide tile, with a gap after
     * each row.
     */
    public static void add(final SettingsActivity activity) {
        final LinearLayout live = activity.createItem("folder", "Hide live categories", "Choose Live TV categories", () -> categories(activity, "live"));
        final LinearLayout movies = activity.createItem("folder", "Hide movie categories", "Choose movie categories", () -> categories(activity, "vod"));
        final LinearLayout series = activity.createItem("folder", "Hide series categories", "Choose series categories", () -> categories(activity, "series"));
        final int size = activity.getSharedPreferences("nabawy_settings", Context.MODE_PRIVATE).getInt("subtitle_size", 100);
        final LinearLayout subtitles = activity.createItem("subtitles", "Subtitle size", size + "%", () -> subtitles(activity));
        final String selectedLanguage = activity.getSharedPreferences("nabawy_settings", Context.MODE_PRIVATE).getString("app_language", "en");
        // A stored code that is not in CODES leaves the index at 0, so the tile shows the first
        // language.
        int languageIndex = 0;
        for (int index = 0; index < CODES.length; index += 1) {
            if (CODES[index].equals(selectedLanguage)) languageIndex = index;
        }
        final LinearLayout languages = activity.createItem("info", "Languages", LANGUAGES[languageIndex], () -> languages(activity));
        final LinearLayout clearHistory = activity.createItem("history", "Clear watch history", "Clear Live TV, movies or series history", () -> ClearWatchHistory.open(activity));
        // The guide offset lives in the store returned by PrefsHelper, not in the settings file
        // read above, and guideTime writes to that same store.
        final int guideOffset = PrefsHelper.getActivePrefs(activity, "nova_epg_settings").getInt("offset_minutes", 0);
        // The sign is always printed: 30 gives "+30 min" and -90 gives "-90 min". Zero gets the
        // plain text instead.
        final String guideText = guideOffset == 0 ? "No adjustment" : String.format(Locale.US, "%+d min", guideOffset);
        final LinearLayout guideTime = activity.createItem("info", "Guide time correction", guideText, () -> guideTime(activity));
        final LinearLayout parental = activity.createItem("lock", "Parental controls", "Protect adult categories with a PIN", () -> ParentalControl.openSettings(activity));
        final LinearLayout storage = activity.createItem("folder", "Storage", "Clear cache or reset settings", () -> StorageSettings.open(activity));
        activity.addRow(live, movies);
        spacing(activity);
        activity.addRow(series, subtitles);
        spacing(activity);
        activity.addRow(languages, clearHistory);
        spacing(activity);
        activity.addRow(parental, storage);
        spacing(activity);
        activity.addRow(guideTime);
        spacing(activity);
    }

    /**
     * Rebuilds contentLayout in this order: summary, a gap, two-column rows of every tile, then
     * the library card. focusGroups is rebuilt to match, with one group per row, so focus moves
     * row by row.
     */
    public static void arrange(final SettingsActivity activity) {
        final ArrayList<View> tiles = new ArrayList<>();
        final ArrayList<ArrayList<View>> groups = new ArrayList<>();
        final View card = (View) activity.summaryView.getParent().getParent();
        // The library card's own focus row (refresh and schedule buttons), put back below.
        final ArrayList<ArrayList<View>> cardGroups = new ArrayList<>();
        for (final ArrayList<View> group : activity.focusGroups) {
            // Groups whose first view sits directly in the card are set aside whole and kept out
            // of the tile list.
            if (!group.isEmpty() && group.get(0).getParent() == card) cardGroups.add(group);
            if (!group.isEmpty() && group.get(0).getParent() == card) continue;
            for (final View tile : group) {
                final CharSequence label = tile.getContentDescription();
                final String text = label == null ? "" : label.toString();
                // The TV guide, Radio, Local videos, Profiles and Hidden folders tiles were
                // skipped here, which left their screens (and ToolsActivity) out of reach; every
                // tile is kept now.
                tiles.add(tile);
                // Each tile gets its own one-item group, so a row can be built from any two tiles
                // however they were grouped before.
                final ArrayList<View> singleGroup = new ArrayList<>();
                singleGroup.add(tile);
                groups.add(singleGroup);
            }
        }
        // Child 0 is taken as the summary and is added back first after the clear.
        final View summary = activity.contentLayout.getChildAt(0);
        for (final View tile : tiles) {
            // A view that still has a parent cannot be added to a new row (addView throws
            // IllegalStateException), so every tile is detached first.
            if (tile.getParent() instanceof ViewGroup) ((ViewGroup) tile.getParent()).removeView(tile);
        }
        activity.contentLayout.removeAllViews();
        activity.contentLayout.addView(summary);
        spacing(activity);
        activity.focusGroups.clear();
        // Steps by two. Nine tiles give five rows, and the fifth holds tile 8 beside a blank
        // filler.
        for (int index = 0; index < tiles.size(); index += 2) {
            final LinearLayout row = new LinearLayout(activity);
            // Each row is 59dp tall; at density 2.0 that is 118px.
            activity.contentLayout.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(59 * activity.getResources().getDisplayMetrics().density)));
            final ArrayList<View> rowFocus = new ArrayList<>();
            for (int offset = 0; offset < 2; offset += 1) {
                final int tileIndex = index + offset;
                // Past the end of the list, an empty View fills the second slot, so the last tile
                // keeps half the row's width instead of stretching.
                final View tile = tileIndex < tiles.size() ? tiles.get(tileIndex) : new View(activity);
                // Width 0 with weight 1 splits the row equally between its two slots.
                final LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1);
                if (offset == 1) {
                    parameters.leftMargin = Math.round(10 * activity.getResources().getDisplayMetrics().density);
                }
                row.addView(tile, parameters);
                // The filler never joins focus, so a last row with one tile gets a one-item group.
                if (tileIndex < tiles.size()) rowFocus.addAll(groups.get(tileIndex));
            }
            activity.focusGroups.add(rowFocus);
            spacing(activity);
        }
        // removeAllViews and clear() dropped the library card too, so its refresh button was
        // gone and updateSyncSummary wrote into a detached view; it goes back under the tiles.
        activity.contentLayout.addView(card);
        activity.focusGroups.addAll(cardGroups);
    }

    /**
     * Adds a spacer 1px wide and 10dp tall; at density 2.0 that is 20px.
     */
    private static void spacing(final SettingsActivity activity) {
        activity.contentLayout.addView(new View(activity), new LinearLayout.LayoutParams(1,
                Math.round(10 * activity.getResources().getDisplayMetrics().density)));
    }

    /**
     * Opens FolderVisibilityActivity with the content type in the "type" extra: "live", "vod" or
     * "series".
     */
    private static void categories(final SettingsActivity activity, final String typeValue) {
        activity.startActivity(new Intent(activity, FolderVisibilityActivity.class)
                .putExtra("type", typeValue));
    }

    private static void guideTime(final SettingsActivity activity) {
        // 49 entries: index 24 is zero and each step is 30 minutes, so the list runs from −12:00
        // at index 0 to +12:00 at index 48.
        final String[] values = new String[49];
        final int current = PrefsHelper.getActivePrefs(activity, "nova_epg_settings").getInt("offset_minutes", 0);
        int selected = 24;
        for (int index = 0; index < values.length; index += 1) {
            // Index 25 gives 30, shown as "+0:30". Index 21 gives -90, shown as "−1:30" with a
            // typographic minus sign.
            final int offset = (index - 24) * 30;
            final int absolute = Math.abs(offset);
            values[index] = offset == 0
                    ? "No adjustment"
                    : String.format(Locale.US, "%s%d:%02d", offset < 0 ? "−" : "+", absolute / 60, absolute % 60);
            // A stored offset that is not a multiple of 30, or lies beyond twelve hours, matches
            // no entry, and "No adjustment" stays highlighted.
            if (offset == current) selected = index;
        }
        new CinemaDialog(activity)
                .setTitle("Guide time correction")
                .setSingleChoiceItems(values, selected, (dialog, which) -> {
                    PrefsHelper.getActivePrefs(activity, "nova_epg_settings").edit()
                            .putInt("offset_minutes", (which - 24) * 30).apply();
                    dialog.dismiss();
                    // Recreating the activity rebuilds the tiles, and add reads their subtitles
                    // from preferences again.
                    activity.recreate();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void subtitles(final SettingsActivity activity) {
        final String[] labels = new String[SIZES.length];
        final int current = activity.getSharedPreferences("nabawy_settings", Context.MODE_PRIVATE).getInt("subtitle_size", 100);
        // Stays at 3, the 100% entry, when the stored size is not one of SIZES.
        int selected = 3;
        for (int index = 0; index < SIZES.length; index += 1) {
            labels[index] = SIZES[index] + "%";
            if (SIZES[index] == current) selected = index;
        }
        new CinemaDialog(activity)
                .setTitle("Subtitle size")
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    // The chosen index maps back through SIZES, so only listed sizes are written.
                    activity.getSharedPreferences("nabawy_settings", Context.MODE_PRIVATE).edit().putInt("subtitle_size", SIZES[which]).apply();
                    dialog.dismiss();
                    activity.recreate();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void languages(final SettingsActivity activity) {
        final String current = activity.getSharedPreferences("nabawy_settings", Context.MODE_PRIVATE).getString("app_language", "en");
        int selected = 0;
        // An unmatched code falls back to index 0.
        for (int index = 0; index < CODES.length; index += 1) if (CODES[index].equals(current)) selected = index;
        new CinemaDialog(activity).withDividers()
                .setTitle("Languages")
                .setSingleChoiceItems(LANGUAGES, selected, (dialog, which) -> {
                    // add reads the code stored here when the activity is recreated.
                    activity.getSharedPreferences("nabawy_settings", Context.MODE_PRIVATE).edit().putString("app_language", CODES[which]).apply();
                    dialog.dismiss();
                    activity.recreate();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
