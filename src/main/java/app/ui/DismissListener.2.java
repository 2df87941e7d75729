package app.ui;

import android.content.DialogInterface;

import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.PlayerActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final BaseActivity activity;
    public final int action;
    public DismissListener(BaseActivity activity, int i) { action = i;
        this.activity = activity; }

    /**
     * Codes 0 and 1 require a PlayerActivity and any other code a MobileActivity; a mismatch
     * throws ClassCastException.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        BaseActivity activity = this.activity;
        switch (action) {
        // Focus goes back to the button only while it is still attached to a window.
        case 0: { PlayerActivity player = (PlayerActivity) (BaseActivity) activity; player.trackDialog = null; player.dialogOpen = false; player.trackButton.setAlpha(1f); player.showControls(); if (player.trackButton.isAttachedToWindow()) player.trackButton.requestFocus(); return; }
        case 1: { PlayerActivity player = (PlayerActivity) (BaseActivity) activity; player.settingsDialog = null; player.dialogOpen = false; player.settingsButton.setAlpha(1f); player.showControls(); if (player.settingsButton.isAttachedToWindow()) player.settingsButton.requestFocus(); return; }
        default: MobileActivity mobile = (MobileActivity) activity; mobile.dialog = null; return; }
    }
}
