/*
 * Restyles one dock button whenever its focus changes, using state fixed at construction: whether
 * it is the current selection, its label, its pulse icon and a category id array. Focus takes
 * priority over selection for the background, text color, icon color and font. Gaining focus also
 * reports the button to the home activity and scrolls its content back to the top.
 */
package app.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import tv.dorsavik.iptv.HomeActivity;

public final class DockFocusListener implements View.OnFocusChangeListener {

    public final HomeActivity activity;
    public final LinearLayout buttonView;
    public final boolean isSelected;
    public final TextView labelView;
    public final IconView pulseView;
    public final String[] categoryIds;

    public DockFocusListener(HomeActivity activity, LinearLayout buttonView, boolean isSelected, TextView labelView, IconView pulseView, String[] categoryIds) {
        this.activity = activity;
        this.buttonView = buttonView;
        this.isSelected = isSelected;
        this.labelView = labelView;
        this.pulseView = pulseView;
        this.categoryIds = categoryIds;
    }

    @Override
    public final void onFocusChange(View focusedView, boolean hasFocus) {
        int textColor, cursorColor;
        HomeActivity homeActivity = this.activity;
        boolean isCurrentSelection = this.isSelected;
        
        // Three-way choice: a focused button gets a solid background (arguments 18 and -1), an
        // unfocused selected one gets the tab indicator, and any other gets null, which clears an
        // earlier background.
        Drawable background = hasFocus ? UiHelper.createSolidBackground(homeActivity, 18, -1) : isCurrentSelection ? UiHelper.createTabIndicator(homeActivity, 18) : null;
        LinearLayout dockButton = this.buttonView;
        dockButton.setBackground(background);
        
        if (hasFocus) {
            textColor = -15457229;
        } else {
            textColor = isCurrentSelection ? -1 : -3812641;
        }
        
        TextView label = this.labelView;
        label.setTextColor(textColor);
        
        // Uses the same rule as the text color, so the icon always matches the label.
        if (hasFocus) {
            cursorColor = -15457229;
        } else {
            cursorColor = isCurrentSelection ? -1 : -3812641;
        }
        
        this.pulseView.setColor(cursorColor);
        
        // Focused text is bold sans-serif; unfocused text is the normal style of
        // sans-serif-medium.
        Typeface typeface = Typeface.create(hasFocus ? "sans-serif" : "sans-serif-medium", hasFocus ? Typeface.BOLD : 0);
        label.setTypeface(typeface);
        
        if (hasFocus) {
            String[] categories = this.categoryIds;
            // Only the first category id is read, so categoryIds must hold at least one element or
            // this throws.
            homeActivity.announceFocus(dockButton, "Dock / " + categories[0]);
            // The scroll view may not exist yet, hence the null check; when it does, it returns to
            // the top.
            ScrollView scrollView = homeActivity.scrollView;
            if (scrollView != null) {
                scrollView.smoothScrollTo(0, 0);
            }
        }
    }
}
