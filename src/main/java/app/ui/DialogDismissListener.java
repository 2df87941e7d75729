/*
 * On dialog dismissal, puts the anchor view's alpha back to the stored value and refocuses it.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
   public final View anchor;
   public final float alpha;

   public DialogDismissListener(View anchor, float alpha) {
      this.anchor = anchor;
      this.alpha = alpha;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      View view = this.anchor;
      // A null anchor makes dismissal a no-op.
      if (view != null) {
         view.setAlpha(this.alpha);
         // A detached view only gets its alpha back; focus is not requested.
         if (view.isAttachedToWindow()) {
            view.requestFocus();
         }
      }
   }
}
