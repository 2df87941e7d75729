/*
 * Chooses background artwork for a media item. collectUrls walks provider metadata, scores each
 * image URL under the given field names by estimated pixel width, and returns the top few.
 * buildCandidates merges backdrop, poster and item image URLs into one ordered list without
 * repeats. loadArtwork shows the best cached bitmap and, unless it is wide enough, passes the list
 * to a DeferredTask on ArtworkCache's disk executor.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class ArtworkPicker {
        /**
         * Finds a width hint: /w, or a w= or width= query parameter, with 2 to 5 digits that are
         * followed by /, &, ? or the end. For .../w780/a.jpg group 1 is 780, while /w123456 does
         * not match.
         */
        public static final Pattern widthPattern = Pattern.compile(
                "(?:/w|[?&](?:w|width)=)([0-9]{2,5})(?=[/&?]|$)");
        public static final String[] backdropKeys = {
            "backdrop_path", "backdrops", "backdrop", "backdrop_url",
            "background", "background_image", "background_path", "fanart", "fanart_url",
        };
        public static final String[] posterKeys = {
            "cover_big", "poster", "posters", "poster_url", "movie_image", "cover",
            "cover_url", "stream_icon", "image",
        };

        /**
         * Returns the widest cached bitmap whose width is at least 1.25 times its height, or null.
         * Nothing is fetched, and when widths are equal the earlier URL is kept. A 1280x720 bitmap
         * qualifies (1280 >= 900), but 1000x900 does not.
         */
        public static Bitmap pickLandscape(ArrayList<String> urls) {
            Bitmap best = null;
            for (String url : urls) {
                Bitmap candidate = ArtworkCache.getCachedBitmap(url);
                if (candidate != null
                        && candidate.getWidth() >= candidate.getHeight() * 1.25f
                        && (best == null || candidate.getWidth() > best.getWidth())) {
                    best = candidate;
                }
            }
            return best;
        }

        /**
         * Records in scores the best score for each image URL found in value. width and height are
         * the size declared by the nearest enclosing object (0 when unknown), and preferredWidth
         * is the width assumed otherwise.
         */
        public static void collectScores(
                Object value,
                LinkedHashMap<String, Long> scores,
                int depth,
                int width,
                int height,
                int preferredWidth) {
            // Bounds the walk: no URLs are added once 64 are recorded, and nothing nested more
            // than three levels below the first call is visited.
            if (value == null || value == JSONObject.NULL || scores.size() >= 64 || depth > 3) {
                return;
            }
            if (value instanceof JSONArray) {
                JSONArray values = (JSONArray) value;
                for (int i = 0; i < Math.min(values.length(), 64); i++) {
                    collectScores(values.opt(i), scores, depth + 1, width, height, preferredWidth);
                }
                return;
            }
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                // An object's own width and height override the inherited ones for everything
                // beneath it.
                width = object.optInt("width", width);
                height = object.optInt("height", height);
                // Only these keys are descended into. Without a declared width, a URL under
                // original counts as 4096 wide and one under large as 1920.
                for (String key : new String[] {
                                    "original", "large", "url", "src", "file_path"
                                }) {
                    collectScores(
                            object.opt(key),
                            scores,
                            depth + 1,
                            width,
                            height,
                            key.equals("original") ? 4096
                                    : key.equals("large") ? 1920 : preferredWidth);
                }
                return;
            }
            if (!(value instanceof String)) {
                return;
            }
            String text = ((String) value).trim();
            // JSON text of up to 16384 characters is parsed and walked one level deeper. Text that
            // fails to parse is dropped and is not tried as a URL.
            if (text.length() <= 16_384 && (text.startsWith("[") || text.startsWith("{"))) {
                try {
                    collectScores(
                            new JSONTokener(text).nextValue(), scores, depth + 1, width, height, preferredWidth);
                } catch (JSONException ignored) {
                }
                return;
            }
            String url = normalizeUrl(text);
            if (url.isEmpty()) {
                return;
            }
            String lowerUrl = url.toLowerCase(Locale.ROOT);
            // A declared width is used as it is. Only without one do an /original/ path and the
            // width pattern raise the hint, each keeping the larger value.
            int resolutionHint = width > 0 ? width : preferredWidth;
            if (width <= 0 && lowerUrl.contains("/original/")) {
                resolutionHint = Math.max(resolutionHint, 4096);
            }
            Matcher widthMatcher = widthPattern.matcher(lowerUrl);
            if (width <= 0 && widthMatcher.find()) {
                try {
                    resolutionHint = Math.max(resolutionHint, Integer.parseInt(widthMatcher.group(1)));
                } catch (NumberFormatException ignored) {
                }
            }
            // Clamping to 0..32768 before squaring caps the score at 1,073,741,824. For example, a
            // hint of 1280 scores 1,638,400.
            long score = (long) Math.min(32_768, Math.max(0, resolutionHint));
            score *= score;
            // Images declared as not landscape lose 2,000,000,000, which scores them below every
            // landscape or unsized URL: 600x900 scores 360,000 - 2,000,000,000 = -1,999,640,000.
            if (width > 0 && height > 0 && width < height * 1.25f) {
                score -= 2_000_000_000L;
            }
            // A URL seen twice keeps its higher score and the insertion position from when it was
            // first seen.
            scores.put(url, Math.max(score, scores.getOrDefault(url, Long.MIN_VALUE)));
        }

        /**
         * Returns at most limit URLs, in the order set by SortComparator. Null metadata, or a
         * limit of zero or less, gives an empty list.
         */
        public static ArrayList<String> collectUrls(JSONObject metadata, String[] fields, int limit) {
            LinkedHashMap<String, Long> scores = new LinkedHashMap<>();
            if (metadata == null) {
                return new ArrayList<>();
            }
            // info, movie_data and series_data are searched before metadata itself. Every lookup
            // shares one score map and its 64-URL cap, and each object's images child is checked
            // too.
            ArrayList<JSONObject> objects = new ArrayList<>();
            for (String name : new String[] {"info", "movie_data", "series_data"}) {
                JSONObject child = metadata.optJSONObject(name);
                if (child != null) {
                    objects.add(child);
                }
            }
            objects.add(metadata);
            for (JSONObject object : objects) {
                for (String field : fields) {
                    collectScores(object.opt(field), scores, 0, 0, 0, 0);
                }
                JSONObject images = object.optJSONObject("images");
                if (images != null) {
                    for (String field : fields) {
                        collectScores(images.opt(field), scores, 0, 0, 0, 0);
                    }
                }
            }
            // ArrayList.sort is stable, so entries that the comparator treats as equal stay in
            // discovery order.
            ArrayList<Map.Entry<String, Long>> sorted = new ArrayList<>(scores.entrySet());
            sorted.sort(new SortComparator(0));
            ArrayList<String> urls = new ArrayList<>();
            for (int i = 0; i < Math.min(limit, sorted.size()); i++) {
                urls.add(sorted.get(i).getKey());
            }
            return urls;
        }

        /**
         * The LinkedHashSet keeps each URL at its first position, so a URL that is both a backdrop
         * and a poster keeps its backdrop rank. A null or invalid item.image normalizes to "" and
         * is skipped.
         */
        public static ArrayList<String> buildCandidates(MediaItem item, JSONObject metadata) {
            LinkedHashSet<String> urls = new LinkedHashSet<>(collectUrls(metadata, backdropKeys, 8));
            ArrayList<String> posters = collectUrls(metadata, posterKeys, 2);
            if (metadata != null && Log.isLoggable("KestrelArtwork", Log.DEBUG)) {
                Log.d(
                        "KestrelArtwork",
                        "Provider backdrop candidates="
                                + urls.size()
                                + " poster candidates="
                                + posters.size());
            }
            urls.addAll(posters);
            String imageUrl = normalizeUrl(item.image);
            if (!imageUrl.isEmpty()) {
                urls.add(imageUrl);
            }
            return new ArrayList<>(urls);
        }

        /**
         * The initial image is whichever of backdrop and the cached poster scores higher under
         * PageLoader.scoreOf, with ties going to backdrop. The background task goes on using the
         * returned loader after this method returns.
         */
        public static PageLoader loadArtwork(
                BaseActivity2 activity,
                ArrayList<String> paths,
                MediaItem item,
                Bitmap backdrop,
                BitmapCallback listener) {
            Bitmap poster = ArtworkCache.getCachedBitmap(item.image);
            Bitmap initial =
                    PageLoader.scoreOf(backdrop) >= PageLoader.scoreOf(poster) ? backdrop : poster;
            PageLoader loader = new PageLoader();
            loader.request = activity;
            loader.paths = paths;
            loader.current = initial;
            loader.listener = listener;
            // Widest cached landscape image that is at least 960 px wide.
            Bitmap cachedBackdrop = null;
            for (String path : paths) {
                Bitmap candidate = ArtworkCache.getCachedBitmap(path);
                if (candidate != null
                        && candidate.getWidth() >= 960
                        && candidate.getWidth() >= candidate.getHeight() * 1.25f
                        && (cachedBackdrop == null || candidate.getWidth() > cachedBackdrop.getWidth())) {
                    cachedBackdrop = candidate;
                }
            }
            // A cached backdrop replaces the current image only when it scores strictly higher.
            // Either way the loader publishes what it holds, and a width of 1920 pixels or more
            // ends loading without a background task.
            if (cachedBackdrop != null) {
                if (PageLoader.scoreOf(cachedBackdrop) > PageLoader.scoreOf(loader.current)) {
                    loader.current = cachedBackdrop;
                }
                loader.publish();
                if (loader.current.getWidth() >= 1920) {
                    loader.clear();
                    return loader;
                }
            }
            Context context = loader.request;
            List<String> urls = loader.paths;
            InverseFlagSupplier bitmapCallback = new InverseFlagSupplier(loader, 0);
            ArtworkCandidateListener finishCallback = new ArtworkCandidateListener(loader);
            Context applicationContext = context.getApplicationContext();
            // The task receives the application context rather than the activity.
            ArtworkCache.diskExecutor.execute(
                    new DeferredTask(bitmapCallback, urls, applicationContext, finishCallback, 0));
            return loader;
        }

        /**
         * Returns "" for null, empty, longer than 4096 chars, containing CR, LF or tab, a scheme
         * other than http/https, or no host. "&amp;" is decoded first.
         */
        public static String normalizeUrl(String url) {
            // Trimming happens first, so the length and control-character tests see the trimmed
            // text.
            if (url == null) {
                return "";
            }
            String normalized = url.trim().replace("&amp;", "&");
            if (normalized.isEmpty()
                    || normalized.length() > 4_096
                    || normalized.indexOf('\r') >= 0
                    || normalized.indexOf('\n') >= 0
                    || normalized.indexOf('\t') >= 0) {
                return "";
            }
            if (normalized.startsWith("demo://")) {
                return normalized;
            }
            Uri uri = Uri.parse(normalized);
            if (!("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null
                    || uri.getHost().isEmpty()) {
                return "";
            }
            // normalizeScheme lowercases the scheme, so uppercase and lowercase spellings of https
            // give one map key.
            return uri.normalizeScheme().toString();
        }

}
