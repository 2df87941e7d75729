/*
 * Runnable that hands the stored activity to EpgGuide.open.
 */
package app.ui;

import tv.dorsavik.iptv.EpgGuide;

public final class EpgOpen implements Runnable {
    private final BaseActivity2 activity;

    public EpgOpen(BaseActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        EpgGuide.open(activity);
    }
}
