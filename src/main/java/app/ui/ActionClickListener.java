/*
 * Closes the dialog and then runs the action at the stored index of a shared action array, so
 * several buttons in one dialog can share one array and each dismiss it before acting.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final Runnable[] actions;
    public final int index;

    public ActionClickListener(Dialog dialog, Runnable[] runnableArr, int i) {
        this.dialog = dialog;
        this.actions = runnableArr;
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
        this.actions[this.index].run();
    }
}
