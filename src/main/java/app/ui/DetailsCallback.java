/*
 * One object serves three callback roles for the details screen: accept opens the player for a
 * chosen episode, onJsonLoaded fills the screen from the provider's details JSON, and
 * onBitmapLoaded sets the backdrop image. They share state only through the activity's fields:
 * sourceCache maps season keys to episode lists, requestCache maps episodes by id, and
 * playlistItem with statusText hold the selected episode and its season. The JSON and bitmap
 * handlers return early once the activity is finishing or destroyed. For bitmaps, the caller picks
 * the behaviour with mode when it creates the callback.
 */
package app.ui;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.dorsavik.iptv.DetailsActivity;
import tv.dorsavik.iptv.MovieDiscovery;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.Translation;

public final class DetailsCallback implements BitmapCallback, JsonCallback, ItemAction {
    /**
     * Selects onBitmapLoaded behaviour: 0 treats the image as a candidate backdrop, any other
     * value as the final one.
     */
    public final int mode;
    public final DetailsActivity activity;

    public DetailsCallback(DetailsActivity detailsActivity, int i) {
        this.mode = i;
        this.activity = detailsActivity;
    }

    /**
     * Expects obj to be a season key; it records the season and episode as the current selection,
     * then passes the player that season's episode list from sourceCache.
     */
    @Override
    public final void accept(Object obj, MediaItem mediaItem) {
        String season = (String) obj;
        DetailsActivity detailsActivity = this.activity;
        detailsActivity.statusText = season;
        detailsActivity.playlistItem = mediaItem;
        PlayerActivity.openItem(detailsActivity, mediaItem, (List) detailsActivity.sourceCache.get(season));
    }

    @Override
    public final void onJsonLoaded(JSONObject json) {
        LinkedHashMap episodes;
        DetailsActivity detailsActivity = this.activity;
        HashMap episodesById = detailsActivity.requestCache;
        episodes = detailsActivity.sourceCache;
        // Responses can arrive after the screen has started closing, so nothing is written to its
        // views or caches then.
        if (detailsActivity.isFinishing() || detailsActivity.isDestroyed()) {
            return;
        }
        // Stored even when absent, so detailsJson is null for later readers when the response has
        // no info object.
        JSONObject optJSONObject = json.optJSONObject("info");
        detailsActivity.detailsJson = optJSONObject;
        if (optJSONObject != null) {
            TextView metaView = detailsActivity.loadingText;
            JSONObject infoObj = detailsActivity.detailsJson;
            // Plot falls back to description, then to an empty string, and markup is stripped
            // before display.
            Translation.setText(metaView, DetailsActivity.stripMarkup(infoObj.optString("plot", infoObj.optString("description", ""))));
            TextView textView = detailsActivity.loadingText;
            textView.setTypeface(UiHelper.pickTypeface(textView, 400));
            detailsActivity.fillInfoRows(detailsActivity.detailsJson);
            MovieDiscovery.metadataChanged(detailsActivity, json);
            JSONObject infoObj2 = detailsActivity.detailsJson;
            detailsActivity.actionRow.removeAllViews();
            // Cast lookup order is info.cast, info.actors, credits.cast, then a top-level cast
            // array; the first array found is used.
            JSONArray castArray = infoObj2.optJSONArray("cast");
            if (castArray == null) {
                castArray = infoObj2.optJSONArray("actors");
            }
            JSONObject credits = json.optJSONObject("credits");
            if (castArray == null && credits != null) {
                castArray = credits.optJSONArray("cast");
            }
            JSONArray castArray2 = castArray == null ? json.optJSONArray("cast") : castArray;
            final ArrayList names = new ArrayList();
            int showingIndex = 0;
            if (castArray2 != null) {
                // Stops once 8 names are collected, so later entries are never read.
                for (int i3 = 0; i3 < castArray2.length() && names.size() < 8; i3++) {
                    JSONObject castObject = castArray2.optJSONObject(i3);
                    if (castObject != null) {
                        String name = castObject.optString("name", castObject.optString("actor", ""));
                        if (!name.isEmpty()) {
                            names.add(name);
                            // Photo key order is profile_path, photo, image, then profile_image.
                            String imageUrl = castObject.optString("profile_path", castObject.optString("photo", castObject.optString("image", castObject.optString("profile_image", ""))));
                            // Only absolute http or https URLs get a chip; a relative path like
                            // "/a.jpg" is skipped, but its name is already in the text list.
                            if (imageUrl != null && (imageUrl.startsWith("https://") || imageUrl.startsWith("http://"))) {
                                // Chips are capped at 5: seven named members with photo URLs give
                                // 5 chips and 7 names in the cast text.
                                if (showingIndex < 5) {
                                    showingIndex++;
                                    LinearLayout cast = UiHelper.createColumn(detailsActivity);
                                    cast.setGravity(1);
                                    cast.setContentDescription(name);
                                    ImageView profile = new ImageView(detailsActivity);
                                    profile.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    profile.setBackground(UiHelper.createSolidBackground(detailsActivity, 22, -14205360));
                                    profile.setClipToOutline(true);
                                    cast.addView(profile, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(detailsActivity, 38.0f), DisplayUtil.dpToPx(detailsActivity, 38.0f)));
                                    ArtworkCache.load(detailsActivity, imageUrl, profile, false, "", false);
                                    TextView castName = UiHelper.createTextView(detailsActivity, name, 9, -4206370);
                                    castName.setGravity(17);
                                    castName.setSingleLine(true);
                                    castName.setEllipsize(TextUtils.TruncateAt.END);
                                    cast.addView(castName, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(detailsActivity, 56.0f), DisplayUtil.dpToPx(detailsActivity, 19.0f)));
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtil.dpToPx(detailsActivity, 60.0f), -2);
                                    params.topMargin = DisplayUtil.dpToPx(detailsActivity, 8.0f);
                                    detailsActivity.actionRow.addView(cast, params);
                                }
                            }
                        }
                    }
                }
            }
            // With no usable names in an array, a plain string under info.cast or info.actors is
            // used; JSON "null" text counts as empty.
            String castText = names.isEmpty() ? infoObj2.optString("cast", infoObj2.optString("actors", "")) : TextUtils.join(", ", names);
            if (!castText.isEmpty() && !castText.equals("null")) {
                castText = "Cast  \u00b7  " + castText;
            } else {
                castText = "";
            }
            Translation.setText(detailsActivity.overviewText, castText);
            detailsActivity.overviewText.setTextSize(11.0f);
            // One text line when chips are shown, two otherwise; the chip row is VISIBLE (0) only
            // with at least one chip, else GONE (8).
            detailsActivity.overviewText.setMaxLines(showingIndex > 0 ? 1 : 2);
            detailsActivity.actionRow.setVisibility(showingIndex > 0 ? 0 : 8);
            // lastFocusView stays set after the first trailer button is added, so later responses
            // do not add a second one.
            if (detailsActivity.lastFocusView == null && !DetailsActivity.findTrailerUrl(detailsActivity.detailsJson).isEmpty()) {
                detailsActivity.lastFocusView = (View) detailsActivity.addActionButton("trailer", "Trailer", new DetailsActionRunnable(detailsActivity, 1)).getParent();
                detailsActivity.wireKeyNavigation();
                MovieDiscovery.configureButtons(detailsActivity);
            }
        } else if (optJSONObject == null) {
            Translation.setText(detailsActivity.loadingText, "Information is unavailable from your provider.");
        }
        // Sources are refreshed for every response, including ones without an info object.
        detailsActivity.refreshSources(json);
        if (detailsActivity.item.type.equals("series") && json.has("episodes")) {
            // While the dialog is showing, the episode maps and selection are left unchanged.
            if (detailsActivity.dialog == null || !detailsActivity.dialog.isShowing()) {
                // Both maps and the selection are reset so episodes from an earlier response do
                // not remain and the default pick below starts fresh.
                episodes.clear();
                episodesById.clear();
                detailsActivity.playlistItem = null;
                EpisodeParser parsed = EpisodeParser.parseEpisodes(detailsActivity.item, json);
                episodes.putAll(parsed.episodesBySeason);
                episodesById.putAll(parsed.episodesById);
                // Default selection is the first episode of the first non-empty season, in the
                // map's insertion order.
                for (String season : (Set<String>) episodes.keySet()) {
                    if (detailsActivity.playlistItem == null && !((ArrayList) episodes.get(season)).isEmpty()) {
                        detailsActivity.playlistItem = (MediaItem) ((ArrayList) episodes.get(season)).get(0);
                        detailsActivity.statusText = season;
                    }
                }
                // Total over all seasons: seasons of 10 and 8 episodes give "Episodes (18)".
                int episodeCount = 0;
                Iterator it = episodes.values().iterator();
                while (it.hasNext()) {
                    episodeCount += ((ArrayList) it.next()).size();
                }
                if (detailsActivity.episodesButton != null) {
                    Translation.setText(detailsActivity.episodesButton, "Episodes (" + episodeCount + ")");
                    ((View) detailsActivity.episodesButton.getParent()).setContentDescription("Episodes (" + episodeCount + ")");
                }
                // Select the episode last watched for this series, if any.
                Iterator<MediaItem> it2 = LibraryUtils.getContinueWatching(detailsActivity, "series").iterator();
                // Only the first continue-watching entry whose parent is this series is used; the
                // break after the scan stops there even if its episode is not found. If the id
                // appears in several seasons, the last match wins.
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    MediaItem watched = it2.next();
                    if (!watched.parent.equals(detailsActivity.item.itemId)) {
                        continue;
                    }
                    for (String season2 : (Set<String>) episodes.keySet()) {
                        Iterator it3 = ((ArrayList) episodes.get(season2)).iterator();
                        while (it3.hasNext()) {
                            MediaItem episode = (MediaItem) it3.next();
                            if (episode.itemId.equals(watched.itemId)) {
                                detailsActivity.playlistItem = episode;
                                detailsActivity.statusText = season2;
                            }
                        }
                    }
                    break;
                }
                if (detailsActivity.playlistItem != null) {
                    TextView textView2 = detailsActivity.primaryButton;
                    StringBuilder sb2 = new StringBuilder();
                    String prefix;
                    // A saved position above 30000 ms (30 seconds) adds the Resume prefix.
                    if (LibraryUtils.getSavedPosition(detailsActivity, detailsActivity.playlistItem, PrefsHelper.getActiveId(detailsActivity)) > 30000L) {
                        prefix = "\u25b6  Resume \u00b7 ";
                    } else {
                        prefix = "\u25b6  ";
                    }
                    sb2.append(prefix);
                    String str = detailsActivity.playlistItem.name;
                    // Shows the text after the last " · " in the name: "S1 · E3 · Pilot" shows
                    // "Pilot".
                    sb2.append(str.substring(str.lastIndexOf(" \u00b7 ") + 3));
                    Translation.setText(textView2, sb2.toString());
                }
            }
        }
    }

    /**
     * Both modes ignore bitmaps once the activity is finishing or destroyed and store the accepted
     * bitmap in backdrop before showing it.
     */
    @Override
    public final void onBitmapLoaded(final Bitmap bitmap) {
        final DetailsActivity detailsActivity = this.activity;
        switch (this.mode) {
            case 0:
                // Keep the larger candidate backdrop unless a final one has already been set.
                if (!detailsActivity.isFinishing() && !detailsActivity.isDestroyed()) {
                    // Areas are compared as longs so width times height cannot overflow int;
                    // 1280x720 (921600) replaces 1000x600 (600000), and an equal area also
                    // replaces. Once backdropLoaded is set, candidates are ignored.
                    if (!detailsActivity.backdropLoaded && (detailsActivity.backdrop == null || (long) bitmap.getWidth() * bitmap.getHeight() >= (long) detailsActivity.backdrop.getWidth() * detailsActivity.backdrop.getHeight())) {
                        detailsActivity.backdrop = bitmap;
                        if (UiHelper.isActivityAlive(detailsActivity)) {
                            DisplayUtil.setBackgroundBitmap(bitmap, false);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // A final backdrop always replaces the current one and sets backdropLoaded, which
            // blocks later candidates.
            default:
                if (!detailsActivity.isFinishing() && !detailsActivity.isDestroyed()) {
                    detailsActivity.backdropLoaded = true;
                    detailsActivity.backdrop = bitmap;
                    if (UiHelper.isActivityAlive(detailsActivity)) {
                        DisplayUtil.setBackgroundBitmap(bitmap, false);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
