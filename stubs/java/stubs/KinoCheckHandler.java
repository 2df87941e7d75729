// Stand-in for the KinoCheck trailer API (https://api.kinocheck.com/movies|shows?tmdb_id=…|
// imdb_id=…): the YouTube ids of a title's trailers from stubs/data/metadata.json, as "trailer"
// (the first) and "videos"; 404 for a title it doesn't know.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks movie or series from the path (any other path gives 404), looks the title up by tmdb_id
 * when that is present and by imdb_id otherwise, and lists at most limit trailers (10 by default);
 * a JSONException while building the answer gives 500.
 */
public final class KinoCheckHandler implements HttpHandler {
    private final Metadata data;

    public KinoCheckHandler(Metadata data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = Metadata.query(exchange.getRequestURI().getRawQuery());
            String type = path.equals("/movies") ? "movie" : path.equals("/shows") ? "series" : null;
            JSONObject title = type == null ? null : query.containsKey("tmdb_id")
                    ? data.title("tmdb", query.get("tmdb_id"), type) : data.title("imdb", query.get("imdb_id"), type);
            if (title == null) {
                Metadata.json(exchange, 404, new JSONObject().put("message", "Not found"));
                return;
            }
            int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
            JSONArray videos = new JSONArray();
            JSONArray ids = title.optJSONArray("trailers");
            for (int i = 0; ids != null && i < ids.length() && i < limit; i++) {
                videos.put(new JSONObject().put("youtube_video_id", ids.getString(i))
                        .put("title", title.getString("name") + " - Trailer").put("categories", new JSONArray().put("Trailer"))
                        .put("language", query.getOrDefault("language", "en")));
            }
            Metadata.json(exchange, 200, new JSONObject()
                    .put("tmdb_id", Integer.parseInt(title.getString("tmdb"))).put("imdb_id", title.getString("imdb"))
                    .put("title", title.getString("name"))
                    .put("trailer", videos.length() == 0 ? JSONObject.NULL : videos.getJSONObject(0))
                    .put("videos", videos));
        } catch (JSONException e) {
            ProviderHandler.send(exchange, 500, "text/plain", e.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }
}
