/*
 * Runnable that calls loadPlaylist on its HlsSource owner; every caseIndex, including 0, takes
 * that same path.
 */
package app.details;

public final class ForwardTask implements Runnable {
    public final int caseIndex;
    public final HlsSource owner;

    public ForwardTask(HlsSource owner, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0:
            default:
                owner.loadPlaylist();
        }
    }
}
