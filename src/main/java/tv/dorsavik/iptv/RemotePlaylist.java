package tv.dorsavik.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;

/**
 * This device's identity: the id shown as "Device ID" and sent to the activation server, and the
 * device key in the Android keystore that ActivationProof answers the server's challenge with.
 * Both live under the name of the device preferences (nexa_device_upload, or aura_device_upload
 * for the Aura package). Access is synchronized on this class, as in DeviceKeyDisplay.
 */
public final class RemotePlaylist {
  private RemotePlaylist() {}

  private static String devicePrefs(Context c) {
    return "tv.aura.iptv.app".equals(c.getPackageName()) ? "aura_device_upload" : "nexa_device_upload";
  }

  /**
   * The id is made on first use: 16 random bytes as 32 lowercase hex characters, stored under "id".
   * ActivationGate.detectInstallation reads an id that is already there as the mark of an existing
   * install, so it runs before anything here on a fresh install.
   */
  public static String id(Context context) {
    synchronized (RemotePlaylist.class) {
      SharedPreferences preferences = context.getSharedPreferences(devicePrefs(context), Context.MODE_PRIVATE);
      String value = preferences.getString("id", "");
      if (value == null || value.isEmpty()) {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        char[] digits = "0123456789abcdef".toCharArray();
        StringBuilder builder = new StringBuilder(32);
        for (byte current : bytes) builder.append(digits[(current >>> 4) & 0xf]).append(digits[current & 0xf]);
        value = builder.toString();
        if (!preferences.edit().putString("id", value).commit()) {
          throw new IllegalStateException("Could not save device identity");
        }
      }
      return value;
    }
  }

  /**
   * Called from Application.onCreate after ActivationGate.detectInstallation. Makes sure the device
   * has its id, and on a worker thread its RSA key pair in the Android keystore under the alias
   * ActivationProof reads (OAEP with SHA-1, decrypt only). A keystore that is missing or fails is
   * only logged: the activation check then cannot be answered, and the gate stays closed.
   */
  public static void start(Context context) {
    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    id(app);
    // The key is made off the main thread and outside the class lock, so the gate's id() does not
    // wait for the keystore.
    new Thread(() -> {
      try {
        String alias = devicePrefs(app);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .build());
        generator.generateKeyPair();
      } catch (Exception error) {
        Log.w("RemotePlaylist", "Device key unavailable", error);
      }
    }, "device-key").start();
  }
}
