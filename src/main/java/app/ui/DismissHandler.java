package app.ui;

import android.content.DialogInterface;

import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.PlayerActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final BaseActivity activity;
    public final int action;
    public DismissHandler(BaseActivity activity, int i) { action = i;
        this.activity = activity; }

    /**
     * Codes 0 and 1 require a PlayerActivity and any other code a MobileActivity; a mismatch
     * throws ClassCastException.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        BaseActivity activity = this.activity;
        switch (action) {
        // Focus goes back to the button only while it is still attached to a window.
        case 0: { PlayerActivity player = (PlayerActivity) (BaseActivity) activity; player.pictureDialog = null; player.menuOpen = false; player.pictureSizeButton.setAlpha(1f); player.showControls(); if (player.pictureSizeButton.isAttachedToWindow()) player.pictureSizeButton.requestFocus(); return; }
        case 1: { PlayerActivity player = (PlayerActivity) (BaseActivity) activity; player.episodesDialog = null; player.menuOpen = false; player.episodesButton.setAlpha(1f); player.showControls(); if (player.episodesButton.isAttachedToWindow()) player.episodesButton.requestFocus(); return; }
        default: MobileActivity mobile = (MobileActivity) activity; mobile.dialog = null; return; }
    }
}
