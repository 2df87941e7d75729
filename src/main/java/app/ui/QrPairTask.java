/*
 * Steps of a QR pairing flow, chosen by step. Step 0 creates a pairing, validates the returned
 * ids, renders a 600 by 600 QR bitmap and posts it. Step 1 moves polling onto
 * PairingClient.executor. Step 3 polls until the phone's encrypted payload arrives, the code
 * expires or the pairing closes, and then posts the decrypted JSON. Step 2 cancels and overwrites
 * the secret, while steps 4 to 6 and the default branch post status text unless the pairing is
 * closed.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class QrPairTask implements Runnable {
    public final int step;
    public final PairingClient pairing;

    public QrPairTask(PairingClient pairing, int step) {
        this.step = step;
        this.pairing = pairing;
    }

    @Override
    public void run() {
        switch (step) {
            case 0:
                try {
                    JSONObject creation =
                            PairingClient.postPairing(new JSONObject().put("action", "create"));
                    pairing.pairId = creation.getString("id");
                    pairing.token = creation.getString("device_token");
                    String phoneToken = creation.getString("phone_token");
                    // The id must be 32 lowercase hex characters and both tokens 64; any mismatch
                    // throws and ends in the step 4 message.
                    if (!pairing.pairId.matches("[a-f0-9]{32}")
                            || !pairing.token.matches("[a-f0-9]{64}")
                            || !phoneToken.matches("[a-f0-9]{64}")) throw new IOException();
                    // Stores an expiry deadline capped at ten minutes from now; expires_in of 900
                    // still gives 600000 ms.
                    pairing.lastAttemptTime = SystemClock.elapsedRealtime()
                            + Math.min(600, creation.getInt("expires_in")) * 1000L;
                    // If the pairing closed while the request was in flight, it is cancelled and
                    // no code is shown.
                    if (pairing.closed) pairing.cancel();
                    else {
                        // The part after # joins the pair id, the phone token and the URL-safe,
                        // unpadded Base64 secret with dots.
                        String pairingUrl = "https://pairing.example/pair/?pair=1#"
                                + pairing.pairId + "."
                                + phoneToken + "."
                                + Base64.encodeToString(pairing.secret, Base64.URL_SAFE | Base64.NO_PADDING
                                | Base64.NO_WRAP);
                        BitMatrix matrix = new QRCodeWriter().encode(pairingUrl, BarcodeFormat.QR_CODE,
                                600, 600, Collections.singletonMap(EncodeHintType.MARGIN, 4));
                        int[] pixels = new int[600 * 600];
                        for (int y = 0; y < 600; y++) {
                            for (int x = 0; x < 600; x++) {
                                pixels[y * 600 + x] =
                                        matrix.get(x, y) ? 0xff102030 : 0xffffffff;
                            }
                        }
                        // Dark modules get a dark color and light ones white; RGB_565 has no
                        // alpha, which the opaque image does not need.
                        Bitmap bitmap = Bitmap.createBitmap(pixels, 600, 600, Bitmap.Config.RGB_565);
                        pairing.handler.post(new app.details.DispatchTask(pairing, bitmap, 13));
                        // Two posts follow: the bitmap is delivered with code 13, and
                        // pairing.cancelTask runs after 2200 ms.
                        pairing.handler.postDelayed(pairing.cancelTask, 2200);
                    }
                } catch (Exception ignored) {
                    // Any failure in creation, validation or rendering ends in the step 4 status.
                    pairing.handler.post(new QrPairTask(pairing, 4));
                }
                break;
            case 1:
                PairingClient.executor.execute(new QrPairTask(pairing, 3));
                break;
            case 2:
                pairing.cancel();
                Arrays.fill(pairing.secret, (byte) 0);
                break;
            case 3:
                if (!pairing.closed && !pairing.paired) {
                    // Once the deadline has passed, the flow reports expiry and cancels instead of
                    // polling.
                    if (SystemClock.elapsedRealtime() >= pairing.lastAttemptTime) {
                        pairing.handler.post(new QrPairTask(pairing, 5));
                        pairing.cancel();
                        break;
                    }
                    try {
                        JSONObject polled = PairingClient.postPairing(pairing.buildRequest("poll"));
                        // A successful request resets the failure count, even when the state is
                        // not ready yet.
                        pairing.retryCount = 0;
                        if ("ready".equals(polled.optString("state"))) {
                            byte[] initializationVector = Base64.decode(polled.getString("iv"), Base64.URL_SAFE
                                    | Base64.NO_WRAP);
                            byte[] ciphertext = Base64.decode(polled.getString("ciphertext"), Base64.URL_SAFE
                                    | Base64.NO_WRAP);
                            // The IV must be 12 bytes and the ciphertext at most 6144 bytes before
                            // decryption is tried.
                            if (initializationVector.length != 12
                                    || ciphertext.length > 6 * 1024) throw new IOException();
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pairing.secret, "AES"),
                                    new GCMParameterSpec(128, initializationVector));
                            // The pair id is bound as associated data, so a payload for another
                            // pair, or any altered byte, fails the 128-bit tag check and throws.
                            cipher.updateAAD(pairing.pairId.getBytes(StandardCharsets.UTF_8));
                            JSONObject payload =
                                    new JSONObject(new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8));
                            // A close during decryption discards the payload before the pairing is
                            // marked done.
                            if (pairing.closed) return;
                            pairing.paired = true;
                            try {
                                // The acknowledgement is best effort; if it fails, the payload is
                                // still delivered.
                                PairingClient.postPairing(pairing.buildRequest("ack"));
                            } catch (Exception ignored) {
                            }
                            pairing.handler.post(new app.details.DispatchTask(pairing, payload, 14));
                            // Returning here skips posting pairing.cancelTask again.
                            return;
                        }
                        pairing.handler.post(new QrPairTask(pairing, 6));
                    } catch (Exception ex) {
                        // Network, JSON and decryption failures all raise the count and show the
                        // reconnecting status.
                        pairing.retryCount++;
                        pairing.handler.post(new QrPairTask(pairing, 7));
                    }
                    if (!pairing.closed)
                        pairing.handler.postDelayed(pairing.cancelTask,
                                Math.min(10000, 2500 + 1500L * pairing.retryCount));
                }
                break;
            case 4:
                // Each status step checks closed first, so a closed pairing shows no text.
                if (!pairing.closed) pairing.callback.showStatus("QR connection unavailable. Select New code to retry or use server details.");
                break;
            case 5:
                if (!pairing.closed) pairing.callback.showStatus("Code expired. Select New code.");
                break;
            case 6:
                if (!pairing.closed) pairing.callback.showStatus("Scan with your phone. This code lasts 10 minutes.");
                break;
            default:
                if (!pairing.closed) pairing.callback.showStatus("Reconnecting… Keep this screen open.");
        }
    }
}
