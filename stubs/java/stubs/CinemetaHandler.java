// Stand-in for Cinemeta (https://v3-cinemeta.strem.io), the public catalog the details page uses
// for discovery, title identification and trailers: /catalog/{movie|series}/top.json (by
// popularity), .../top/search=<title>.json, .../top/genre=<genre>.json and
// /meta/{movie|series}/<imdb id>.json, answered from stubs/data/metadata.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CinemetaHandler implements HttpHandler {
    /**
     * The paging form /catalog/{type}/top/skip=N.json, which Cinemeta accepts, does not match this
     * pattern, so the stub answers it with 404.
     */
    private static final Pattern CATALOG = Pattern.compile("/catalog/(movie|series)/top(?:/(search|genre)=([^/]*))?\\.json");
    private static final Pattern META = Pattern.compile("/meta/(movie|series)/([^/]+)\\.json");
    private final Metadata data;

    public CinemetaHandler(Metadata data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Matcher catalog = CATALOG.matcher(path);
            Matcher meta = META.matcher(path);
            if (catalog.matches()) {
                String filter = catalog.group(2);
                String value = filter == null ? "" : Metadata.decode(catalog.group(3));
                Metadata.json(exchange, 200, new JSONObject().put("metas", catalog(catalog.group(1), filter, value)));
            } else if (meta.matches()) {
                JSONObject title = data.title("imdb", Metadata.decode(meta.group(2)), meta.group(1));
                // An unknown id has no meta, as Cinemeta answers.
                Metadata.json(exchange, title == null ? 404 : 200, title == null ? new JSONObject() : new JSONObject().put("meta", meta(title)));
            } else {
                Metadata.json(exchange, 404, new JSONObject().put("err", "not found"));
            }
        } catch (JSONException e) {
            ProviderHandler.send(exchange, 500, "text/plain", e.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Titles of the type, most popular first; a search keeps names holding every query word. */
    private JSONArray catalog(String type, String filter, String value) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject title : data.titles()) {
            if (!type.equals(title.optString("type"))) continue;
            if ("search".equals(filter)) {
                String name = Metadata.normal(title.optString("name"));
                boolean all = !value.trim().isEmpty();
                for (String word : value.trim().split("\\s+")) all &= name.contains(Metadata.normal(word));
                if (!all) continue;
            } else if ("genre".equals(filter)) {
                boolean has = false;
                JSONArray genres = title.optJSONArray("genres");
                for (int i = 0; genres != null && i < genres.length(); i++) has |= genres.getString(i).equalsIgnoreCase(value);
                if (!has) continue;
            }
            found.add(title);
        }
        found.sort((a, b) -> b.optInt("popularity") - a.optInt("popularity"));
        JSONArray metas = new JSONArray();
        for (JSONObject title : found) {
            metas.put(new JSONObject().put("id", title.getString("imdb")).put("imdb_id", title.getString("imdb"))
                    .put("type", type).put("name", title.getString("name")).put("releaseInfo", releaseInfo(title))
                    .put("poster", poster(title)));
        }
        return metas;
    }

    private JSONObject meta(JSONObject title) throws JSONException {
        JSONArray streams = new JSONArray();
        JSONArray trailers = new JSONArray();
        JSONArray ids = title.optJSONArray("trailers");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            streams.put(new JSONObject().put("ytId", ids.getString(i)).put("title", title.getString("name")));
            trailers.put(new JSONObject().put("source", ids.getString(i)).put("type", "Trailer"));
        }
        return new JSONObject().put("id", title.getString("imdb")).put("imdb_id", title.getString("imdb"))
                .put("type", title.getString("type")).put("name", title.getString("name"))
                .put("releaseInfo", releaseInfo(title)).put("year", releaseInfo(title))
                .put("genres", title.optJSONArray("genres")).put("cast", title.optJSONArray("cast"))
                .put("director", new JSONArray().put(title.optString("director")))
                .put("moviedb_id", Integer.parseInt(title.getString("tmdb")))
                .put("poster", poster(title))
                .put("trailerStreams", streams).put("trailers", trailers);
    }

    /** "2019" for a movie or a one-year series; "2019–" (running) or "2019–2021" for a series. */
    private static String releaseInfo(JSONObject title) throws JSONException {
        String year = title.getString("year");
        String end = title.optString("end", "");
        if (!"series".equals(title.optString("type")) || end.equals(year)) return year;
        return year + "\u2013" + end;
    }

    private static String poster(JSONObject title) throws JSONException {
        String path = title.optString("poster", "");
        return path.isEmpty() ? "" : "https://image.tmdb.org/t/p/w500" + path;
    }
}
