// Stand-in for the phone's side of QR pairing (the page the QR opens): from the QR's link
// https://pairing.example/pair/?pair=1#<id>.<phone_token>.<base64url secret> it encrypts the
// provider details with AES-256-GCM (key = the secret, AAD = the pair id, a random 12-byte IV)
// and posts them to the pairing host as {"action":"answer",...}, as stubs/data/pair-phone.html
// does in a browser. The https host goes to the stand-in server through stubs.HostRouting.
// Run (stand-in server on PORT):  PairingPhone PORT '<QR link>' SERVER USERNAME PASSWORD [NAME]
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class PairingPhone {
    private PairingPhone() {}

    /** Encrypts the details for the pairing in the QR link and posts them; returns the host's reply. */
    public static JSONObject answer(String qrLink, JSONObject details) throws Exception {
        String[] parts = qrLink.substring(qrLink.indexOf('#') + 1).split("\\.");
        if (parts.length != 3) throw new IllegalArgumentException("Not a pairing link: " + qrLink);
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getUrlDecoder().decode(parts[2]), "AES"),
                new GCMParameterSpec(128, iv));
        cipher.updateAAD(parts[0].getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(details.toString().getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JSONObject request = new JSONObject().put("action", "answer").put("id", parts[0]).put("token", parts[1])
                .put("iv", b64.encodeToString(iv)).put("ciphertext", b64.encodeToString(sealed));
        HttpURLConnection conn = (HttpURLConnection) new URL("https://pairing.example/pair/?pair_api=1").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        try (InputStream in = code < 300 ? conn.getInputStream() : conn.getErrorStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (code >= 300) throw new IOException("Pairing host refused the answer: " + reply);
            return reply;
        } finally {
            conn.disconnect();
        }
    }

    public static void main(String[] args) throws Exception {
        HostRouting.install(Integer.parseInt(args[0]));
        JSONObject details = new JSONObject().put("mode", "server").put("server", args[2])
                .put("username", args[3]).put("password", args[4]).put("name", args.length > 5 ? args[5] : "");
        System.out.println(answer(args[1], details));
    }
}
