// Stand-in for the QR pairing host, https://pairing.example/pair/ (PairingClient), which can't be
// had here. POST /pair/?pair_api=1 with a JSON body, as the TV's PairingClient sends it:
//   {"action":"create"} -> a new pairing {"id":32 hex,"device_token":64 hex,"phone_token":64 hex,
//       "expires_in":s} (lifetime from stubs/data/pairing.json);
//   {"action":"poll","id","token":device_token} -> {"state":"waiting"|"expired"}, or once the
//       phone has answered {"state":"ready","iv","ciphertext"} (the phone's encrypted details);
//   {"action":"ack"|"cancel","id","token":device_token} -> the pairing is forgotten;
//   {"action":"answer","id","token":phone_token,"iv","ciphertext"} -> the phone's answer, stored
//       as sent (the host never sees the secret, which stays in the QR's fragment).
// GET /pair/?pair=1 serves the phone page named in pairing.json (stubs/data), which encrypts the
// details in the browser; stubs.PairingPhone posts the same answer from Java. Registered in
// StubServer under its host.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PairingHandler implements HttpHandler {
    private static final class Pairing {
        final String deviceToken, phoneToken;
        final long expiresAt;
        volatile String iv, ciphertext;

        Pairing(String deviceToken, String phoneToken, long expiresAt) {
            this.deviceToken = deviceToken;
            this.phoneToken = phoneToken;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final int lifetime, maxCiphertext;
    private final Path phonePage;

    public PairingHandler(Path dataDir) throws IOException {
        try {
            JSONObject config = new JSONObject(new String(Files.readAllBytes(dataDir.resolve("pairing.json")), StandardCharsets.UTF_8));
            lifetime = config.getInt("expires_in");
            maxCiphertext = config.getInt("max_ciphertext_bytes");
            phonePage = dataDir.resolve(config.getString("phone_page"));
        } catch (JSONException e) {
            throw new IOException("Bad pairing.json: " + e.getMessage(), e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            if (!"/pair/".equals(exchange.getRequestURI().getRawPath()) || query == null) {
                reply(exchange, 404, new JSONObject().put("error", "not found"));
            } else if ("GET".equals(exchange.getRequestMethod()) && query.equals("pair=1")) {
                ProviderHandler.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(phonePage));
            } else if ("POST".equals(exchange.getRequestMethod()) && query.equals("pair_api=1")) {
                JSONObject request;
                try (InputStream in = exchange.getRequestBody()) {
                    request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    reply(exchange, 400, new JSONObject().put("error", "body is not JSON"));
                    return;
                }
                api(exchange, request);
            } else {
                reply(exchange, 405, new JSONObject().put("error", "method not allowed"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String action = request.optString("action");
        long now = System.currentTimeMillis();
        if ("create".equals(action)) {
            String id = hex(16);
            pairings.put(id, new Pairing(hex(32), hex(32), now + lifetime * 1000L));
            Pairing created = pairings.get(id);
            reply(exchange, 200, new JSONObject().put("id", id).put("device_token", created.deviceToken)
                    .put("phone_token", created.phoneToken).put("expires_in", lifetime));
            return;
        }
        String id = request.optString("id");
        String token = request.optString("token");
        Pairing pairing = pairings.get(id);
        boolean phone = "answer".equals(action);
        if (pairing == null || !token.equals(phone ? pairing.phoneToken : pairing.deviceToken)) {
            reply(exchange, 404, new JSONObject().put("error", "unknown pairing"));
            return;
        }
        switch (action) {
            case "poll":
                if (now >= pairing.expiresAt) reply(exchange, 200, new JSONObject().put("state", "expired"));
                else if (pairing.ciphertext == null) reply(exchange, 200, new JSONObject().put("state", "waiting"));
                else reply(exchange, 200, new JSONObject().put("state", "ready").put("iv", pairing.iv)
                        .put("ciphertext", pairing.ciphertext));
                return;
            case "answer":
                String iv = request.optString("iv");
                String ciphertext = request.optString("ciphertext");
                if (now >= pairing.expiresAt || pairing.ciphertext != null
                        || length(iv) != 12 || length(ciphertext) < 17 || length(ciphertext) > maxCiphertext) {
                    reply(exchange, 409, new JSONObject().put("error", "answer refused"));
                    return;
                }
                pairing.iv = iv;
                pairing.ciphertext = ciphertext;
                reply(exchange, 200, new JSONObject().put("ok", true));
                return;
            case "ack":
            case "cancel":
                pairings.remove(id);
                reply(exchange, 200, new JSONObject().put("ok", true));
                return;
            default:
                reply(exchange, 400, new JSONObject().put("error", "unknown action"));
        }
    }

    /** Bytes of a base64url value, or -1 when it is not one. */
    private static int length(String base64url) {
        try {
            return Base64.getUrlDecoder().decode(base64url).length;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        ProviderHandler.send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
