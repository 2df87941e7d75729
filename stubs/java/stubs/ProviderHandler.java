// Stand-in for the IPTV provider (an Xtream-style server), used in place of a real provider that
// can't be had here. It answers player_api.php (login and the actions the app asks for) and the
// stream paths, all computed from stubs/data/provider.json and the time of the request; the media
// it plays are the small sample files in stubs/data/media.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProviderHandler implements HttpHandler {
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([^/.]+)\\.(\\w+)");
    private static final Pattern TIMESHIFT = Pattern.compile("/timeshift/([^/]+)/([^/]+)/(\\d+)/(\\d{4}-\\d{2}-\\d{2}:\\d{2}-\\d{2})/([^/.]+)\\.ts");

    private final JSONObject data;
    private final Path media;
    private final TimeZone zone;

    public ProviderHandler(Path dataDir) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataDir.resolve("provider.json")), StandardCharsets.UTF_8));
            zone = TimeZone.getTimeZone(data.getJSONObject("server").getString("timezone"));
        } catch (JSONException e) {
            throw new IOException("Bad provider.json: " + e.getMessage(), e);
        }
        media = dataDir.resolve("media");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.endsWith("/player_api.php")) {
                api(exchange, query);
                return;
            }
            Matcher stream = STREAM.matcher(path);
            if (stream.matches()) {
                stream(exchange, decode(stream.group(2)), decode(stream.group(3)), stream.group(1), decode(stream.group(4)), stream.group(5));
                return;
            }
            Matcher shift = TIMESHIFT.matcher(path);
            if (shift.matches()) {
                timeshift(exchange, decode(shift.group(1)), decode(shift.group(2)), Integer.parseInt(shift.group(3)), shift.group(4), decode(shift.group(5)));
                return;
            }
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // ------------------------------------------------------------------ player_api.php

    private void api(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        JSONObject account = account(query.get("username"), query.get("password"));
        String action = query.get("action");
        if (account == null) {
            // Xtream servers refuse a login with auth 0; an action with bad credentials is refused
            // outright.
            JSONObject refused = new JSONObject().put("user_info", new JSONObject().put("auth", 0));
            json(exchange, action == null ? 200 : 401, refused.toString());
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        if (action == null) {
            json(exchange, 200, login(exchange, account, now).toString());
            return;
        }
        switch (action) {
            case "get_live_categories": json(exchange, 200, categories("live").toString()); return;
            case "get_vod_categories": json(exchange, 200, categories("vod").toString()); return;
            case "get_series_categories": json(exchange, 200, categories("series").toString()); return;
            case "get_live_streams": json(exchange, 200, liveStreams(query.get("category_id"), now).toString()); return;
            case "get_vod_streams": json(exchange, 200, vodStreams(query.get("category_id"), now).toString()); return;
            case "get_series": json(exchange, 200, seriesList(query.get("category_id"), now).toString()); return;
            case "get_vod_info": json(exchange, 200, vodInfo(query.get("vod_id"), now).toString()); return;
            case "get_series_info": json(exchange, 200, seriesInfo(query.get("series_id"), now).toString()); return;
            case "get_short_epg": json(exchange, 200, shortEpg(query.get("stream_id"), query.get("limit"), now).toString()); return;
            case "get_simple_data_table": json(exchange, 200, dataTable(query.get("stream_id"), now).toString()); return;
            default: json(exchange, 400, new JSONObject().put("error", "Unknown action " + action).toString());
        }
    }

    private JSONObject account(String username, String password) throws JSONException {
        if (username == null || password == null) return null;
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("username").equals(username) && a.getString("password").equals(password)) return a;
        }
        return null;
    }

    private JSONObject login(HttpExchange exchange, JSONObject account, long now) throws JSONException {
        // The login reply sets is_trial and active_cons to a fixed "0" and message to fixed text
        // for every account. It also counts exp_date and created_at from the time of the request.
        // A real Xtream server reports the account's stored expiry and creation dates, its trial
        // flag and its current connection count.
        JSONObject user = new JSONObject()
                .put("username", account.getString("username"))
                .put("password", account.getString("password"))
                .put("message", "Stand-in provider")
                .put("auth", 1)
                .put("status", account.getString("status"))
                .put("exp_date", String.valueOf(now + account.getLong("expires_in_days") * 86400L))
                .put("is_trial", "0")
                .put("active_cons", "0")
                .put("created_at", String.valueOf(now - account.getLong("created_days_ago") * 86400L))
                .put("max_connections", String.valueOf(account.getInt("max_connections")))
                .put("allowed_output_formats", new JSONArray().put("m3u8").put("ts"));
        int port = exchange.getLocalAddress().getPort();
        // server_info always names the local address and port the request arrived on, with http as
        // the protocol and an empty https_port, whatever host the client asked for. A real server
        // reports its own configured host and ports.
        JSONObject server = new JSONObject()
                .put("url", exchange.getLocalAddress().getAddress().getHostAddress())
                .put("port", String.valueOf(port))
                .put("https_port", "")
                .put("server_protocol", "http")
                .put("timezone", zone.getID())
                .put("timestamp_now", now)
                .put("time_now", format(now, "yyyy-MM-dd HH:mm:ss"));
        return new JSONObject().put("user_info", user).put("server_info", server);
    }

    private JSONArray categories(String type) throws JSONException {
        return data.getJSONObject("categories").getJSONArray(type);
    }

    private JSONArray liveStreams(String category, long now) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray live = data.getJSONArray("live");
        for (int i = 0; i < live.length(); i++) {
            JSONObject c = live.getJSONObject(i);
            if (category != null && !category.equals(c.getString("category_id"))) continue;
            // stream_icon, custom_sid and direct_source are always empty here, where a real
            // provider can give a channel logo URL and its own values per channel.
            out.put(new JSONObject()
                    .put("num", i + 1)
                    .put("name", c.getString("name"))
                    .put("stream_type", c.optString("stream_type", "live"))
                    .put("stream_id", c.getInt("stream_id"))
                    .put("stream_icon", "")
                    .put("epg_channel_id", c.getString("epg_channel_id"))
                    .put("added", String.valueOf(now - c.getLong("added_days_ago") * 86400L))
                    .put("category_id", c.getString("category_id"))
                    .put("custom_sid", "")
                    .put("tv_archive", c.getInt("tv_archive") > 0 ? 1 : 0)
                    .put("direct_source", "")
                    .put("tv_archive_duration", c.getInt("tv_archive")));
        }
        return out;
    }

    private JSONArray vodStreams(String category, long now) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray vod = data.getJSONArray("vod");
        for (int i = 0; i < vod.length(); i++) {
            JSONObject m = vod.getJSONObject(i);
            if (category != null && !category.equals(m.getString("category_id"))) continue;
            out.put(new JSONObject()
                    .put("num", i + 1)
                    .put("name", m.getString("name") + " (" + m.getInt("year") + ")")
                    .put("stream_type", "movie")
                    .put("stream_id", m.getInt("stream_id"))
                    .put("stream_icon", "")
                    .put("rating", m.getString("rating"))
                    .put("rating_5based", Math.round(Double.parseDouble(m.getString("rating")) * 5.0) / 10.0)
                    .put("added", String.valueOf(now - m.getLong("added_days_ago") * 86400L))
                    .put("category_id", m.getString("category_id"))
                    .put("container_extension", m.getString("container_extension"))
                    .put("custom_sid", "")
                    .put("direct_source", ""));
        }
        return out;
    }

    private JSONArray seriesList(String category, long now) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray series = data.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONObject s = series.getJSONObject(i);
            if (category != null && !category.equals(s.getString("category_id"))) continue;
            JSONObject entry = seriesFields(s, now).put("num", i + 1).put("category_id", s.getString("category_id"));
            out.put(entry);
        }
        return out;
    }

    private JSONObject seriesFields(JSONObject s, long now) throws JSONException {
        return new JSONObject()
                .put("name", s.getString("name"))
                .put("series_id", s.getInt("series_id"))
                .put("cover", "")
                .put("plot", s.getString("plot"))
                .put("cast", s.getString("cast"))
                .put("director", s.getString("director"))
                .put("genre", s.getString("genre"))
                .put("releaseDate", s.getInt("year") + "-01-01")
                .put("last_modified", String.valueOf(now - s.getLong("modified_days_ago") * 86400L))
                .put("rating", s.getString("rating"))
                .put("rating_5based", Math.round(Double.parseDouble(s.getString("rating")) * 5.0) / 10.0)
                .put("backdrop_path", new JSONArray())
                .put("youtube_trailer", "")
                .put("episode_run_time", String.valueOf(s.getInt("episode_minutes")));
    }

    private JSONObject vodInfo(String id, long now) throws JSONException {
        JSONObject m = find(data.getJSONArray("vod"), "stream_id", id);
        // An unknown id gets an empty answer, as Xtream servers give.
        if (m == null) return new JSONObject();
        int minutes = m.getInt("duration_minutes");
        JSONObject info = new JSONObject()
                .put("name", m.getString("name"))
                .put("o_name", m.getString("name"))
                .put("movie_image", m.optString("poster"))
                .put("cover_big", m.optString("poster"))
                .put("backdrop_path", m.has("backdrop") ? new JSONArray().put(m.getString("backdrop")) : new JSONArray())
                .put("tmdb_id", m.getString("tmdb_id"))
                .put("plot", m.getString("plot"))
                .put("description", m.getString("plot"))
                .put("genre", m.getString("genre"))
                .put("director", m.getString("director"))
                .put("cast", m.getString("cast"))
                .put("releasedate", m.getInt("year") + "-01-01")
                .put("rating", m.getString("rating"))
                .put("duration_secs", minutes * 60)
                .put("duration", String.format(Locale.ROOT, "%02d:%02d:00", minutes / 60, minutes % 60));
        JSONObject movie = new JSONObject()
                .put("stream_id", m.getInt("stream_id"))
                .put("name", m.getString("name"))
                .put("added", String.valueOf(now - m.getLong("added_days_ago") * 86400L))
                .put("category_id", m.getString("category_id"))
                .put("container_extension", m.getString("container_extension"));
        return new JSONObject().put("info", info).put("movie_data", movie);
    }

    private JSONObject seriesInfo(String id, long now) throws JSONException {
        JSONObject s = find(data.getJSONArray("series"), "series_id", id);
        if (s == null) return new JSONObject();
        JSONArray seasons = new JSONArray();
        JSONObject episodes = new JSONObject();
        JSONArray source = s.getJSONArray("seasons");
        for (int i = 0; i < source.length(); i++) {
            JSONObject season = source.getJSONObject(i);
            int number = season.getInt("season_number");
            JSONArray list = season.getJSONArray("episodes");
            seasons.put(new JSONObject().put("season_number", number).put("name", "Season " + number)
                    .put("episode_count", list.length()).put("cover", ""));
            JSONArray out = new JSONArray();
            for (int e = 0; e < list.length(); e++) {
                JSONObject episode = list.getJSONObject(e);
                out.put(new JSONObject()
                        .put("id", String.valueOf(episode.getInt("id")))
                        .put("episode_num", e + 1)
                        .put("title", s.getString("name") + " - S" + two(number) + "E" + two(e + 1) + " - " + episode.getString("title"))
                        .put("container_extension", episode.getString("container_extension"))
                        .put("season", number)
                        .put("added", String.valueOf(now - s.getLong("modified_days_ago") * 86400L))
                        .put("info", new JSONObject()
                                .put("plot", episode.getString("plot"))
                                .put("duration_secs", s.getInt("episode_minutes") * 60)
                                .put("movie_image", "")));
            }
            episodes.put(String.valueOf(number), out);
        }
        JSONObject info = seriesFields(s, now).put("category_id", s.getString("category_id"));
        return new JSONObject().put("seasons", seasons).put("info", info).put("episodes", episodes);
    }

    /** The programmes still to come (the one on air first), at most limit of them (default 4). */
    private JSONObject shortEpg(String id, String limit, long now) throws JSONException {
        JSONObject channel = find(data.getJSONArray("live"), "stream_id", id);
        JSONArray out = new JSONArray();
        if (channel != null) {
            int max = limit == null ? 4 : Integer.parseInt(limit);
            for (JSONObject listing : listings(channel, now, now + 2 * 86400L, now)) {
                if (out.length() >= max) break;
                out.put(listing);
            }
        }
        return new JSONObject().put("epg_listings", out);
    }

    /** The whole table: back over the channel's catch-up days (or from today's start) to a day ahead; empty where epg_table is false. */
    private JSONObject dataTable(String id, long now) throws JSONException {
        JSONObject channel = find(data.getJSONArray("live"), "stream_id", id);
        JSONArray out = new JSONArray();
        if (channel != null && channel.optBoolean("epg_table", true)) {
            int archive = channel.getInt("tv_archive");
            long from = archive > 0 ? now - archive * 86400L : now - 12 * 3600L;
            for (JSONObject listing : listings(channel, from, now + 86400L, now)) out.put(listing);
        }
        return new JSONObject().put("epg_listings", out);
    }

    /**
     * The channel's programmes repeat its day plan end to end, the cycles aligned to midnight of
     * the server's time zone, so the same time always gives the same programme.
     */
    private List<JSONObject> listings(JSONObject channel, long from, long to, long now) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray plan = channel.getJSONArray("programmes");
        long cycle = 0;
        for (int i = 0; i < plan.length(); i++) cycle += plan.getJSONObject(i).getLong("minutes") * 60L;
        if (cycle == 0) return out;
        long offset = zone.getOffset(from * 1000L) / 1000L;
        long start = Math.floorDiv(from + offset, cycle) * cycle - offset;
        int archive = channel.getInt("tv_archive");
        while (start < to) {
            for (int i = 0; i < plan.length() && start < to; i++) {
                JSONObject p = plan.getJSONObject(i);
                long end = start + p.getLong("minutes") * 60L;
                if (end > from) {
                    boolean recorded = archive > 0 && end <= now && start >= now - archive * 86400L;
                    out.add(new JSONObject()
                            .put("id", channel.getInt("stream_id") + "-" + start)
                            .put("epg_id", channel.getString("epg_channel_id"))
                            .put("title", b64(p.getString("title")))
                            .put("lang", "en")
                            .put("start", format(start, "yyyy-MM-dd HH:mm:ss"))
                            .put("end", format(end, "yyyy-MM-dd HH:mm:ss"))
                            .put("description", b64(p.getString("description")))
                            .put("channel_id", channel.getString("epg_channel_id"))
                            .put("start_timestamp", String.valueOf(start))
                            .put("stop_timestamp", String.valueOf(end))
                            .put("now_playing", start <= now && now < end ? 1 : 0)
                            .put("has_archive", recorded ? 1 : 0));
                }
                start = end;
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ streams

    private void stream(HttpExchange exchange, String user, String pass, String kind, String id, String ext) throws IOException, JSONException {
        if (account(user, pass) == null) {
            send(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean known;
        if (kind.equals("live")) known = find(data.getJSONArray("live"), "stream_id", id) != null;
        else if (kind.equals("movie")) known = find(data.getJSONArray("vod"), "stream_id", id) != null;
        else known = episode(id) != null;
        if (!known) {
            send(exchange, 404, "text/plain", "No such stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!kind.equals("live") && (ext.equals("m3u8") || ext.equals("key") || ext.equals("aes"))) {
            vodHls(exchange, kind, id, ext);
            return;
        }
        if (ext.equals("m3u8")) {
            // A live HLS playlist of one 4-second segment (the .ts beside it), the sequence counting
            // up with the clock.
            long sequence = System.currentTimeMillis() / 4000L;
            // Every request lists the same single segment name, id.ts, so a player that refetches
            // the playlist is sent the sample file again; only the media sequence moves with the
            // clock. A real live playlist rolls on to new segments as the broadcast goes on.
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + sequence
                    + "\n#EXTINF:4.0,\n" + id + ".ts\n";
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A stream with a file of its own in media (e.g. movie-203.mp4) gets that file.
        String own = kind + "-" + id + "." + ext;
        file(exchange, Files.exists(media.resolve(own)) ? own : ext.equals("ts") ? "sample.ts" : "sample.mp4", ext.equals("ts") ? "video/mp2t" : "video/mp4");
    }

    /**
     * A title's HLS form: the sample clip as one AES-128 segment (id.aes, encrypted with the key at
     * id.key, the IV being the media sequence 0) and the end of the list.
     */
    private void vodHls(HttpExchange exchange, String kind, String id, String ext) throws IOException {
        if (ext.equals("m3u8")) {
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + id + ".key\"\n#EXTINF:4.0,\n" + id + ".aes\n#EXT-X-ENDLIST\n";
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            // Each title has its own key, taken from a hash of its path.
            byte[] key = java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256")
                    .digest((kind + "/" + id).getBytes(StandardCharsets.UTF_8)), 16);
            if (ext.equals("key")) {
                send(exchange, 200, "application/octet-stream", key);
                return;
            }
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                    new javax.crypto.spec.IvParameterSpec(new byte[16]));
            send(exchange, 200, "video/mp2t", cipher.doFinal(Files.readAllBytes(media.resolve("sample.ts"))));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Catch-up: served only for a channel with catch-up, a start inside its archive, and a length. */
    private void timeshift(HttpExchange exchange, String user, String pass, int minutes, String stamp, String id) throws IOException, JSONException {
        if (account(user, pass) == null) {
            send(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject channel = find(data.getJSONArray("live"), "stream_id", id);
        long start;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
            format.setTimeZone(zone);
            format.setLenient(false);
            start = format.parse(stamp).getTime() / 1000L;
        } catch (ParseException e) {
            start = -1;
        }
        long now = System.currentTimeMillis() / 1000L;
        if (channel == null || channel.getInt("tv_archive") <= 0 || minutes <= 0 || start < 0
                || start < now - channel.getInt("tv_archive") * 86400L || start > now) {
            send(exchange, 404, "text/plain", "No recording".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The sample is sent whole whatever start time and length were asked for. A real catch-up
        // server returns the recording that begins at that start and runs for that many minutes.
        file(exchange, "sample.ts", "video/mp2t");
    }

    private JSONObject episode(String id) throws JSONException {
        JSONArray series = data.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONArray seasons = series.getJSONObject(i).getJSONArray("seasons");
            for (int s = 0; s < seasons.length(); s++) {
                JSONObject found = find(seasons.getJSONObject(s).getJSONArray("episodes"), "id", id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Sends a media file whole, or the byte range asked for ("bytes=a-" or "bytes=a-b"). */
    private void file(HttpExchange exchange, String name, String type) throws IOException {
        byte[] bytes = Files.readAllBytes(media.resolve(name));
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] parts = range.substring(6).split("-", -1);
            int first = Integer.parseInt(parts[0]);
            int last = parts[1].isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(parts[1]));
            if (first >= bytes.length || first > last) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(exchange, 416, type, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
            byte[] part = new byte[last - first + 1];
            System.arraycopy(bytes, first, part, 0, part.length);
            send(exchange, 206, type, part);
            return;
        }
        send(exchange, 200, type, bytes);
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject find(JSONArray list, String key, String id) throws JSONException {
        if (id == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            if (String.valueOf(entry.get(key)).equals(id)) return entry;
        }
        return null;
    }

    private String format(long seconds, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(zone);
        return format.format(new Date(seconds * 1000L));
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void json(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
