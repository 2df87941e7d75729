package tv.dorsavik.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * This device's identity: the id shown as "Device ID" and sent to the activation server, stored in
 * the device preferences (nexa_device_upload, or aura_device_upload for the Aura package). Access
 * is synchronized on this class, as in DeviceKeyDisplay.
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
   * Called from Application.onCreate after ActivationGate.detectInstallation: makes sure the device
   * has its id.
   */
  public static void start(Context context) {
    id(context.getApplicationContext() != null ? context.getApplicationContext() : context);
  }
}
