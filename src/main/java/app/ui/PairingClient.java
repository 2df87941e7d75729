/*
 * Talks to a device-pairing service by POSTing JSON and reading a JSON reply. Each instance holds
 * 32 random secret bytes, the pairId and token that address its session, retry bookkeeping, and a
 * main-looper Handler. All instances share one single-thread executor, so their network tasks run
 * one at a time in submission order. close marks the client closed, drops everything queued on the
 * handler, and queues a QrPairTask on that executor.
 */
package app.ui;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

import app.details.ProviderSource;

public final class PairingClient implements AutoCloseable {

    /**
     * Cap on the response body: 12 * 1024 = 12288 bytes.
     */
    private static final int MAX_RESPONSE = 12 * 1024;

    public static final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();

    public final ProviderSource callback;
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    public final byte[] secret = new byte[32];
    public final QrPairTask cancelTask = new QrPairTask(this, 1);

    public String pairId;
    public String token;
    public long lastAttemptTime;
    public int retryCount;
    /**
     * volatile so a write made on one thread is seen by code reading the flag on another, such as
     * the executor thread.
     */
    public volatile boolean paired;
    public volatile boolean closed;

    public PairingClient(ProviderSource callback) {
        this.callback = callback;
        new SecureRandom().nextBytes(secret);
    }

    public static JSONObject postPairing(JSONObject request) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://pairing.example/pair/?pair_api=1").openConnection();
        // Redirects are not followed, so a 3xx reply fails the 2xx check below as "Pairing
        // unavailable".
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Cache-Control", "no-store");
        conn.setDoOutput(true);
        byte[] body = request.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The body is streamed with a known Content-Length instead of being buffered, so exactly
        // body.length bytes must be written.
        conn.setFixedLengthStreamingMode(body.length);
        try {
            try (java.io.OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) throw new IOException("Pairing unavailable");
            try (java.io.InputStream in = conn.getInputStream();
                 java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    // Size is checked before each write: with 11000 bytes held, a 2048-byte read
                    // gives 13048 > 12288 and aborts.
                    if (data.size() + read > MAX_RESPONSE) throw new IOException("Response too large");
                    data.write(chunk, 0, read);
                }
                return new JSONObject(data.toString("UTF-8"));
            }
        } finally {
            // disconnect runs after success and after every exception alike.
            conn.disconnect();
        }
    }

    public JSONObject buildRequest(String action) throws JSONException {
        return new JSONObject()
                .put("action", action)
                .put("id", pairId)
                .put("token", token);
    }

    public void cancel() {
        // Nothing is sent until both pairId and token exist, or once pairing has succeeded.
        // Network and JSON failures are swallowed, and since the call blocks on network I/O it
        // must not run on the main thread.
        if (pairId == null || token == null || paired) return;
        try {
            postPairing(buildRequest("cancel"));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
        // close returns at once, and its follow-up task runs later on the shared executor.
        executor.execute(new QrPairTask(this, 2));
    }
}
