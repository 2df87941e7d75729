package app.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.AbstractCollection;
import java.util.ArrayList;

import tv.dorsavik.iptv.BrowseActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.ToolsActivity;

// Kinds: 0 = BrowseActivity result items (live items go straight to the
// player), 1 = season list of the episode dialog, 2 = folder picker list
// (toggles the folder's selection and repaints the clicked row),
// 3 = ToolsActivity result list.
public final class ListItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * The target must match kind's type, or the cast below throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public ListItemClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                BrowseActivity activity = (BrowseActivity) target;
                ArrayList<MediaItem> items = activity.items;
                if (items.get(position).type.equals("live")) {
                    // A null folder is passed on as an empty key.
                    String folderKey = activity.folder == null ? "" : activity.folder;
                    PlayerActivity.openItemInFolder(activity, items.get(position), null, folderKey);
                } else {
                    activity.openItem(items.get(position));
                }
                break;
            }

            case 1: {
                SeasonEpisodeDialog dialog = (SeasonEpisodeDialog) target;
                // The position indexes seasonKeys, so that list must line up with the adapter
                // rows.
                dialog.selectSeason(((ArrayList<String>) dialog.seasonKeys).get(position), "", true);
                break;
            }

            case 2: {
                FolderPicker picker = (FolderPicker) target;
                LabelledValue option = (LabelledValue) picker.pendingFolders.get(position);
                AbstractCollection selectedFolders = picker.selectedFolders;
                // remove returns false when the id was absent, so each click toggles it:
                // selected labels are removed, others added.
                if (!selectedFolders.remove(option.id)) {
                    selectedFolders.add(option.id);
                }
                // The row is rebound before it is highlighted, so its icon and description show
                // the new selection.
                if (view instanceof SelectableRow) {
                    ((SelectableRow) view).bind(option);
                    ((SelectableRow) view).applyHighlight(true);
                }
                // The count label is refreshed after every toggle.
                picker.updateCountLabel();
                break;
            }

            // This branch takes kind 3 and every other unlisted value.
            default:
                ToolsActivity tools = (ToolsActivity) target;
                PlayerActivity.openItem(tools, (MediaItem) tools.pendingItems.get(position), null);
                break;
        }
    }
}
