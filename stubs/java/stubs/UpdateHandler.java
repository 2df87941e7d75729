// Stand-in for the app's update host, https://updates.example/download/ (UpdateChecker's notice and
// AppUpdater's manifest and package), which can't be had here. It serves one package file,
// stubs/data/updates/app.apk (a small placeholder, not a real APK), or the file named by the system
// property "stubs.update.apk", read afresh on every request:
//   GET /download/app.apk                -> the file's bytes;
//   GET /download/version.json           -> {"versionCode","versionName","sha256"}: the release
//       from the file's "versionCode=" and "versionName=" lines, the SHA-256 of its bytes;
//   GET /download/apk-deploy-version.json -> {"version": versionName} (the update notice).
// A file changed between the manifest and the download (e.g. by a test) thus fails the app's
// checksum check. Other paths get 404. Registered in StubServer under its host.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateHandler implements HttpHandler {
    private final Path data;

    public UpdateHandler(Path data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String named = System.getProperty("stubs.update.apk");
            byte[] apk = Files.readAllBytes(named != null ? Paths.get(named) : data.resolve("updates/app.apk"));
            String text = new String(apk, StandardCharsets.ISO_8859_1);
            if ("/download/app.apk".equals(path)) {
                ProviderHandler.send(exchange, 200, "application/vnd.android.package-archive", apk);
            } else if ("/download/version.json".equals(path)) {
                Metadata.json(exchange, 200, new JSONObject().put("versionCode", Long.parseLong(field(text, "versionCode")))
                        .put("versionName", field(text, "versionName")).put("sha256", sha256(apk)));
            } else if ("/download/apk-deploy-version.json".equals(path)) {
                Metadata.json(exchange, 200, new JSONObject().put("version", field(text, "versionName")));
            } else {
                Metadata.json(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException | RuntimeException e) {
            ProviderHandler.send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static String field(String text, String name) {
        Matcher m = Pattern.compile("(?m)^" + name + "=(\\S+)$").matcher(text);
        if (!m.find()) throw new IllegalStateException("no " + name + " in the package file");
        return m.group(1);
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
