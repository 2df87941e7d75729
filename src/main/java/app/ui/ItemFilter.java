/*
 * Filters a label list by a query, filling matches with the indices (not the texts) of labels
 * whose lowercased text contains the trimmed, lowercased query, then updates the clear button and
 * refreshes the adapter. An empty query matches every label, because every string contains the
 * empty string.
 */
package app.ui;

import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.Consumer;

public final class ItemFilter implements Consumer {
    public final ArrayList matches;
    public final ArrayList labels;
    public final FrameLayout clearButton;
    public final ProviderGroupAdapter adapter;

    public ItemFilter(ArrayList arrayList, ArrayList arrayList2, FrameLayout frameLayout, ProviderGroupAdapter folderAdapter) {
        this.matches = arrayList;
        this.labels = arrayList2;
        this.clearButton = frameLayout;
        this.adapter = folderAdapter;
    }

    @Override
    public final void accept(Object obj) {
        ArrayList arrayList = this.matches;
        // matches is rebuilt from scratch on each call, so indices from an earlier query never
        // remain.
        arrayList.clear();
        String query = ((String) obj).trim().toLowerCase(Locale.ROOT);
        int i2 = 0;
        while (true) {
            ArrayList arrayList2 = this.labels;
            if (i2 < arrayList2.size()) {
                if (((String) arrayList2.get(i2)).toLowerCase(Locale.ROOT).contains(query)) {
                    arrayList.add(Integer.valueOf(i2));
                }
                i2++;
            } else {
                // INVISIBLE (4) keeps the button's layout space when the query is empty; VISIBLE
                // (0) otherwise.
                this.clearButton.setVisibility(query.isEmpty() ? 4 : 0);
                this.adapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
