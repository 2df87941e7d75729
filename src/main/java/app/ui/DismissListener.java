/*
 * On dialog dismissal, cancels the drawer through ChannelPanel and closes any popup it still
 * holds. It then restores and refocuses the given view and finally runs the follow-up action.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import tv.dorsavik.iptv.ChannelPanel;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final ChannelDrawer dialogHolder;
    public final View focusTarget;
    public final PlayerAction onDismissAction;

    public DismissListener(ChannelDrawer dialogHolder, View focusTarget, PlayerAction onDismissAction) {
        this.dialogHolder = dialogHolder;
        this.focusTarget = focusTarget;
        this.onDismissAction = onDismissAction;
    }

    @Override
    public void onDismiss(DialogInterface ignored) {
        final ChannelDrawer dialog = dialogHolder;
        final View refresh = focusTarget;
        final PlayerAction runnable = onDismissAction;
        ChannelPanel.cancel(dialog);
        if (dialog.popupDialog != null) dialog.popupDialog.dismiss();
        // focusTarget is optional; a null target skips the alpha reset and the focus request.
        if (refresh != null) {
            refresh.setAlpha(1f);
            refresh.requestFocus();
        }
        // onDismissAction must not be null, and it runs only after focus has been restored.
        runnable.run();
    }
}
