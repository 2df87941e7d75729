/*
 * A focusable "Recently Viewed" text button in the live TV layout that opens the recent-channels
 * list on click or on D-pad right. Up, down and left move focus to the toolbar search, the
 * favourites view and the navigation, in that order. Focus swaps in a highlight shape and red
 * text, and run lets the button be posted as a Runnable so that it takes focus later.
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

public final class LiveRecent extends TextView implements View.OnClickListener,
        View.OnKeyListener, View.OnFocusChangeListener, Runnable {

    private final LiveTvLayout owner;

    public LiveRecent(LiveTvLayout owner) {
        super(owner.getContext());
        this.owner = owner;
        Translation.setText(this, "Recently Viewed");
        setContentDescription("Recently viewed channels");
        setTextSize(14f); setTextColor(0xfff2f6fb); setGravity(Gravity.CENTER_VERTICAL);
        Context context = getContext();
        int padding = DisplayUtil.dpToPx(context, 12f);
        setPadding(padding, 0, padding, 0); setFocusable(true);
        setFocusableInTouchMode(true); setOnClickListener(this);
        setOnKeyListener(this); setOnFocusChangeListener(this);
    }

    @Override public void onClick(View v) { owner.showRecent(); }

    @Override public void onFocusChange(View view, boolean focused) {
        GradientDrawable background = focused ? LiveLayout.focusShape(getContext()) : null;
        setBackground(background);
        setTextColor(focused ? 0xffb6283f : 0xfff2f6fb);
    }

    /**
     * The four D-pad directions are consumed on both key actions but act only on key-down, so the
     * key-up event cannot trigger another handler. Other keys, such as centre or enter, return
     * false and fall through to the default click handling.
     */
    @Override public boolean onKey(View view, int code, KeyEvent event) {
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) owner.activity.focusNavigation();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (code == KeyEvent.KEYCODE_DPAD_UP) owner.toolbarSearch.requestFocus();
                else if (code == KeyEvent.KEYCODE_DPAD_DOWN) owner.favorites.requestFocus();
                else owner.showRecent();
            }
            return true;
        }
        return false;
    }

    @Override public void run() { requestFocus(); }
}
