/*
 * Cancel listener that dismisses the dialog given at construction, not the DialogInterface passed
 * to onCancel.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;

public final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    public final Dialog dialog;

    public DismissOnCancelListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.dialog.dismiss();
    }
}
