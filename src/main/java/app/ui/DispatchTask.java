/*
 * One Runnable serves ten unrelated jobs: kind picks the branch, and the three Object slots are
 * cast to whatever that branch expects. A kind paired with the wrong arguments fails with
 * ClassCastException when it runs. Kinds 2 and 4 do their loading where they run and then post UI
 * work with runOnUiThread. Kinds 7 and 9 change views directly, which Android allows only on the
 * UI thread. Kind 5 is the whole library-rebuild pass and keeps LibrarySync's running state and
 * the sync preferences up to date.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

import tv.dorsavik.iptv.CategoryVisibility;
import tv.dorsavik.iptv.FolderVisibilityActivity;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.RecordingsActivity;

public final class DispatchTask implements Runnable {
    public final int kind;

    public final Object first;

    public final Object second;

    public final Object third;

    public DispatchTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
                case 0: {
                    // Kind 0 forwards the candidate list only if the supplier returns true at run
                    // time; otherwise the list is dropped.
                    InverseFlagSupplier flag = (InverseFlagSupplier) first;ArtworkCandidateListener listener = (ArtworkCandidateListener) second;ArrayList<String> candidates = (ArrayList<String>) third;
                    if (flag.getAsBoolean()) listener.accept(candidates);
                    break;
                }
                case 1: {
                    ActivityGuard guard = (ActivityGuard) first;Account account = (Account) second;CacheEntry entry = (CacheEntry) third;
                    // Kind 1 delivers only while the guard is active and the entry's account still
                    // matches the current one. Results that arrive after an account switch are
                    // discarded.
                    if (guard.isActive() && account.isSame(Account.current(guard.appContext))) {
                        // A lastShown of Long.MIN_VALUE means nothing has been delivered yet, so
                        // the first entry is accepted even without "info". After that, only
                        // entries that carry "info" pass.
                        boolean has_info = entry.json.has("info") || guard.lastShown == Long.MIN_VALUE;
                        // A new timestamp is always delivered. With the same timestamp, a network
                        // entry is delivered only if the last delivery was not from the network.
                        // For example, a cached entry at t=5 sets pending false; a network entry
                        // at t=5 is then delivered and sets pending true; a second network entry
                        // at t=5 is skipped.
                        if (has_info && (guard.lastShown != entry.timestamp || (!guard.pending && entry.fromNetwork))) {
                            guard.lastShown = entry.timestamp;
                            guard.pending = entry.fromNetwork;
                            guard.callback.onJsonLoaded(entry.json);
                        }
                    }
                    break;
                }
                case 2: {
                    FolderVisibilityActivity activity = (FolderVisibilityActivity) first;MultiListAdapter adapter = (MultiListAdapter) second;ListView listView = (ListView) third;
                // Kind 2 builds the category names on the current thread, then posts DeferredTask
                // kind 1 to fill the list on the UI thread.
                ArrayList<LabelledValue> visible = CategoryVisibility.categoryNames(activity, activity.mediaType, LibraryUtils.getFolders(activity, activity.mediaType, true));
                activity.runOnUiThread(new app.ui.DeferredTask(activity, visible, adapter, listView, 1));
                    break;
                }
                case 3: {
                    HomeActivity home = (HomeActivity) first;String itemId = (String) second;MediaItem item = (MediaItem) third;
                    Handler handler = home.handler;
                // Kind 3 acts only if this item is still the hero item, is not live, and the
                // activity is still alive. A stale callback does nothing.
                if (itemId.equals(home.heroKey) && !item.type.equals("live") && UiHelper.isActivityAlive(home)) {
                    home.previewPending = true;
                    home.updatePreviewState();
                    // The previous navigation task is cancelled first, so only the latest hero's
                    // task fires, 650 ms after posting. The cache load below starts right away
                    // rather than waiting for that delay.
                    if (home.navigationTask != null) handler.removeCallbacks(home.navigationTask);
                    handler.postDelayed(home.navigationTask = new app.ui.HomeNavigationTask(home, itemId, 0), 650);
                    ResponseCache.load(home, item, false, new app.ui.PlayerCallback(home, itemId, item));
                }
                    break;
                }
                case 4: {
                    FolderPicker picker = (FolderPicker) first;HomeActivity home = (HomeActivity) second;String type = (String) third;
                // Kind 4 loads the folder list with false as the last argument (kind 2 passes
                // true) and shows it through SourcesTask kind 1 on the UI thread.
                ArrayList folders = LibraryUtils.getFolders(home, type, false);
                home.runOnUiThread(new app.ui.SourcesTask(picker, folders, 1));
                    break;
                }
                case 5: {
                    ScopedContext context = (ScopedContext) first;SharedPreferences prefs = (SharedPreferences) second;BooleanCallback callback = (BooleanCallback) third;
                    // The rebuilding thread is published in LibrarySync.syncThread only for the
                    // length of this pass; the finally block always clears it.
                    LibrarySync.syncThread = Thread.currentThread();
                final int lowBackgroundPriority = 10;
                android.os.Process.setThreadPriority(lowBackgroundPriority);
                boolean success = false;
                try {
                    int[] counts = LibraryUtils.rebuildLibrary(context, Account.current(context), new app.ui.ImportProgress(prefs, callback, context));
                    // The counts are stored in rebuildLibrary's index order: movies, channels,
                    // series. The next automatic run is due in 24 hours when no warning is stored,
                    // or in 15 minutes when one is. Any pending retry is removed.
                    prefs.edit().putInt("movies", counts[0]).putInt("channels", counts[1]).putInt("series", counts[2])
                            .putString("phase", "Library is up to date").putLong("finished_at", System.currentTimeMillis())
                            .putLong("next_auto", System.currentTimeMillis() + (prefs.getString("warning", "").isEmpty()
                                    ? 24L * 60L * 60L * 1000L : 15L * 60L * 1000L))
                            .remove("next_retry").apply();
                    success = true;
                    Log.i("OrchardSync", "Update complete: movies=" + counts[0] + " channels=" + counts[1]
                            + " series=" + counts[2]);
                } catch (Exception error) {
                    // On failure the counts already stored stay as they were. A retry is due in 60
                    // s and the next automatic run in 5 minutes.
                    prefs.edit().putString("phase", "Update could not complete")
                            .putString("error", LibrarySync.describeSyncError(error))
                            .putLong("next_retry", System.currentTimeMillis() + 60_000L)
                            .putLong("next_auto", System.currentTimeMillis() + 5L * 60L * 1000L).apply();
                    Log.w("OrchardSync", "Update failed; last-good library retained");
                } finally {
                    // This cleanup runs on both success and failure. The callback is called last,
                    // after the preferences are written and the running flag is cleared.
                    LibrarySync.syncThread = null;
                    Thread.interrupted(); // Clears the interrupt flag left by a cancellation.
                    LibrarySync.running.set(false);
                    LibrarySync.scheduleNextSync(context);
                    LibrarySync.notifyLibraryChanged(context);
                    callback.onChanged(success);
                }
                    break;
                }
                case 6: {
                    LivePreview panel = (LivePreview) first;String channelId = (String) second;JSONArray guide = (JSONArray) third;
                    // Kind 6 caches the guide and then removes the first key in iteration order
                    // until at most 12 channels remain.
                    panel.guideLoading = false;
                panel.guideCache.put(channelId, new TimestampedArray(guide));
                while (panel.guideCache.size() > 12)
                    panel.guideCache.remove(panel.guideCache.keySet().iterator().next());
                if (panel.active && panel.channel != null && panel.isAttachedToWindow()) {
                    // The selection may have changed while the guide was loading.
                    if (panel.channel.itemId.equals(channelId))
                        panel.bindGuide(guide);
                    else if (panel.previewTask == null)
                        panel.loadGuide();
                }
                    break;
                }
                case 7: {
                    MobileActivity activity = (MobileActivity) first;MediaItem item = (MediaItem) second;FrameLayout button = (FrameLayout) third;
                    // Kind 7 rebuilds the save button from the current favorite state each time it
                    // runs, removing the old icon before adding the new one.
                    final boolean saved = LibraryUtils.isFavorite(activity, item);
                button.setContentDescription(saved ? "Saved to your list" : "Save to your list");
                button.setSelected(saved);
                button.removeAllViews();
                IconView icon = new IconView(activity, saved ? "check" : "plus");
                icon.setColor(0xfff4f5f7);
                button.setBackground(LibraryUtils.createRoundedBackground(activity, 24, saved, true));
                // The icon is hidden from accessibility because the button's content description
                // already states the saved state.
                icon.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                button.addView(icon,
                        new FrameLayout.LayoutParams(DisplayUtil.dpToPx(activity, 20), DisplayUtil.dpToPx(activity, 20), Gravity.CENTER));
                    break;
                }
                case 8: {
                    PlayerActivity player = (PlayerActivity) first;String itemId = (String) second;MediaItem item = (MediaItem) third;
                    // Kind 8 ignores the result if the player has moved to another item since the
                    // lookup started. Otherwise hdItem is stored even when it is null.
                    if (player.currentItem.itemId.equals(itemId)) {
                    player.hdItem = item;
                    // Switch to HD when the current item is still the one playing.
                    if (item != null && player.getQualityMode().equals("hd")
                            && player.sourceItem == player.currentItem)
                        player.switchToHd(false);
                }
                    break;
                }
                case 9: {
                    RecordingsActivity activity = (RecordingsActivity) first;String folderId = (String) second;ArrayList<String[]> documents = (ArrayList<String[]>) third;
                    // Kind 9 drops the listing if another folder was opened while it loaded. Each
                    // document array holds the display name at index 1 and the MIME type at index
                    // 2.
                    if (folderId.equals(activity.treeDocumentId)) {
                    if (documents.isEmpty())
                        activity.box.addView(UiHelper.createTextView(activity,
                                "No supported media in this folder.", 16, 0xffc0d3e2));
                    for (final String[] document : documents) {
                        // Folder rows get a "Folder ·" prefix and open through RecordingOpener as
                        // folders; every other row gets a play-arrow prefix.
                        final boolean folder = DocumentsContract.Document.MIME_TYPE_DIR.equals(document[2]);
                        TextView button = UiHelper.createButton(activity, (folder ? "Folder \u00b7 " : "\u25b6  ") + document[1],
                                new RecordingOpener(activity, folder, document));
                        // Rows are 43 dp high with a 9 dp gap.
                        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                DisplayUtil.dpToPx(activity, 43));
                        row.bottomMargin = DisplayUtil.dpToPx(activity, 9);
                        activity.box.addView(button, row);
                    }
                }
                    break;
                }
        }
    }
}
