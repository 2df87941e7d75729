package tv.dorsavik.iptv;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the activation server about this device. The request is a JSON POST with the device id and
 * the package. The server either answers with the status, or with a challenge that only the
 * device key can open; the answer from ActivationProof.decrypt then goes back in a second POST.
 * Any failure (network, HTTP status, unreadable answer, challenge) throws.
 */
public final class ActivationClient {
  private ActivationClient() {}

  public static final class Status {
    public boolean active;
    /** lifetime, grandfathered, trial or annual. */
    public String plan;
    /** Epoch seconds. */
    public long expires;
  }

  public static Status check(Context context, String endpoint) throws Exception {
    JSONObject request = new JSONObject()
        .put("device_id", RemotePlaylist.id(context))
        .put("package", context.getPackageName());
    JSONObject answer = post(endpoint, request);
    String challenge = answer.optString("challenge", "");
    if (!challenge.isEmpty()) {
      request.put("challenge", challenge).put("response", ActivationProof.decrypt(context, challenge));
      answer = post(endpoint, request);
    }
    if (!answer.has("active")) throw new IOException("No activation status");
    Status status = new Status();
    status.active = answer.getBoolean("active");
    status.plan = answer.optString("plan", "");
    status.expires = answer.optLong("expires", 0L);
    return status;
  }

  /** Only a 2xx answer counts. */
  private static JSONObject post(String endpoint, JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
    try {
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(bytes);
      }
      int code = connection.getResponseCode();
      if (code < 200 || code > 299) throw new IOException("Activation server answered " + code);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
          buffer.write(chunk, 0, read);
        }
      }
      return new JSONObject(buffer.toString("UTF-8"));
    } finally {
      connection.disconnect();
    }
  }
}
