// Stand-in for TMDB's image host (https://image.tmdb.org/t/p/<size>/<file>): the cast profile
// pictures, posters and backdrops named in stubs/data/metadata.json, as pictures of the asked size
// (w185, w500, w1280, … or "original"), 404 for any other file.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class TmdbImageHandler implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/t/p/(w(\\d+)|h(\\d+)|original)(/[^/]+)");
    private final Metadata data;

    public TmdbImageHandler(Metadata data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher m = PATH.matcher(exchange.getRequestURI().getRawPath());
            String file = m.matches() ? Metadata.decode(m.group(4)) : null;
            boolean backdrop = file != null && namedByATitle("backdrop", file);
            if (backdrop || file != null && known(file)) {
                // Profiles and posters are 2:3, backdrops 16:9; "original" is 1000 wide.
                int across = backdrop ? 16 : 2, down = backdrop ? 9 : 3;
                int width = m.group(2) != null ? Integer.parseInt(m.group(2)) : m.group(3) != null ? Integer.parseInt(m.group(3)) * across / down : 1000;
                width = Math.max(16, Math.min(2000, width));
                // Always answers with a PNG drawn at the asked size, whatever the file's
                // extension, where TMDB serves the stored image itself (JPEG for .jpg names);
                // "original" here is a fixed 1000 wide, not the upload's own size.
                ProviderHandler.send(exchange, 200, "image/png", Metadata.picture(m.group(4), width, width * down / across));
                return;
            }
            ProviderHandler.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            ProviderHandler.send(exchange, 500, "text/plain", e.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private boolean known(String file) throws JSONException {
        for (JSONObject person : data.people()) if (file.equals(person.optString("tmdb_profile"))) return true;
        return namedByATitle("poster", file);
    }

    private boolean namedByATitle(String key, String file) throws JSONException {
        for (JSONObject title : data.titles()) if (file.equals(title.optString(key))) return true;
        return false;
    }
}
