// Shared part of the stand-ins for the public metadata and trailer hosts (Cinemeta, Wikidata,
// Wikimedia Commons, TMDB images, KinoCheck, YouTube): reads stubs/data/metadata.json and answers
// requests. Each host has its own handler class; this holds what they share.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Metadata {
    final JSONObject data;

    Metadata(Path dataDir) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataDir.resolve("metadata.json")), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad metadata.json: " + e.getMessage(), e);
        }
    }

    List<JSONObject> titles() throws JSONException {
        return list(data.optJSONArray("titles"));
    }

    List<JSONObject> people() throws JSONException {
        return list(data.optJSONArray("people"));
    }

    List<JSONObject> franchises() throws JSONException {
        return list(data.optJSONArray("franchises"));
    }

    /** The title with this value under key (and of this type, unless type is null), or null. */
    JSONObject title(String key, String value, String type) throws JSONException {
        for (JSONObject t : titles()) {
            if (value != null && value.equals(t.optString(key)) && (type == null || type.equals(t.optString("type")))) return t;
        }
        return null;
    }

    JSONObject person(String key, String value) throws JSONException {
        for (JSONObject p : people()) if (value != null && !value.isEmpty() && value.equals(p.optString(key))) return p;
        return null;
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    /** Accents, case and everything but letters and digits dropped: "Amélie!" gives "amelie". */
    static String normal(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            // In a query '+' is a space; in a path (decode) it stays a plus.
            out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static void json(HttpExchange exchange, int code, Object body) throws IOException {
        ProviderHandler.send(exchange, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A PNG of the asked size, its colour taken from the name, so each picture is told apart from
     * the others (and the same name always gives the same picture).
     */
    static byte[] picture(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hash = name.hashCode();
        g.setColor(new Color(0x40 + (hash & 0x7f), 0x40 + ((hash >> 8) & 0x7f), 0x40 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillOval(width / 4, height / 6, width / 2, width / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
