/*
 * Applies a loaded series-info JSON response to the mobile details screen, but only while its
 * request id still matches the activity's generation counter and the activity is not finishing. It
 * fills the description and meta line first. For series items it then parses episodes by season
 * and picks a starting episode: the first listed, or the one found in continue-watching. It
 * rebuilds the episode view on that episode's season and sets the play button to Resume or Watch
 * now.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import tv.dorsavik.iptv.DetailsActivity;
import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.Translation;

public final class SeriesInfoCallback2 implements JsonCallback {
    public final MobileActivity activity;
    public final int requestId;
    public final TextView titleView;
    public final TextView plotView;
    public final MediaItem item;
    public final LinearLayout episodesContainer;
    public final TextView playButton;

    public SeriesInfoCallback2(MobileActivity activity, int requestId, TextView titleView, TextView plotView, MediaItem item, LinearLayout episodesContainer, TextView playButton) {
        this.activity = activity;
        this.requestId = requestId;
        this.titleView = titleView;
        this.plotView = plotView;
        this.item = item;
        this.episodesContainer = episodesContainer;
        this.playButton = playButton;
    }

    @Override
    public final void onJsonLoaded(JSONObject response) {
        MobileActivity mobileActivity = this.activity;
        // A newer request changes the activity's generation, so a slower, older response is
        // dropped here instead of overwriting fresher views.
        if (this.requestId != mobileActivity.generation || mobileActivity.isFinishing()) {
            return;
        }

        JSONObject infoObj = response.optJSONObject("info");
        TextView textView = this.titleView;
        TextView textView2 = this.plotView;
        MediaItem mediaItem = this.item;

        if (infoObj != null) {
            // Falls back from plot to description to an empty string; titleView gets the
            // markup-stripped text and plotView the meta line.
            String plot = infoObj.optString("plot", infoObj.optString("description", ""));
            Translation.setText(textView, DetailsActivity.stripMarkup(plot));
            Translation.setText(textView2, DetailsActivity.buildMetaLine(mediaItem, infoObj));
        } else {
            Translation.setText(textView, "No description available.");
        }

        // The meta line hides whenever it ends up empty. In the no-info
        // branch it is never set, so it keeps its earlier text.
        textView2.setVisibility(textView2.length() == 0 ? View.GONE : View.VISIBLE);

        // Only series items go on to the episode list and play button.
        if (!mediaItem.type.equals("series")) {
            return;
        }

        EpisodeParser result = EpisodeParser.parseEpisodes(mediaItem, response);
        LinkedHashMap<String, ArrayList<MediaItem>> episodesBySeason = result.episodesBySeason;

        MediaItem firstEpisode = null;
        ArrayList<MediaItem> targetSeasonEpisodes = null;
        // LinkedHashMap keeps season order, so this picks the first episode of the first non-empty
        // season; the null check stops later seasons from replacing it.
        for (ArrayList<MediaItem> seasonEpisodes : episodesBySeason.values()) {
            if (firstEpisode == null && !seasonEpisodes.isEmpty()) {
                firstEpisode = seasonEpisodes.get(0);
                targetSeasonEpisodes = seasonEpisodes;
            }
        }

        // Prefer the episode last watched in this series, if it is still listed
        ArrayList<MediaItem> progressItems = LibraryUtils.getContinueWatching(this.activity, "series");
        // Only the first continue-watching entry whose parent is this series is used; if its
        // episode is not in the parsed list, the break still ends the search and the default
        // choice stays.
        for (MediaItem progressItem : progressItems) {
            if (progressItem.parent.equals(mediaItem.itemId)) {
                for (ArrayList<MediaItem> seasonEpisodes : episodesBySeason.values()) {
                    for (MediaItem episode : seasonEpisodes) {
                        if (episode.itemId.equals(progressItem.itemId)) {
                            firstEpisode = episode;
                            targetSeasonEpisodes = seasonEpisodes;
                        }
                    }
                }
                break;
            }
        }

        LinearLayout container = this.episodesContainer;
        container.removeAllViews();

        // The chosen episode's season is passed so the view opens on it, or an empty string when
        // there is no episode.
        SeriesEpisodesView seriesView = new SeriesEpisodesView(this.activity, result, 
            firstEpisode != null ? firstEpisode.season : "");
        
        container.addView(seriesView, new LinearLayout.LayoutParams(-1, -2));

        boolean resume = false;
        // Resume needs a saved position above 30000: 45000 gives Resume, while 30000 or less gives
        // Watch now.
        if (firstEpisode != null && LibraryUtils.getSavedPosition(this.activity, firstEpisode, PrefsHelper.getActiveId(this.activity)) > 30000) {
            resume = true;
        }

        String label = resume ? "Resume" : "Watch now";
        TextView textView3 = this.playButton;
        Translation.setText(textView3, label);
        
        // With no episode the button is disabled, dimmed to 0.55 alpha and described as having no
        // episodes; otherwise its description repeats the label.
        textView3.setEnabled(firstEpisode != null);
        textView3.setAlpha(firstEpisode != null ? 1.0f : 0.55f);
        textView3.setContentDescription(firstEpisode == null ? "No episodes available" : textView3.getText());

        // A click starts the chosen episode with its season's episode list and 0 as the last
        // argument.
        if (firstEpisode != null) {
            textView3.setOnClickListener(new ItemClickListener2(this.activity, firstEpisode, targetSeasonEpisodes, 0));
        }
    }
}
