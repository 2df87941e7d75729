/*
 * Posted task bound to a FolderListView that either starts reordering or restores focus, depending
 * on action.
 */
package app.ui;

// Runnable klasa sa dva aktivna rezima.
// Metoda run() ovisi o ovom rezimu.
public final class DeferredCallRunnable implements Runnable {
   public final FolderListView controller;
   public final int action;

   public DeferredCallRunnable(FolderListView controller, int action) {
      this.action = action;
      this.controller = controller;
   }

   @Override
   public final void run() {
      FolderListView people;
      switch (this.action) {
      case 0:
         people = this.controller;
         // The flag is rechecked when the task runs, because it is deferred; if pending was
         // cleared in the meantime, nothing happens.
         if (people.pending) {
            people.scrollable = true;
            people.startReorder();
         }
         break;
      // Any action other than 0 takes this branch.
      default:
         this.controller.restoreFocus();
      }

   }
}
