/*
 * Watches focus moves in the player window. When controls are visible and focus lands on a control
 * or navigation button, that view becomes the focus return target, its content description is
 * shown in the play/pause label, and showControls is called again.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.Translation;

public final class PlayerFocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final PlayerActivity player;

    public PlayerFocusListener(PlayerActivity player) {
        this.player = player;
    }

    @Override
    public final void onGlobalFocusChanged(View from, View to) {
        PlayerActivity playerActivity = this.player;
        if (playerActivity.controlsVisible && (playerActivity.controlButtons.contains(to) || playerActivity.navButtons.contains(to))) {
            playerActivity.focusReturnView = to;
            Translation.setText(playerActivity.playPauseLabel, to.getContentDescription());
            playerActivity.showControls();
        }
    }
}
