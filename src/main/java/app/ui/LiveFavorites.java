/*
 * A focusable button in the live TV layout that opens the favorites list when clicked or on D-pad
 * right, and moves focus to neighbouring areas on the other arrows. On focus it swaps its
 * background to the shared focus shape and changes its text colour. As a Runnable, it can be
 * posted so that it takes focus later.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import tv.dorsavik.iptv.LiveLayout;
import tv.dorsavik.iptv.Translation;

public final class LiveFavorites extends TextView
        implements View.OnClickListener, View.OnKeyListener,
        View.OnFocusChangeListener, Runnable {

    private final LiveTvLayout owner;

    public LiveFavorites(LiveTvLayout owner) {
        super(owner.getContext());

        Context context = getContext();
        this.owner = owner;

        Translation.setText(this, "♡  Favorites");
        setContentDescription("Favorite channels");
        setTextSize(14);
        setTextColor(0xfff2f6fb);
        setGravity(Gravity.CENTER_VERTICAL);

        int horizontal = DisplayUtil.dpToPx(context, 12);
        setPadding(horizontal, 0, horizontal, 0);

        setFocusable(true);
        setOnClickListener(this);
        setOnKeyListener(this);
        setOnFocusChangeListener(this);
    }

    public void onClick(View view) {
        owner.showFavorites();
    }

    public void onFocusChange(View view, boolean hasFocus) {
        GradientDrawable background = hasFocus
                ? LiveLayout.focusShape(getContext())
                : null;

        setBackground(background);
        setTextColor(hasFocus ? 0xffb6283f : 0xfff2f6fb);
    }

    /**
     * Left goes to the activity's navigation, up goes to the recent button, and down tries the
     * catch-up programme list first, falling back to the country folders. Each of these keys is
     * consumed on both down and up but acts only on down, while all other keys return false for
     * default handling.
     */
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                owner.activity.focusNavigation();
            }
            return true;
        }

        if (keyCode != KeyEvent.KEYCODE_DPAD_UP
                && keyCode != KeyEvent.KEYCODE_DPAD_DOWN
                && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                owner.recent.requestFocus();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (!CatchupGuide.focusPrograms(owner)) {
                    owner.focusCountryFolders();
                }
            } else {
                owner.showFavorites();
            }
        }
        return true;
    }

    public void run() {
        requestFocus();
    }
}
