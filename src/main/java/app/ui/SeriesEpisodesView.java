/*
 * Shows a series' episodes: a heading with the total count, a horizontal row of season tabs, and
 * episode rows for the selected season. The constructor builds the fixed parts. render rebuilds
 * both the tabs and the rows from seriesData, selectedSeason and episodeLimit, so changes to those
 * fields take effect only on the next render call. Row and tab clicks go to ItemClickListener2 and
 * ClickDispatcher.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import tv.dorsavik.iptv.DetailsActivity;

public final class SeriesEpisodesView extends LinearLayout {
    public final Activity activity;
    public final EpisodeParser seriesData;
    public final LinearLayout seasonRow;
    public final LinearLayout episodeContainer;
    public String selectedSeason;
    /**
     * Maximum number of episode rows that render shows for the selected season. A More episodes
     * button appears when the season holds more.
     */
    public int episodeLimit = 20;

    public SeriesEpisodesView(Activity activity, EpisodeParser seriesData, String firstSeason) {
        super(activity);
        this.activity = activity;
        this.seriesData = seriesData;
        setOrientation(VERTICAL);
        // The heading counts episodes across every season, not just the one shown. With seasons of
        // 10 and 12 episodes it reads Episodes (22).
        int total = 0;
        for (ArrayList<MediaItem> episodes : seriesData.episodesBySeason.values()) {
            total += episodes.size();
        }
        TextView heading = UiHelper.createTextView(activity, "Episodes (" + total + ")", 17, -1);
        heading.setTypeface(UiHelper.pickTypeface(heading, 600));
        addView(heading);
        UiHelper.addSpacer(this, 10);
        HorizontalScrollView seasonScroller = new HorizontalScrollView(activity);
        seasonScroller.setHorizontalScrollBarEnabled(false);
        seasonRow = new LinearLayout(activity);
        seasonScroller.addView(seasonRow);
        addView(seasonScroller, new LayoutParams(-1, dpToPx(50)));
        episodeContainer = UiHelper.createColumn(activity);
        addView(episodeContainer);
        // With no seasons, a placeholder is shown and the constructor returns early, leaving
        // selectedSeason null. render relies on selectedSeason being a key in episodesBySeason, so
        // it is not called here.
        if (seriesData.episodesBySeason.isEmpty()) {
            TextView empty = UiHelper.createTextView(activity, "No episodes available.", 14, -5654071);
            empty.setPadding(0, dpToPx(16), 0, 0);
            episodeContainer.addView(empty);
            return;
        }
        // Falls back to the first season in the map's iteration order when firstSeason is absent.
        selectedSeason = seriesData.episodesBySeason.containsKey(firstSeason)
                ? firstSeason : seriesData.episodesBySeason.keySet().iterator().next();
        render();
    }

    public final int dpToPx(float dp) {
        return DisplayUtil.dpToPx(activity, dp);
    }

    /**
     * Rebuilds everything from scratch each time. Both containers are emptied first, so calling it
     * again never duplicates tabs or rows.
     */
    public final void render() {
        seasonRow.removeAllViews();
        for (String season : seriesData.episodesBySeason.keySet()) {
            boolean selected = season.equals(selectedSeason);
            LinearLayout tab = UiHelper.createColumn(activity);
            tab.setClickable(true);
            tab.setFocusable(true);
            tab.setSelected(selected);
            tab.setContentDescription("Season " + season);
            TextView label = UiHelper.createTextView(activity, "Season " + season, 14, selected ? Color.WHITE : -7496018);
            label.setGravity(Gravity.CENTER);
            label.setTypeface(UiHelper.pickTypeface(label, selected ? 600 : 400));
            label.setPadding(dpToPx(12), 0, dpToPx(12), 0);
            // The tab carries the same text as its content description, so the label itself is
            // excluded from accessibility.
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // A height of 0 with weight 1 lets the label take all the tab height left above the 2
            // dp indicator.
            tab.addView(label, new LayoutParams(-2, 0, 1));
            View active = new View(activity);
            active.setBackgroundColor(selected ? -920586 : -13618117);
            tab.addView(active, new LayoutParams(-1, dpToPx(2)));
            tab.setOnClickListener(new ClickDispatcher(this, season, 3));
            seasonRow.addView(tab, new LayoutParams(-2, dpToPx(48)));
        }

        episodeContainer.removeAllViews();
        ArrayList<MediaItem> episodes = seriesData.episodesBySeason.get(selectedSeason);
        int visible = Math.min(episodeLimit, episodes.size());
        for (int i = 0; i < visible; i++) {
            MediaItem episode = episodes.get(i);
            // Episodes without raw JSON use an empty object, so the opt lookups below fall back to
            // their defaults.
            JSONObject raw = seriesData.episodesById.get(episode.itemId);
            if (raw == null) {
                raw = new JSONObject();
            }
            JSONObject info = raw.optJSONObject("info");
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dpToPx(14), 0, dpToPx(14));
            row.setClickable(true);
            row.setFocusable(true);
            row.setContentDescription(episode.name);
            row.setOnClickListener(new ItemClickListener2(this, episode, episodes, 2));
            FrameLayout thumbWrapper = new FrameLayout(activity);
            thumbWrapper.setBackground(UiHelper.createSolidBackground(activity, 9, -14342098));
            thumbWrapper.setClipToOutline(true);
            ImageView thumb = new ImageView(activity);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbWrapper.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
            // The episode's own info.movie_image is preferred as the thumbnail. The MediaItem
            // image is used when it is missing or empty.
            String image = info == null ? "" : info.optString("movie_image", "");
            if (image.isEmpty()) {
                image = episode.image;
            }
            ArtworkCache.load(activity, image, thumb, false, episode.name, false);
            FrameLayout playOverlay = new FrameLayout(activity);
            playOverlay.setBackground(LibraryUtils.createRoundedBackground(
                    activity, 16, false, true));
            IconView playIcon = new IconView(activity, "play");
            playIcon.setColor(Color.WHITE);
            playOverlay.addView(playIcon, new FrameLayout.LayoutParams(
                    dpToPx(12), dpToPx(12), Gravity.CENTER));
            FrameLayout.LayoutParams playLayout = new FrameLayout.LayoutParams(
                    dpToPx(28), dpToPx(28), Gravity.BOTTOM | Gravity.LEFT);
            playLayout.setMargins(dpToPx(6), 0, 0, dpToPx(6));
            thumbWrapper.addView(playOverlay, playLayout);
            row.addView(thumbWrapper, new LayoutParams(dpToPx(108), dpToPx(66)));

            LinearLayout textColumn = UiHelper.createColumn(activity);
            textColumn.setPadding(dpToPx(14), 0, 0, 0);
            String title = DetailsActivity.stripMarkup(raw.optString("title", ""));
            // episode_num defaults to the 1-based row position. For example, the title Pilot with
            // episode_num 3 gives "3. Pilot", while no title and no episode_num at row index 0
            // gives "Episode 1".
            String number = raw.optString("episode_num", String.valueOf(i + 1));
            TextView titleView = UiHelper.createTextView(
                    activity, title.isEmpty() ? "Episode " + number : number + ". " + title, 14, -854277);
            titleView.setTypeface(UiHelper.pickTypeface(titleView, 500));
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(titleView);
            UiHelper.addSpacer(textColumn, 5);
            long resumePosition = LibraryUtils.getSavedPosition(activity, episode, PrefsHelper.getActiveId(activity));
            String duration = info == null ? "" : info.optString("duration", "");
            // A saved position above 30000 replaces the duration text with Resume, so the line
            // appears even when no duration is known.
            if (resumePosition > 30000) {
                duration = "Resume";
            }
            if (!duration.isEmpty()) {
                textColumn.addView(UiHelper.createTextView(activity, duration, 12, -7496018));
            }
            // A width of 0 with weight 1 makes the text column fill the row width left beside the
            // 108 dp thumbnail.
            row.addView(textColumn, new LayoutParams(0, -2, 1));
            episodeContainer.addView(row, new LayoutParams(-1, -2));
            View divider = new View(activity);
            divider.setBackgroundColor(-14144462);
            episodeContainer.addView(divider, new LayoutParams(-1, dpToPx(1)));
        }

        // The button is added only while episodeLimit is below the season's size. Its action is
        // DispatchRunnable with code 10.
        if (episodeLimit < episodes.size()) {
            View more = UiHelper.createButton(activity, "More episodes", new DispatchRunnable(10, this));
            more.setBackground(LibraryUtils.createRoundedBackground(activity, 24, false, true));
            episodeContainer.addView(more, new LayoutParams(-1, dpToPx(48)));
        }
    }
}
