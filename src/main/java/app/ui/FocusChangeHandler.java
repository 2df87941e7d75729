/*
 * One focus-change listener serves several screens: kind picks the behavior, and first and second
 * are cast to the types that branch expects. Kinds 0, 1 and 3 can announce the newly focused item.
 * The rest restyle the focused view or a related child. Every kind above 6 falls into the default
 * branch.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.dorsavik.iptv.CategoryVisibility;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.SettingsActivity;
import tv.dorsavik.iptv.SignInActivity;

/**
 * Shared focus change listener; {@code kind} selects which view the focus change belongs to.
 */
public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final int kind;

    public final Object first;

    public final Object second;

    public FocusChangeHandler(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
                case 0: {
                    BaseActivity2 activity = (BaseActivity2) first;String label = (String) second;
            // Kind 0 announces only on gaining focus, while the activity's window has focus and
            // announcements are not suppressed. Focus changes while the window lacks focus stay
            // silent.
            if (hasFocus && activity.hasWindowFocus() && !activity.suppressAnnouncements) activity.focusAnnouncer.announce(label);
                    break;
                }
                case 1: {
                    LiveTvLayout layout = (LiveTvLayout) first;HomeActivity home = (HomeActivity) second;
                    // Kind 1 refreshes the row hearts and the preview on both gain and loss.
                    // Losing focus also leaves heart mode, and gaining focus announces the channel
                    // list.
                    layout.updateRowHearts();
                if (!hasFocus) layout.exitHeartMode(); else home.announceFocus(layout.channelList, "Live TV channels");
                layout.updatePreview();
                    break;
                }
                case 2: {
                    SpriteCircleView circle = (SpriteCircleView) first;LinearLayout row = (LinearLayout) second;
                    circle.highlighted = hasFocus;
                circle.invalidate();
                // Kind 2 clears the row background on every change, so the circle's highlight is
                // the only focus cue.
                row.setBackground(null);
                    break;
                }
                case 3: {
                    SettingsActivity activity = (SettingsActivity) first;String label = (String) second;
                // Kind 3 builds a new RoundedBackground on every change and sets its focused flag
                // before redrawing. The announcement is prefixed with "Settings / ".
                RoundedBackground glow = new RoundedBackground(view, 15, false);
                glow.focused = hasFocus;
                glow.invalidateSelf();
                CategoryVisibility.styleSetting(view, hasFocus);
                if (hasFocus) activity.announceFocus(view, "Settings / " + label);
                    break;
                }
                case 4: {
                    SignInActivity activity = (SignInActivity) first;View.OnFocusChangeListener listener = (View.OnFocusChangeListener) second;
                // Kind 4 calls the optional wrapped listener first, then hides the keyboard when
                // focus arrives.
                if (listener != null) listener.onFocusChange(view, hasFocus);
                if (hasFocus) activity.hideKeyboard();
                    break;
                }
                case 5: {
                    SignInActivity activity = (SignInActivity) first;TextView link = (TextView) second;
                link.setTextColor(hasFocus ? 0xff142737 : 0xffc6d6e2);
                link.setBackground(hasFocus ? UiHelper.createSolidBackground(activity, 10, 0xffe8eef4) : (android.graphics.drawable.Drawable) null);
                // Kind 5 sets or clears only the underline bit, so the other paint flags are kept.
                link.setPaintFlags(hasFocus ? link.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG : link.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
                    break;
                }
                case 6: {
                    Context context = (Context) first;IconView icon = (IconView) second;
                    // Kind 6 and the default branch both give the focused view a solid fill and
                    // the unfocused view a RoundedBackground. The default branch also scales the
                    // view up by 3.5% over 120 ms.
                    view.setBackground(hasFocus ? UiHelper.createSolidBackground(context, 24, 0xffe8f5ff) : new RoundedBackground(view, 24, false));
                icon.setColor(hasFocus ? 0xff102031 : 0xfff1f8ff);
                    break;
                }
                default: {
                    Context context = (Context) first;TextView label = (TextView) second;
            view.setBackground(hasFocus ? UiHelper.createSolidBackground(context, 22, 0xffffffff) : new RoundedBackground(view, 22, false));
                label.setTextColor(hasFocus ? 0xff142433 : 0xfff2f6fb);
            view.animate().scaleX(hasFocus ? 1.035f : 1f).scaleY(hasFocus ? 1.035f : 1f).setDuration(120).start();
                }
        }
    }
}
