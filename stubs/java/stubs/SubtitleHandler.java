// Stand-in for the subtitle service api.thesubtitledb.org (and files.thesubtitledb.org), which the
// player's "Download subtitles" (SubtitleSearch) calls at a hard-coded address. It answers the
// three calls the app makes, computed from stubs/data/subtitles/index.json and the SRT/VTT files
// beside it:
//   GET /v1/by-title[/season/S/episode/E]?q=TITLE&limit=1        the title and its languages
//   GET /v1/by-title[/season/S/episode/E]?q=TITLE&lang=L&limit=N the subtitle files of a language
//   GET /get/ID                                                  the file (api host: a redirect
//                                                                to files.thesubtitledb.org)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubtitleHandler implements HttpHandler {
    private static final Pattern BY_TITLE = Pattern.compile("/v1/by-title(?:/season/(\\d+)/episode/(\\d+))?");
    private static final Pattern GET = Pattern.compile("/get/(\\d+)");

    private final Path dir;
    private final JSONArray titles;

    public SubtitleHandler(Path dataDir) throws IOException {
        dir = dataDir.resolve("subtitles");
        try {
            titles = new JSONObject(new String(Files.readAllBytes(dir.resolve("index.json")), StandardCharsets.UTF_8)).getJSONArray("titles");
        } catch (JSONException e) {
            throw new IOException("Bad subtitles/index.json: " + e.getMessage(), e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = Metadata.query(exchange.getRequestURI().getRawQuery());
            Matcher byTitle = BY_TITLE.matcher(path);
            Matcher get = GET.matcher(path);
            if (byTitle.matches()) {
                byTitle(exchange, query, byTitle.group(1), byTitle.group(2));
            } else if (get.matches()) {
                file(exchange, Long.parseLong(get.group(1)));
            } else {
                Metadata.json(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException e) {
            ProviderHandler.send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The title whose name matches q (case, accents and punctuation aside), with the files of the episode asked. */
    private void byTitle(HttpExchange exchange, Map<String, String> query, String season, String episode) throws IOException, JSONException {
        String q = Metadata.normal(query.getOrDefault("q", ""));
        for (JSONObject title : Metadata.list(titles)) {
            if (q.isEmpty() || !Metadata.normal(title.getString("name")).equals(q)) continue;
            // An episode search finds series only; a plain one finds films only.
            if (!(season != null ? "tv" : "movie").equals(title.getString("media_type"))) continue;
            String lang = query.get("lang");
            int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
            JSONObject languages = new JSONObject();
            JSONArray items = new JSONArray();
            for (JSONObject sub : Metadata.list(title.getJSONArray("subtitles"))) {
                if (season != null && (sub.optInt("season") != Integer.parseInt(season) || sub.optInt("episode") != Integer.parseInt(episode))) continue;
                languages.put(sub.getString("lang"), new JSONObject());
                if (sub.getString("lang").equals(lang) && items.length() < limit) {
                    items.put(new JSONObject().put("id", sub.getLong("id")).put("format", sub.getString("format"))
                            .put("release_name", sub.getString("release_name")).put("hearing_impaired", sub.optBoolean("hearing_impaired")));
                }
            }
            if (lang != null) {
                Metadata.json(exchange, 200, new JSONObject().put("subtitles", new JSONObject().put("items", items)));
            } else {
                Metadata.json(exchange, 200, new JSONObject().put("title", new JSONObject().put("media_type", title.getString("media_type"))
                        .put("name", title.getString("name")).put("year", title.getString("year")).put("subtitle_languages", languages)));
            }
            return;
        }
        Metadata.json(exchange, 404, new JSONObject().put("error", "title not found"));
    }

    /** The file of a subtitle id; the api host sends the client on to the files host, as the service does. */
    private void file(HttpExchange exchange, long id) throws IOException, JSONException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        for (JSONObject title : Metadata.list(titles)) {
            for (JSONObject sub : Metadata.list(title.getJSONArray("subtitles"))) {
                if (sub.getLong("id") != id) continue;
                if (host.startsWith("api.")) {
                    exchange.getResponseHeaders().set("Location", "https://files.thesubtitledb.org/get/" + id);
                    ProviderHandler.send(exchange, 302, "text/plain", new byte[0]);
                    return;
                }
                String type = "vtt".equals(sub.getString("format")) ? "text/vtt" : "application/x-subrip";
                ProviderHandler.send(exchange, 200, type + "; charset=utf-8", Files.readAllBytes(dir.resolve(sub.getString("file"))));
                return;
            }
        }
        Metadata.json(exchange, 404, new JSONObject().put("error", "no such subtitle"));
    }
}
