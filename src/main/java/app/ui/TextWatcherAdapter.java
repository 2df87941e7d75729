/*
 * TextWatcher whose mode picks what a text change does; only onTextChanged acts, and the before
 * and after callbacks return at once in every mode. Mode 0 stores a BrowseActivity's search query
 * and schedules a DispatchRunnable 300 ms later, cancelling any earlier one. Mode 1 rebuilds a
 * FolderPicker's visible list from the folders whose names contain the text, ignoring case. Any
 * other mode passes the text to an ItemFilter.
 */
package app.ui;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.Locale;

import tv.dorsavik.iptv.BrowseActivity;

public final class TextWatcherAdapter implements TextWatcher {
    public final Object owner;
    public final int mode;

    public TextWatcherAdapter(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void afterTextChanged(Editable arg2) {
        switch (this.mode) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence arg1, int arg2, int arg3, int arg4) {
        switch (this.mode) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence text, int i, int i1, int i2) {
        switch (this.mode) {
            case 0: {
                BrowseActivity browseActivity = (BrowseActivity) this.owner;
                Handler handler = browseActivity.handler;
                browseActivity.query = text.toString();

                // Removing the pending runnable before posting a new one means only the last
                // change in a burst runs: typing "abc" quickly posts three times, but only the
                // runnable from "c" fires, 300 ms after it.
                if (browseActivity.itemBuilder != null)
                    handler.removeCallbacks(browseActivity.itemBuilder);

                // The new DispatchRunnable gets this watcher as its target, and the field keeps it
                // so the next change can cancel it.
                browseActivity.itemBuilder = new DispatchRunnable(3, this);
                handler.postDelayed(
                        browseActivity.itemBuilder,
                        300
                );
                return;
            }
            case 1: {
                FolderPicker folderPickerActivity = (FolderPicker) this.owner;
                ArrayList pendingFolders = folderPickerActivity.pendingFolders;
                // The visible list is cleared and rebuilt on each change, in the order of the full
                // folder list.
                pendingFolders.clear();

                // Lowercasing both sides with Locale.ROOT keeps matching independent of the device
                // language; an empty query matches every folder.
                String query = text.toString().toLowerCase(Locale.ROOT);

                for (Object entry : folderPickerActivity.folders) {
                    LabelledValue folder = (LabelledValue) entry;
                    // Matching uses the folder's name.
                    if (folder.name.toLowerCase(Locale.ROOT).contains(query))
                        pendingFolders.add(folder);
                }

                // The adapter is told only after the whole list is rebuilt.
                folderPickerActivity.adapter.notifyDataSetChanged();
                return;
            }
            // Any other mode forwards the full text to an ItemFilter on each change.
            default: {
                ((ItemFilter) this.owner).accept(text.toString());
            }
        }
    }

    private void handleBeforeText(CharSequence s, int start, int count, int after) {
    }

    private void handleAfterText(Editable s) {
    }

    private void handleBeforeTextSecondary(CharSequence s, int start, int count, int after) {
    }

    private void handleAfterTextSecondary(Editable s) {
    }

    private void handleBeforeTextTertiary(CharSequence s, int start, int count, int after) {
    }

    private void handleAfterTextTertiary(Editable s) {
    }
}
