/*
 * Debounces search input for MobileActivity. Each text change stores the new query and resets
 * offset to 0 right away. It then cancels any pending dispatch and schedules a new one 300 ms
 * later, so only the last change in a burst triggers a search.
 */
package app.ui;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import tv.dorsavik.iptv.MobileActivity;

public final class SearchTextWatcher implements TextWatcher {
    public final MobileActivity activity;
    public DispatchRunnable pendingSearch;

    public SearchTextWatcher(MobileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        MobileActivity owner = activity;
        Handler handler = owner.mainHandler;
        owner.search = charSequence.toString();
        owner.offset = 0;
        DispatchRunnable dispatchRunnable = this.pendingSearch;
        if (dispatchRunnable != null) {
            // Removing the previous runnable is what makes the debounce work; without it every
            // keystroke would fire a search.
            handler.removeCallbacks(dispatchRunnable);
        }
        this.pendingSearch = new DispatchRunnable(9, this);
        handler.postDelayed(this.pendingSearch, 300L);
    }
}
