/*
 * Runnable that opens RecordingsActivity through openScreen, skipping the call when the stored
 * activity is itself a RecordingsActivity.
 */
package app.ui;

import tv.dorsavik.iptv.RecordingsActivity;

public final class DvrOpen implements Runnable {
    private final BaseActivity2 activity;

    public DvrOpen(BaseActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        BaseActivity2 view = activity;
        if (!(view instanceof RecordingsActivity)) {
            view.openScreen(RecordingsActivity.class);
        }
    }
}
