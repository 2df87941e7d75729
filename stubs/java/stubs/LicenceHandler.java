// Stand-in for the licence (activation) server, https://activation.example/activation/device-api.php
// (ActivationGate.ENDPOINT), which can't be had here. It reads the device's request as the app's
// ActivationClient sends it (a JSON POST with device_id and package, and on a second round the
// challenge and its response) and ALWAYS refuses: it answers {"active":false,"plan":"","expires":0},
// the status shape ActivationClient reads. It never sends a challenge and never grants a plan.
// A request that is not such a POST gets 404, 405 or 400. Registered in StubServer under its host.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenceHandler implements HttpHandler {
    static final String PATH = "/activation/device-api.php";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!PATH.equals(exchange.getRequestURI().getRawPath())) {
                send(exchange, 404, new JSONObject().put("error", "not found"));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                send(exchange, 405, new JSONObject().put("error", "POST only"));
                return;
            }
            JSONObject request;
            try (InputStream in = exchange.getRequestBody()) {
                request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 400, new JSONObject().put("error", "body is not JSON"));
                return;
            }
            String device = request.optString("device_id", "");
            String pkg = request.optString("package", "");
            if (!device.matches("[0-9a-f]{32}") || pkg.isEmpty()) {
                send(exchange, 400, new JSONObject().put("error", "device_id and package required"));
                return;
            }
            // Every device is refused: no plan, no expiry, no challenge.
            send(exchange, 200, new JSONObject().put("active", false).put("plan", "").put("expires", 0L)
                    .put("device_id", device));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
