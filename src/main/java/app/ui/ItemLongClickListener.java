/*
 * On a long press, selects the pressed row and starts reordering. Returning true consumes the
 * event.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final FolderListView target;

    public ItemLongClickListener(FolderListView target) {
        this.target = target;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection is set first so that reordering starts on the item that was pressed.
        this.target.setSelection(position);
        this.target.startReorder();
        return true;
    }
}
