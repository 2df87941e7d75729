/*
 * Runs one of two jobs for a FolderPicker, chosen by mode. Mode 0 writes the items as a JSON array
 * under the picker's category in the tv_home_sources preferences with a blocking commit, then
 * posts the result to the UI thread. Other modes add loaded folders to the picker only while its
 * dialog is showing. They also drop selected ids that are not among the new items, refresh the
 * list and count, and focus the first entry.
 */
package app.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;

import app.details.DeferredTask;

public final class SourcesTask implements Runnable {
  public final ArrayList items;
  public final FolderPicker owner;
  public final int mode;
  public SourcesTask(FolderPicker owner, ArrayList items, int mode) { this.mode = mode; this.owner = owner; this.items = items; }
  @Override
  public final void run() { 
    switch (mode) {
      case 0: {
        Activity a = owner.activity;
        String k = owner.category;
        final boolean success = LibraryUtils.getProviderPrefs(a, "tv_home_sources").edit().putString(k, new JSONArray(items).toString()).commit();
        a.runOnUiThread(new DeferredTask(owner, success, 2)); 
        break; 
      }
      
      default: {
        FocusListView l = owner.folderGrid;
        // A dismissed dialog gets no update, so results that arrive late are dropped.
        if (owner.dialog.isShowing()) {
          owner.folders.addAll(items);
          owner.pendingFolders.addAll(items);
          HashSet<String> names = new HashSet<>();
          // Every item must be a LabelledValue, or this cast throws.
          for (Object i : items) { names.add(((LabelledValue) i).id); }
          owner.selectedFolders.retainAll(names);
          owner.adapter.notifyDataSetChanged();
          owner.updateCountLabel();
          l.requestFocus();
          if (!items.isEmpty()) { l.setSelection(0); }
        }
        break; 
      }
    }
  }
}
