/*
 * Derives a six-digit access code from a 64-character lowercase hex device id. The id is the
 * HMAC-SHA256 key over a fixed context string, and the first six digest bytes, read big-endian,
 * are reduced modulo one million.
 */
package tv.dorsavik.iptv;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceAccessKey {
    private static final String CONTEXT = "nexa-customer-login-v2";
    private DeviceAccessKey() {}

    public static String derive(String deviceId) {
        // Uppercase hex or any length other than 64 is rejected before any cryptographic work.
        if (deviceId == null || !deviceId.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Device token unavailable");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(deviceId.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            byte[] digest = mac.doFinal(CONTEXT.getBytes(StandardCharsets.US_ASCII));
            long value = 0;
            // Six bytes make a 48-bit value, which always fits in a non-negative long; each &
            // 0xffL stops sign extension of negative bytes.
            for (int index = 0; index < 6; index++) value = (value << 8) | (digest[index] & 0xffL);
            Arrays.fill(digest, (byte)0);
            // Zero-padded to six digits, so a remainder of 4213 becomes "004213".
            return String.format(Locale.US, "%06d", value % 1_000_000L);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("Device key unavailable", error);
        }
    }
}
