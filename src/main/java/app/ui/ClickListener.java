/*
 * Routes a click to one of three targets picked by kind at construction. Each case casts target to
 * the type its kind implies, so a mismatched pair fails with ClassCastException on click.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import tv.dorsavik.iptv.ProfileActivity;

// kind selects which target and action this listener serves.
public final class ClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public ClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                ((BaseActivity2) target).openScreen(ProfileActivity.class);
                break;
            case 1:
                ((LiveTvLayout) target).handleBack();
                break;
            // Any kind other than 0 or 1 lands here, including negative values.
            default:
                ((SideMenuController) target).launchActivity(ProfileActivity.class, new Intent());
                break;
        }
    }
}
