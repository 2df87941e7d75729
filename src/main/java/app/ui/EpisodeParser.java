/*
 * Turns a series info JSON object into per-season lists of child episode items and keeps each
 * episode's raw JSON by item id. Season keys are sorted first, so the LinkedHashMap iterates in
 * that sorted order. getSeasonNumber reads a season back from an item's field or from the name
 * format parseEpisodes writes.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EpisodeParser {

    public static final Pattern seasonPattern =
            Pattern.compile(" \u00b7 S([^ ]+) E");
    public final LinkedHashMap<String, ArrayList<MediaItem>> episodesBySeason =
            new LinkedHashMap<>();
    public final HashMap<String, JSONObject> episodesById = new HashMap<>();

    public static EpisodeParser parseEpisodes(MediaItem item, JSONObject info) {
        EpisodeParser result = new EpisodeParser();
        JSONObject episodes = info.optJSONObject("episodes");
        if (episodes != null) {
            ArrayList<String> seasonIds = new ArrayList<>();
            for (var keys = episodes.keys(); keys.hasNext(); ) {
                seasonIds.add(keys.next());
            }
            seasonIds.sort(new SortComparator(1));
            for (var season : seasonIds) {
                JSONArray rawEpisodes = episodes.optJSONArray(season);
                if (rawEpisodes == null) continue;
                ArrayList<MediaItem> list = new ArrayList<>();
                for (int index = 0; index < rawEpisodes.length(); index++) {
                    JSONObject json = rawEpisodes.optJSONObject(index);
                    // Entries that are not objects or lack an id are skipped, and a season left
                    // with no episodes is never added to the map.
                    if (json == null || json.optString("id").isEmpty()) continue;
                    MediaItem child = new MediaItem();
                    child.itemId = json.optString("id");
                    child.type = "series";
                    child.parent = item.itemId;
                    child.season = season;
                    // Names take the form 'Show · S2 E5'; when episode_num is absent the one-based
                    // array position is used, so the third entry becomes E3.
                    child.name = item.name + " \u00b7 S" + season + " E"
                            + json.optString("episode_num", String.valueOf(index + 1));
                    child.extension = json.optString("container_extension", "mp4");
                    child.category = item.category;
                    child.image = item.image;
                    child.rating = item.rating;
                    list.add(child);
                    // A repeated id overwrites the JSON stored earlier, so the last one in sorted
                    // season order wins, while each copy stays in its season list.
                    result.episodesById.put(child.itemId, json);
                }
                if (!list.isEmpty()) result.episodesBySeason.put(season, list);
            }
        }
        return result;
    }

    public static String getSeasonNumber(MediaItem item) {
        if (!item.season.isEmpty()) return item.season;
        Matcher matcher = seasonPattern.matcher(item.name);
        // For a name like 'Show · S3 E7' group 1 is '3'; with an empty season field and no match
        // the result defaults to '1'.
        if (matcher.find()) return matcher.group(1);
        return "1";
    }

}
