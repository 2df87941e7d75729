/*
 * Adds a "Download subtitles" entry to the player's track menu for movie and series items. It then
 * leads the user through a title lookup, a language menu, a file menu and a download. Each network
 * step runs on its own background thread and posts its result back to the main looper. The static
 * generation counter ties every step to the search that started it, because each new search or
 * clear() bumps it and active() then drops stale results. A second counter, playbackGeneration,
 * ends the 200 ms overlay refresh loop once clear() runs. The downloaded file is drawn in a tagged
 * TextView added to the activity's content FrameLayout, so clear() can find and remove it.
 */
package tv.dorsavik.iptv;

import app.ui.MediaItem;
import app.ui.UiHelper;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Searches a subtitle service for movies and episodes and shows the chosen subtitles over playback. */
public final class SubtitleSearch {
    /**
     * Body of a background step that may throw; background() uses the exception message to pick
     * the toast shown.
     */
    private interface Work { void run() throws Exception; }

    /**
     * Tag value that marks the overlay TextView; clear() and download() use the same literal
     * string.
     */
    private static final String TAG = "voltex-downloaded-subtitle";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Matches a separator (·, |, : or -) with optional spaces, then S<digits>E<digits> in any
     * case, then everything to the end; for "Show - S02E05 Pilot" the groups are "02" and "05",
     * and match.start() falls just before " - ".
     */
    private static final Pattern EPISODE =
        Pattern.compile("(?i)\\s*[·|:-]\\s*S(\\d+)\\s*E(\\d+).*$");
    /**
     * generation is bumped by every search and every clear(); playbackGeneration is bumped only by
     * clear().
     */
    private static int generation, playbackGeneration;

    /**
     * Does nothing unless the item is vod or series and the menu already has at least one action.
     * Every existing action is wrapped so that picking another track first removes the overlay and
     * cancels pending steps. The new entry is appended after the loop, so it is not wrapped
     * itself.
     */
    public static void append(final PlayerActivity activity, ArrayList<String> labels,
        final ArrayList<Runnable> actions) {
        final MediaItem item = activity.currentItem;
        if (item == null || (!"vod".equals(item.type) && !"series".equals(item.type))
            || actions.isEmpty()) return;
        // Taken before the loop replaces the list entries, so original stays the unwrapped first
        // action and never calls clear().
        final Runnable original = actions.get(0);
        for (int i = 0; i < actions.size(); i++) {
            final Runnable action = actions.get(i);
            actions.set(i, () -> {
                clear(activity);
                action.run();
            });
        }
        labels.add("Download subtitles");
        actions.add(() -> search(activity, item, original));
    }

    /**
     * Bumping both counters makes in-flight steps fail active() and makes the current overlay's
     * refresh loop remove its label on its next tick.
     */
    private static void clear(PlayerActivity activity) {
        generation++; playbackGeneration++;
        FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        View existing = root != null ? root.findViewWithTag("voltex-downloaded-subtitle") : null;
        if (existing != null) root.removeView(existing);
    }

    /**
     * A posted result applies only if its request is still the latest, the activity is alive, the
     * same item object is still current and a player exists.
     */
    private static boolean active(PlayerActivity activity, MediaItem item, int request) {
        return request == generation && !activity.isFinishing() && !activity.isDestroyed()
            && activity.currentItem == item && activity.player != null;
    }

    private static void message(PlayerActivity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private static void search(final PlayerActivity activity, final MediaItem item,
        final Runnable original) {
        // A null name is treated as an empty string, so a series with no name fails the episode
        // match.
        String full = item.name == null ? "" : item.name;
        boolean series = "series".equals(item.type);
        String title;
        String season = "";
        Matcher match = EPISODE.matcher(full);
        if (series) {
            if (!match.find()) {
                message(activity, "Episode number is needed to find subtitles.");
                return;
            }
            // Parsing drops leading zeros, so "02" and "05" give "/season/2/episode/5". Digit runs
            // too long for an int throw NumberFormatException and end the search.
            try {
                season = "/season/" + Integer.parseInt(match.group(1))
                    + "/episode/" + Integer.parseInt(match.group(2));
            } catch (NumberFormatException invalid) {
                message(activity, "Episode number is invalid.");
                return;
            }
            // Cuts off the episode suffix so only the series name is searched.
            full = full.substring(0, match.start());
        }
        title = SourceMatching.title(full);
        if (title.isEmpty()) {
            message(activity, "This title cannot be searched for subtitles.");
            return;
        }
        // The request number is taken only after the input is checked, so a rejected title does
        // not cancel a search already in progress.
        final int request = ++generation;
        final String path;
        try {
            // URLEncoder's charset-name overload declares a checked exception, which is why this
            // is wrapped in try.
            path = "/v1/by-title" + season + "?q=" + URLEncoder.encode(title, "UTF-8");
        } catch (Exception e) {
            message(activity, "Could not search for subtitles.");
            return;
        }
        message(activity, "Searching subtitles…");
        background(activity, item, request, () -> {
            // limit=1 asks for the single best title, and the response body is capped at 1 MiB.
            JSONObject root = new JSONObject(read("https://api.thesubtitledb.org" + path
                + "&limit=1", 1024 * 1024));
            JSONObject found = root.optJSONObject("title");
            // The result must be of media_type "tv" for a series and "movie" for vod.
            if (found == null || !("series".equals(item.type) ? "tv" : "movie").equals(found.optString("media_type"))) {
                // Messages that start with "No " or "This " are shown as they are by background();
                // any other failure gets a generic toast.
                throw new Exception("No matching title found.");
            }
            JSONObject languages = found.optJSONObject("subtitle_languages");
            if (languages == null || languages.length() == 0) {
                throw new Exception("No subtitles found for this title.");
            }
            final ArrayList<String> codes = new ArrayList<>();
            Iterator<String> keys = languages.keys();
            while (keys.hasNext()) codes.add(keys.next());
            // Sorts by display name in the device locale, ignoring case; a code with no known name
            // sorts by the code itself.
            Collections.sort(codes, (a, b) -> language(a).compareToIgnoreCase(language(b)));
            // optString yields empty strings for missing fields, so a title without a year shows
            // "Name ()".
            final String heading = found.optString("name") + " (" + found.optString("year") + ")";
            // The menu is built on the main thread and active() is checked again, because the user
            // may have changed track or item during the request.
            MAIN.post(() -> {
                if (!active(activity, item, request)) return;
                String[] labels = new String[codes.size()];
                Runnable[] actions = new Runnable[codes.size()];
                for (int i = 0; i < codes.size(); i++) {
                    final String code = codes.get(i);
                    labels[i] = language(code);
                    // Each language action carries this request and path, so list() stays tied to
                    // the same search.
                    actions[i] = () -> list(activity, item, original, request, path, heading, code);
                }
                UiHelper.trackMenu(activity, "Subtitle language", heading, labels, actions);
            });
        });
    }

    private static String language(String code) {
        // For example, "fr" shows as "French" on an English device; an empty display name falls
        // back to the raw code.
        String name = new Locale(code).getDisplayLanguage(Locale.getDefault());
        return name != null && !name.isEmpty() ? name : code;
    }

    private static void list(final PlayerActivity activity, final MediaItem item,
        final Runnable original, final int request, final String path,
        final String heading, final String code) {
        message(activity, "Finding " + language(code) + " subtitles…");
        background(activity, item, request, () -> {
            // Reuses the title path from search() and adds the language filter and a cap of 25
            // entries.
            JSONObject root = new JSONObject(read("https://api.thesubtitledb.org" + path
                + "&lang=" + URLEncoder.encode(code, "UTF-8") + "&limit=25", 1024 * 1024));
            JSONObject group = root.optJSONObject("subtitles");
            JSONArray files = group == null ? null : group.optJSONArray("items");
            final ArrayList<String> labels = new ArrayList<>();
            final ArrayList<Runnable> actions = new ArrayList<>();
            // Entries that are not objects, have no positive id (optLong gives 0 when missing) or
            // are not srt/vtt in any case are skipped.
            if (files != null) for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                if (file == null) continue;
                String format = file.optString("format");
                final long id = file.optLong("id");
                if (id <= 0 || (!"srt".equalsIgnoreCase(format) && !"vtt".equalsIgnoreCase(format)))
                    continue;
                // The release name is used when present, else "Subtitle"; hearing-impaired files
                // get a " · CC" suffix.
                String label = file.optString("release_name", "Subtitle");
                if (file.optBoolean("hearing_impaired")) label += " · CC";
                labels.add(label);
                actions.add(() -> download(activity, item, original, request, id));
            }
            // Also thrown when the response has no subtitles group or items array.
            if (labels.isEmpty()) throw new Exception("No supported subtitles found for this language.");
            MAIN.post(() -> {
                // The lists are filled on the worker thread and only read here after the post.
                if (active(activity, item, request)) UiHelper.trackMenu(activity,
                    "Choose subtitles", heading + " · " + language(code),
                    labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
            });
        });
    }

    /**
     * Does not bump generation, so a later search or clear() still cancels this download.
     */
    private static void download(final PlayerActivity activity, final MediaItem item,
        final Runnable original, final int request, final long id) {
        message(activity, "Downloading subtitles…");
        background(activity, item, request, () -> {
            final SubtitleFile file = SubtitleFile.parse(
                read("https://api.thesubtitledb.org/get/" + id, 3 * 1024 * 1024));
            if (file.isEmpty()) throw new Exception("This subtitle file could not be read.");
            MAIN.post(() -> {
                if (!active(activity, item, request)) return;
                // Order matters here. original switches playback back to the first track without
                // clearing, and clear() then removes any older overlay and bumps
                // playbackGeneration. play is read after clear(), so the new loop survives until
                // the next clear().
                original.run();
                clear(activity);
                final int play = playbackGeneration;
                FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
                if (root == null) return;
                final TextView label = new TextView(activity);
                label.setTag("voltex-downloaded-subtitle");
                label.setGravity(Gravity.CENTER);
                label.setTextColor(Color.WHITE);
                label.setShadowLayer(4f, 2f, 2f, Color.BLACK);
                // The size setting is a percentage, and 100 is used when it has never been set.
                int size = activity.getSharedPreferences("nabawy_settings",
                    Context.MODE_PRIVATE).getInt("subtitle_size", 100);
                // The text size in pixels is screen height × 0.0533 × size / 100; a 1080 px tall
                // screen at 100 gives about 57.6 px, and at 150 about 86.3 px.
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    activity.getResources().getDisplayMetrics().heightPixels * .0533f * size / 100f);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
                // The margins are 40 dp on each side and 48 dp at the bottom; at density 2 that is
                // 80 px and 96 px.
                params.leftMargin = params.rightMargin = Math.round(
                    activity.getResources().getDisplayMetrics().density * 40);
                params.bottomMargin = Math.round(
                    activity.getResources().getDisplayMetrics().density * 48);
                root.addView(label, params);
                // The loop runs at once and then reposts itself every 200 ms. It removes the label
                // and stops once the counter moves, the activity ends, the item changes, the
                // player is gone or the label is detached.
                new Runnable() { @Override public void run() {
                    if (play != playbackGeneration || activity.isFinishing() || activity.isDestroyed()
                        || activity.currentItem != item || activity.player == null
                        || !label.isAttachedToWindow()) {
                        if (label.getParent() == root) root.removeView(label);
                        return;
                    }
                    // The current player position is looked up in the parsed file; an empty result
                    // hides the label.
                    String text = file.at(activity.player.player.getCurrentPosition());
                    label.setText(text);
                    label.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                    MAIN.postDelayed(this, 200);
                }}.run();
                message(activity, "Subtitles ready");
            });
        });
    }

    /**
     * Each step gets a new thread. A null message counts as empty and gets the generic text, as do
     * network, HTTP, JSON and host errors. Toasts appear only while the request is still active.
     */
    private static void background(final PlayerActivity activity, final MediaItem item,
        final int request, final Work work) {
        new Thread(() -> {
            try { work.run(); }
            catch (Exception e) {
                final String text = e.getMessage() == null ? "" : e.getMessage();
                final String shown = text.startsWith("No ") || text.startsWith("This ")
                    ? text : "Subtitle service unavailable. Please try again.";
                MAIN.post(() -> { if (active(activity, item, request)) message(activity, shown); });
            }
        }, "subtitle-download").start();
    }

    private static String read(String address, int limit) throws Exception {
        URL url = new URL(address);
        // Redirects are followed by hand, for at most four responses. Before connecting, each hop
        // must be https on one of the two allowed hosts, so a Location header cannot lead
        // elsewhere.
        for (int redirects = 0; redirects < 4; redirects++) {
            if (!"https".equals(url.getProtocol()) || (!"api.thesubtitledb.org".equals(url.getHost())
                && !"files.thesubtitledb.org".equals(url.getHost())))
                throw new Exception("Unexpected subtitle source");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "VoltexTV/1.0");
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    // A relative Location is resolved against the current URL before the next host
                    // check.
                    url = new URL(url, connection.getHeaderField("Location")); continue;
                }
                // Any other non-200 status throws "HTTP <code>", which users see as the generic
                // unavailable message.
                if (code != 200) throw new Exception("HTTP " + code);
                try (InputStream stream = connection.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int n;
                    while ((n = stream.read(buffer)) != -1) {
                        // Checked before each write, so with a 1 MiB limit a body stops with an
                        // error as soon as the next 8192-byte chunk would pass 1,048,576 bytes.
                        if (out.size() + n > limit) throw new Exception("Response too large");
                        out.write(buffer, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally { connection.disconnect(); }
        }
        // Reached after four redirect responses in a row.
        throw new Exception("Too many redirects");
    }
}
