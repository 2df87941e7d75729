/*
 * Turns a text field into a non-editable launcher: clicking it opens BrowseActivity in global
 * live-channel search mode.
 */
package tv.dorsavik.iptv;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

public final class ScopedSearch {
    public static void configureLive(EditText field, Activity activity) {
        field.setShowSoftInputOnFocus(false);
        // Without a key listener the field accepts no typed text.
        field.setKeyListener(null);
        field.setFocusable(true);
        field.setOnClickListener(view -> {
            Intent intent = new Intent(activity, BrowseActivity.class);
            intent.putExtra("search", true);
            intent.putExtra("global_search", true);
            intent.putExtra("media_type", "live");
            activity.startActivity(intent);
        });
    }
}
