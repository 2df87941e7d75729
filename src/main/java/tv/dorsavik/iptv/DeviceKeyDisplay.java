/*
 * Shows the device key in a centered TextView, deriving it from a random 64-character hex token
 * that is created once and stored in SharedPreferences. Any failure along the way is logged and no
 * view is added.
 */
package tv.dorsavik.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Arrays;

public final class DeviceKeyDisplay {
    private static String token(Context context) throws Exception {
        // Locks on the RemotePlaylist class object, so creating and saving the token runs in one
        // thread at a time alongside any other code holding that lock.
        synchronized (Class.forName("tv.dorsavik.iptv.RemotePlaylist")) {
            SharedPreferences preferences =
                context.getSharedPreferences("nexa_device_upload", Context.MODE_PRIVATE);
            String value = preferences.getString("token", "");
            if (value == null || value.isEmpty()) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                char[] digits = "0123456789abcdef".toCharArray();
                StringBuilder builder = new StringBuilder(64);
                for (byte current : bytes) {
                    // Writes the high nibble, then the low one. Masking with 0xf keeps each index
                    // in 0–15 even for negative bytes, so 32 bytes always give 64 lowercase hex
                    // characters.
                    builder.append(digits[(current >>> 4) & 0xf]).append(digits[current & 0xf]);
                }
                Arrays.fill(bytes, (byte)0);
                value = builder.toString();
                // commit writes synchronously and reports failure, and an unsaved token is thrown
                // away instead of being returned.
                if (!preferences.edit().putString("token", value).commit()) {
                    throw new IllegalStateException("Could not save device identity");
                }
            }
            return value;
        }
    }

    public static void add(Context context, LinearLayout parent) {
        try {
            String label = "Device key: " + DeviceAccessKey.derive(token(context));
            TextView view = new TextView(context);
            view.setText(label);
            view.setTextSize(12f);
            view.setTextColor(0xffffffff);
            view.setGravity(Gravity.CENTER);
            view.setContentDescription(label + ". Keep this private.");
            parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        } catch (Exception error) {
            // Catches both a missing token and a derive failure, so the parent layout is simply
            // left without the key line.
            Log.e("DeviceKeyDisplay", "Device key unavailable", error);
        }
    }
}
