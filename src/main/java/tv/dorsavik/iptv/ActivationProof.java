/*
 * Turns a server challenge into a response by decrypting it with this app's RSA private key from
 * Android Keystore. The plaintext must be exactly 64 lowercase hex characters. It throws on a bad
 * length, an unknown package, a missing key or a malformed result.
 */
package tv.dorsavik.iptv;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;

public final class ActivationProof {
  private ActivationProof() {}

  public static String decrypt(Context context, String challenge) throws Exception {
    // The length is bounded before any decoding or key access is attempted.
    if (challenge == null || challenge.length() < 300 || challenge.length() > 600) {
      throw new IllegalArgumentException("Invalid challenge");
    }
    String package_name = context.getPackageName();
    String key_name;
    if ("tv.nexa.offlinetest".equals(package_name)) key_name = "nexa_device_upload";
    else if ("tv.aura.iptv.app".equals(package_name)) key_name = "aura_device_upload";
    else throw new IllegalArgumentException("Unknown application");

    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    Key key = keyStore.getKey(key_name, null);
    if (key == null) throw new IllegalStateException("Device is not registered");
    Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
    cipher.init(Cipher.DECRYPT_MODE, key);
    // The challenge is URL-safe Base64 with no padding or line breaks, and the plaintext is read
    // as UTF-8.
    String response = new String(cipher.doFinal(Base64.decode(challenge,
        Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE)), StandardCharsets.UTF_8);
    if (!response.matches("[a-f0-9]{64}")) throw new IllegalStateException("Invalid challenge response");
    return response;
  }
}
