/*
 * Restyles an option row when its focus changes, in one of two modes fixed by the constructor
 * used. Kind 0 is a plain option with a subtitle. It shows an outline when focused and no
 * background otherwise, and swaps the label, subtitle and accent colors. Kind 1 is a sign-in
 * option with an icon. Its styling depends on whether the device is a television.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.dorsavik.iptv.SignInActivity;

public final class OptionFocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final LinearLayout container;
    public final Activity activity;
    public final TextView label;
    public final View view;
    public final IconView accentTarget;

    /**
     * Kind 0: view is the subtitle TextView.
     */
    public OptionFocusListener(LinearLayout container, Activity activity, TextView label, TextView view, IconView accentTarget) {
        this.kind = 0;
        this.container = container;
        this.activity = activity;
        this.label = label;
        this.view = view;
        this.accentTarget = accentTarget;
    }

    /**
     * Kind 1: view is an icon, and the activity is the sign-in screen.
     */
    public OptionFocusListener(SignInActivity activity, LinearLayout container, TextView label, IconView accentTarget, IconView view) {
        this.kind = 1;
        this.activity = activity;
        this.container = container;
        this.label = label;
        this.accentTarget = accentTarget;
        this.view = view;
    }

    @Override
    public final void onFocusChange(View focusedView, boolean hasFocus) {
        switch (this.kind) {
            case 0: {
                // The cast holds because only the kind 0 constructor sets kind 0, and it takes a
                // TextView for view.
                TextView subtitle = (TextView) this.view;
                // Losing focus removes the background entirely by passing null.
                this.container.setBackground(hasFocus ? UiHelper.createOutlineBackground(this.activity, 10) : null);
                this.label.setTextColor(hasFocus ? -15521993 : -1);
                subtitle.setTextColor(hasFocus ? -12823710 : -5849394);
                this.accentTarget.setColor(!hasFocus ? -3348235 : -15521993);
                break;
            }
            default: {
                // Both casts hold because the kind 1 constructor takes a SignInActivity and an
                // IconView.
                SignInActivity signIn = (SignInActivity) this.activity;
                IconView icon = (IconView) this.view;
                // On television, focus switches between an outline and a rounded background, and
                // colors follow focus. Elsewhere createRoundedBackground handles both states, and
                // the label and accent stay at -1 whatever the focus.
                boolean television = LibraryUtils.isTelevision(signIn);
                boolean highlighted = television && hasFocus;
                this.container.setBackground(television
                        ? (hasFocus ? UiHelper.createOutlineBackground(signIn, 16) : new RoundedBackground(this.container, 16.0F, false))
                        : LibraryUtils.createRoundedBackground(signIn, 16, hasFocus, true));
                this.label.setTextColor(highlighted ? -15456457 : -1);
                this.accentTarget.setColor(highlighted ? -15456457 : -1);
                // Off a television, highlighted is always false, so the icon stays at -4867132.
                icon.setColor(!highlighted ? -4867132 : -15456457);
                break;
            }
        }
    }
}
