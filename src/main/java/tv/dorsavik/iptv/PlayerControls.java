/*
 * Adapts the player's controls for D-pad use in TV mode. defaultButton picks where focus starts.
 * navigate moves focus between the navigation row and the main control row on up and down presses.
 * moveToBottom moves the navigation row from the top bar into the bottom bar and adds an
 * audio-track button to it. All of these read the activity's button lists and bars, and navButtons
 * is kept in the same order as the row's views.
 */
package tv.dorsavik.iptv;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PlayerControls {
    public static FrameLayout defaultButton(PlayerActivity activity) {
        // On a live stream in TV mode the channels button takes first focus when it exists;
        // otherwise play/pause does.
        return activity.isTvMode() && activity.isLiveStream() && activity.channelsButton != null
                ? activity.channelsButton : activity.playPauseButton;
    }

    public static boolean navigate(PlayerActivity activity, KeyEvent event) {
        // Acts only on key-down while TV controls are visible. Any D-pad direction keeps the
        // controls shown. Up from a navigation button goes to play/pause, and down from a control
        // button goes to the first navigation button; both return true to consume the key, and
        // anything else returns false so normal focus search runs.
        if (!(activity.isTvMode() && activity.controlsVisible) || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        View focus = activity.getCurrentFocus();
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            activity.showControls();
        }
        if (key == KeyEvent.KEYCODE_DPAD_UP && activity.navButtons.contains(focus)
                && activity.playPauseButton != null) {
            activity.playPauseButton.requestFocus();
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_DOWN && activity.controlButtons.contains(focus)
                && !activity.navButtons.isEmpty()) {
            ((View) activity.navButtons.get(0)).requestFocus();
            return true;
        }
        return false;
    }

    public static void moveToBottom(PlayerActivity activity) {
        // Runs only in TV mode with both bars and at least one navigation button.
        if (!activity.isTvMode() || activity.topBar == null || activity.bottomBar == null
                || activity.navButtons.isEmpty()) {
            return;
        }
        View cluster = (View) ((View) activity.navButtons.get(0)).getParent();
        // Proceeds only while the row is still a LinearLayout inside the top bar, so a second call
        // leaves the layout unchanged.
        if (!(cluster instanceof LinearLayout) || cluster.getParent() != activity.topBar) return;
        activity.topBar.removeView(cluster);
        LinearLayout buttons = (LinearLayout) cluster;
        buttons.setGravity(Gravity.CENTER);
        addAudio(activity, buttons);
        // The row is 44dp tall; the bar then wraps its content and sits 24dp above the bottom
        // edge.
        int height = Math.round(44 * activity.getResources().getDisplayMetrics().density);
        activity.bottomBar.addView(cluster, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) activity.bottomBar.getLayoutParams();
        layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.bottomMargin = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        activity.bottomBar.setLayoutParams(layout);
    }

    private static void addAudio(PlayerActivity activity, final LinearLayout buttons) {
        final float density = activity.getResources().getDisplayMetrics().density;
        // A focusable 44x34dp text button that changes colours on focus and opens the audio-track
        // menu.
        final TextView button = new TextView(activity);
        button.setText("AD");
        button.setTextSize(15);
        button.setTypeface(null, android.graphics.Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setContentDescription("Audio tracks");
        button.setFocusable(true);
        button.setClickable(true);
        int side = Math.round(7 * density);
        button.setPadding(side, 0, side, 0);
        button.setOnFocusChangeListener((view, focused) -> {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(7 * density);
            background.setColor(focused ? 0xFFD9E2ED : 0xFF294052);
            button.setBackground(background);
            button.setTextColor(focused ? 0xFF102033 : Color.WHITE);
        });
        button.setOnClickListener(view -> activity.showAudioTrackMenu(false));
        // Insert before the last button of the row.
        int index = Math.max(0, buttons.getChildCount() - 1);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(Math.round(44 * density), Math.round(34 * density));
        layout.leftMargin = Math.round(4 * density);
        buttons.addView(button, index, layout);
        // navButtons gets the same index so its order matches the row's children. For example,
        // with three buttons the new one goes in at index 2, ahead of the last.
        activity.navButtons.add(index, button);
    }
}
