/*
 * Focus listener for one profile tile. On each focus change it recomputes whether the tile is
 * highlighted, then updates the glow view, the label color and the container scale to match. While
 * the activity is editing, selection follows activity.avatarIndex live. Otherwise it uses the
 * selected flag fixed at construction.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.dorsavik.iptv.ProfileActivity;

public final class ProfileFocusListener implements View.OnFocusChangeListener {
    public final ProfileActivity activity;
    public final int index;
    public final boolean selected;
    public final SpriteCircleView glow;
    public final TextView label;
    public final LinearLayout container;

    public ProfileFocusListener(
            ProfileActivity activity,
            int index,
            boolean selected,
            SpriteCircleView glow,
            TextView label,
            LinearLayout container
    ) {
        this.activity = activity;
        this.index = index;
        this.selected = selected;
        this.glow = glow;
        this.label = label;
        this.container = container;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        boolean selectedState = false;

        // In editing mode the tile counts as selected only when its index equals the avatar
        // currently chosen.
        if (activity.editing) {
            if (index == activity.avatarIndex) {
                selectedState = true;
            }
        } else {
            selectedState = selected;
        }

        // A tile is highlighted when it is focused or selected, so a selected tile keeps its glow
        // after losing focus.
        boolean highlighted = hasFocus || selectedState;

        glow.highlighted = highlighted;
        glow.invalidate();

        // -1 is opaque white for highlighted labels; the other value applies when the tile is
        // neither focused nor selected.
        int textColor = highlighted ? -1 : -5654071;
        label.setTextColor(textColor);

        // Only focus enlarges the tile, by 4% over 130 ms. Selection alone leaves the scale at
        // 1.0.
        float scale = hasFocus ? 1.04F : 1.0F;

        container.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(130L)
                .start();
    }
}
