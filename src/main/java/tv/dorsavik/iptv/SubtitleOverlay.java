/*
 * Shows the current subtitle cues as plain text in one TextView over the player's content view,
 * creating the view on first use. Later calls find the same view by its tag. Nothing happens when
 * mode is 0, the player is inactive or the target is not a PlayerActivity. Cue texts are joined
 * with newlines, and the view hides when no text remains.
 */
package tv.dorsavik.iptv;

import app.ui.PlaybackState;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

public final class SubtitleOverlay {
    /**
     * Lookup key that keeps a single overlay per content root across calls.
     */
    private static final String TAG = "voltex-subtitle-overlay";

    public static void update(PlaybackState state, CueGroup track) {
        if (state.mode == 0 || !state.isPlayerActive()
                || !(state.target instanceof PlayerActivity)) return;
        PlayerActivity activity = (PlayerActivity) state.target;
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        TextView view = root.findViewWithTag(TAG);
        if (view == null) {
            view = new TextView(activity);
            view.setTag(TAG);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.WHITE);
            view.setShadowLayer(4f, 2f, 2f, Color.BLACK);
            // Full width at the bottom, with 40 dp side margins and a 48 dp bottom margin
            // converted to pixels; at density 2 that gives 80 px and 96 px.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            params.leftMargin = params.rightMargin = Math.round(
                    40 * activity.getResources().getDisplayMetrics().density);
            params.bottomMargin = Math.round(
                    48 * activity.getResources().getDisplayMetrics().density);
            root.addView(view, params);
        }
        StringBuilder text = new StringBuilder();
        // Entries that are not Cues or have no text are skipped; the result becomes a plain
        // String, so cue styling spans are dropped.
        for (Object value : track.cues) {
            if (value instanceof Cue && ((Cue) value).text != null) {
                if (text.length() > 0) text.append('\n');
                text.append(((Cue) value).text);
            }
        }
        // Stored percentage, default 100; on a 1080 px tall screen, 100 gives about 57.6 px and
        // 150 gives about 86.4 px.
        int size = activity.getSharedPreferences("nabawy_settings", Activity.MODE_PRIVATE)
                .getInt("subtitle_size", 100);
        // Size is a percentage of a base height relative to the screen.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDisplayMetrics().heightPixels * 0.0533f * size / 100f);
        view.setText(text.toString());
        // An empty cue group hides the overlay instead of leaving stale text.
        view.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
