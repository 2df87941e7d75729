/*
 * Handles picking an entry in the activity's current document tree. For a folder, it saves the
 * current folder id on pendingFolders, moves into args[0] and re-renders. For a file, it builds a
 * local MediaItem from the tree document URI of args[0], names it args[1], and opens it in the
 * player.
 */
package app.ui;

import android.provider.DocumentsContract;

import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.RecordingsActivity;

public final class RecordingOpener implements Runnable {
    public final RecordingsActivity activity;
    public final boolean enterFolder;
    public final String[] args;

    public RecordingOpener(RecordingsActivity activity, boolean enterFolder, String[] args) {
        this.activity = activity;
        this.enterFolder = enterFolder;
        this.args = args;
    }

    @Override
    public final void run() {
        if (enterFolder) {
            // The push comes before the overwrite, so the previous folder id is kept on the stack.
            activity.pendingFolders.push(activity.treeDocumentId);
            activity.treeDocumentId = args[0];
            activity.render();
            return;
        }
        MediaItem item = new MediaItem();
        item.type = "local";
        item.itemId = DocumentsContract.buildDocumentUriUsingTree(activity.treeUri, args[0]).toString();
        item.name = args[1];
        item.image = "";
        item.extension = "";
        PlayerActivity.openItem(activity, item, null);
    }
}
