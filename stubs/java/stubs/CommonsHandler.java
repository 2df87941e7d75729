// Stand-in for Wikimedia Commons file paths
// (https://commons.wikimedia.org/wiki/Special:FilePath/<file>?width=N), which give the cast photos
// named by the people's Wikidata P18 image claims: a picture of the asked width (4:3 upright) for
// each file in stubs/data/metadata.json, 404 for any other file.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

public final class CommonsHandler implements HttpHandler {
    private static final String PREFIX = "/wiki/Special:FilePath/";
    private final Metadata data;

    public CommonsHandler(Metadata data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String file = path.startsWith(PREFIX) ? Metadata.decode(path.substring(PREFIX.length())) : "";
            String width = Metadata.query(exchange.getRequestURI().getRawQuery()).getOrDefault("width", "640");
            // Commons treats spaces and underscores in file names alike.
            String wanted = file.replace('_', ' ');
            for (org.json.JSONObject person : data.people()) {
                String image = person.optString("image", "");
                if (!image.isEmpty() && image.equals(wanted)) {
                    int w = Math.max(16, Math.min(2048, Integer.parseInt(width)));
                    ProviderHandler.send(exchange, 200, "image/png", Metadata.picture(image, w, w * 4 / 3));
                    return;
                }
            }
            ProviderHandler.send(exchange, 404, "text/plain", "No file by this name exists.".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            ProviderHandler.send(exchange, 500, "text/plain", e.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }
}
