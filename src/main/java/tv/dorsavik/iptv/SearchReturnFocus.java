package tv.dorsavik.iptv;

import android.view.View;

/**
 * Moves focus back to the home search control when a return to search was requested.
 */
public final class SearchReturnFocus implements Runnable {
    private final View root;

    public SearchReturnFocus(View root) { this.root = root; }

    @Override public void run() {
        // The flag is cleared only when focus actually lands, so a later run can retry if the
        // search view is missing or refuses focus.
        if (!ZivoraHome.returnToSearch || !root.isAttachedToWindow()) return;
        View search = root.findViewWithTag("nexa-home-search");
        if (search != null && search.requestFocus()) ZivoraHome.returnToSearch = false;
    }
}
