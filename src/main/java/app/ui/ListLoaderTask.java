/*
 * Runnable with two jobs picked by mode. Mode 0 loads a folder list's folders for its type,
 * prepends an "All" entry when the view is enabled, and posts a ListUpdateTask carrying the list,
 * index and position to the view's handler. Any other mode moves focus to one item of a MyList
 * row, if that row is still on screen.
 */
package app.ui;

import tv.dorsavik.iptv.ZivoraCatchup;

public final class ListLoaderTask implements Runnable {
    public final int mode;
    public final android.view.KeyEvent.Callback target;
    public final int index;
    public final int position;

    public ListLoaderTask(android.view.KeyEvent.Callback target, int index, int position, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                FolderListView folderListView = (FolderListView) this.target;
                android.content.Context context = folderListView.getContext();
                String type = folderListView.type;
                java.util.ArrayList<LabelledValue> folders = ZivoraCatchup.folders(context, type, false);
                // The All entry's count is the sum of the folder counts, so folders of 12 and 5
                // give 17, and its value is the empty string.
                int count = 0;
                for (LabelledValue folder : folders) {
                    count += folder.count;
                }
                if (folderListView.enabled) {
                    // Any type other than live and series gets the movies label.
                    String label = "All movies";
                    if (type.equals("live")) label = "All channels";
                    else if (type.equals("series")) label = "All series";
                    folders.add(0, new LabelledValue(count, "", label));
                }
                folderListView.handler.post(new ListUpdateTask(folderListView, this.index, folders, this.position, 0));
            }
            default -> {
                tv.dorsavik.iptv.MyListActivity myListActivity = (tv.dorsavik.iptv.MyListActivity) this.target;
                android.widget.ListView listView = myListActivity.list;
                // index is an adapter position, so subtracting the first visible position gives
                // the child index. A row scrolled off screen yields null and fails the instanceof
                // check.
                android.view.View child = listView.getChildAt(this.index - listView.getFirstVisiblePosition());
                if (child instanceof app.ui.MyListLayout) {
                    app.ui.MyListLayout myListLayout = (app.ui.MyListLayout) child;
                    // Focus moves only if that row still has this index selected, and position
                    // must lie within items.
                    if (myListLayout.selectedIndex == this.index) {
                        myListLayout.items.get(this.position).requestFocus();
                    }
                }
            }
        }
    }
}
