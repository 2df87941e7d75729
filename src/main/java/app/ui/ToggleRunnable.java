/*
 * Runs one StartupIntro call as a Runnable: mode 0 requests dismissal, and any other mode
 * completes it, both passing true.
 */
package app.ui;

public final class ToggleRunnable implements Runnable {
    public final StartupIntro target;
    public final int mode;
    
    public ToggleRunnable(StartupIntro target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override public final void run() {
        switch (mode) {
                case 0:
            target.requestDismiss(true);
            break;
                default:
            target.complete(true);
            break;
        }
    }
}
