package app.ui;

import android.content.DialogInterface;
import android.view.View;

import tv.dorsavik.iptv.PlayerActivity;

/**
 * Closing one of the player's choice menus: kind 0 is the video quality menu, kind 1 the track
 * (audio/subtitle) dialog, which also forgets its dialog. Either way the menu no longer holds the
 * controls open, they show again, and focus returns to the button that opened the menu.
 */
public final class MenuDismissListener implements DialogInterface.OnDismissListener {
    public final PlayerActivity activity;
    public final View anchor;
    public final int kind;

    public MenuDismissListener(PlayerActivity activity, View anchor, int kind) {
        this.activity = activity;
        this.anchor = anchor;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (kind == 1) activity.trackDialog = null;
        activity.menuOpen = false;
        activity.showControls();
        if (anchor != null && anchor.isAttachedToWindow()) anchor.requestFocus();
    }
}
