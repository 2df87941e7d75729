/*
 * A single Runnable whose kind value picks one of thirteen actions, 0 through 12, to perform on
 * target. Target is cast to a different type in each case, so a kind paired with the wrong object
 * fails with ClassCastException, and a kind outside 0 to 12 does nothing. Most cases are small UI
 * steps: dismissing a dialog, refreshing a list, launching the folder picker, or building the
 * channel-folder popup. Kinds 4 and 1 read the disk caches for details and artwork first, and
 * queue a network task on an executor only when nothing usable or fresh is found.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

import tv.dorsavik.iptv.BrowseActivity;
import tv.dorsavik.iptv.ChannelPanel;
import tv.dorsavik.iptv.FolderVisibilityActivity;
import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.RecordingsActivity;
import tv.dorsavik.iptv.Translation;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the case in run; target must be the type that case casts to.
     */
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 12: {
                Activity activity = (RecordingsActivity) this.target;
                int requestCode = RecordingsActivity.REQUEST_CODE;
                // The result of the folder-tree picker is delivered back to the activity under
                // request code 44. If no app can handle the intent, a toast is shown instead.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE").addFlags(65);
                try {
                    activity.startActivityForResult(intent, 44);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    Toast.makeText(activity, "This TV has no system folder picker installed.", 1).show();
                }
                break;
            }
            case 11: {
                Bitmap sprite = (Bitmap) this.target;
                Set instances = SpriteCircleView.instances;
                // The sprite and its loading flag are set while holding the lock on the instance
                // set. Then every registered view is invalidated so it redraws with the new
                // bitmap.
                synchronized (instances) {
                    SpriteCircleView.sprite = sprite;
                    SpriteCircleView.spriteLoading = false;
                    for (SpriteCircleView view : (Set<SpriteCircleView>) instances) {
                        view.invalidate();
                    }
                }
                break;
            }
            case 10: {
                SeriesEpisodesView episodesView = (SeriesEpisodesView) this.target;
                // Each run raises the limit by 20 before re-rendering, so a limit of 40 becomes
                // 60.
                episodesView.episodeLimit += 20;
                episodesView.render();
                break;
            }
            case 9: {
                MobileActivity activity = ((SearchTextWatcher) this.target).activity;
                int requestCode = MobileActivity.INITIAL_STATE;
                activity.loadLibrary();
                break;
            }
            case 8: {
                ChannelDrawer drawer = (ChannelDrawer) this.target;
                PlayerActivity activity;
                // The new popup is also stored on the drawer as popupDialog.
                Dialog dialog = new Dialog(activity = drawer.host);
                drawer.popupDialog = dialog;
                LinearLayout layout = UiHelper.createColumn(activity);
                layout.setPadding(DisplayUtil.dpToPx(activity, 12.0F), DisplayUtil.dpToPx(activity, 12.0F),
                        DisplayUtil.dpToPx(activity, 12.0F), DisplayUtil.dpToPx(activity, 12.0F));
                RoundedBackground background = new RoundedBackground(layout, 18.0F, true);
                background.showBackdrop = false;
                layout.setBackground(background);
                layout.addView(UiHelper.createTextView(activity, "Channel folders", 15, -854277));
                UiHelper.addSpacer(layout, 9);
                ListView listView = new ListView(activity);
                listView.setDivider(null);
                listView.setSelector(UiHelper.createOutlineBackground(activity, 9));
                layout.addView(listView, new LinearLayout.LayoutParams(-1, 0, 1.0F));
                // The list holds two fixed rows and then one row per filter in filters order, so
                // filter i appears at row i + 2.
                ArrayList names = new ArrayList<>();
                names.add("All channels");
                names.add("Favorites");
                ArrayList folders = drawer.filters;
                int size = folders.size();
                for (int index = 0; index < size; index++) {
                    names.add(((LabelledValue) folders.get(index)).name);
                }
                listView.setAdapter(new ChannelAdapter(drawer, names, 5));
                listView.setOnItemClickListener(new ItemClickHandler(drawer, dialog, 5));
                LibraryUtils.showAnchoredPanel(drawer.host, dialog, drawer.anchorView, layout, 330, 310, 0.12F);
                ChannelPanel.bindCategory(drawer, listView);
                listView.requestFocus();
                // Rows 0 and 1 are "All channels" and "Favorites", folders start at row 2
                int selection = 0;
                if ("__live_favorites__".equals(drawer.selectedGroup)) {
                    selection = 1;
                }
                // The loop does not stop at the first match, so if several filters share an id the
                // last one wins, and any match overrides the Favorites row. For example, if the
                // selected group equals the id of filters[3], row 5 is selected; with no match,
                // row 0 is used.
                for (int i = 0; i < folders.size(); i++) {
                    if (((LabelledValue) folders.get(i)).id.equals(drawer.selectedGroup)) {
                        selection = i + 2;
                    }
                }
                listView.setSelection(selection);
                // The listener is set on the drawer's own dialog, not on the new popup, and is
                // given the popup.
                drawer.dialog.setOnCancelListener(new DismissOnCancelListener(dialog));
                break;
            }
            case 7: {
                ((LibraryProgressView) this.target).updateState();
                break;
            }
            case 6: {
                FolderPicker picker = (FolderPicker) this.target;
                AbstractCollection selected = picker.selectedFolders;
                // With nothing selected, a prompt is shown and the grid is focused. Otherwise the
                // chosen ids are collected in folders order rather than selection order, and only
                // ids present in folders are kept.
                if (!selected.isEmpty()) {
                    ArrayList chosen = new ArrayList<>();
                    ArrayList folders = picker.folders;
                    int size = folders.size();
                    for (int index = 0; index < size; index++) {
                        LabelledValue entry = (LabelledValue) folders.get(index);
                        if (selected.contains(entry.id)) {
                            chosen.add(entry.id);
                        }
                    }
                    // The done button is disabled before the task is queued, so it cannot be
                    // pressed again while the sources load.
                    picker.doneButton.setEnabled(false);
                    UiHelper.loaderPool.execute(new SourcesTask(picker, chosen, 0));
                    break;
                }
                Translation.setText(picker.countLabel, "Choose at least one folder");
                picker.folderGrid.requestFocus();
                break;
            }
            case 5: {
                FolderVisibilityActivity activity = (FolderVisibilityActivity) this.target;
                int requestCode = FolderVisibilityActivity.NONE;
                // This removes the media type's hidden-folder entry from the active profile's
                // preferences and clears the in-memory set. It then broadcasts the library-change
                // intent, limited to this package, and recreates the activity.
                PrefsHelper.getProfilePrefs(activity, "hidden_folders", PrefsHelper.getActiveId(activity)).edit()
                        .remove(activity.mediaType).apply();
                activity.hiddenCategories.clear();
                activity.sendBroadcast(new Intent("tv.nexa.offlinetest.LIBRARY_CHANGED").setPackage(activity.getPackageName())
                        .putExtra("visibility_changed", true));
                activity.recreate();
                break;
            }
            case 4: {
                StreamSession session = (StreamSession) this.target;
                // A session that is no longer current is dropped without reading the cache or
                // fetching.
                if (!ResponseCache.isCurrent(session)) break;
                try {
                    DiskCache cache = ResponseCache.getDiskCache(session.context);
                    // A new-format entry holds "data" and "savedAt". It is stored and waiters are
                    // notified even when it is stale, but the run ends only if it is fresh; a
                    // stale entry falls through to a fetch. An entry that fails to parse is
                    // deleted and also falls through.
                    byte[] bytes = cache.readEntry(4195328, ResponseCache.hashedFileName(session));
                    if (bytes != null) {
                        try {
                            JSONObject object = new JSONObject(new String(bytes, "UTF-8"));
                            CacheEntry details = new CacheEntry(object.getJSONObject("data"), object.getLong("savedAt"), true);
                            ResponseCache.storeResult(session, details);
                            ResponseCache.notifyWaiters(session, details, details.isFresh());
                            if (details.isFresh()) {
                                return;
                            }
                        } catch (Exception exception) {
                            cache.deleteEntry(ResponseCache.hashedFileName(session));
                        }
                    } else {
                        // Fall back to the older cache file name and move it over when found
                        String legacyName = Integer.toHexString(((String) session.source.server + (String) session.source.username).hashCode()) + "-"
                                + session.kind + "-" + session.itemId.replaceAll("[^a-zA-Z0-9_-]", "") + ".json";
                        // The legacy file's modification time stands in for the saved time. In the
                        // legacy name, the item id is stripped of characters outside letters,
                        // digits, underscore and hyphen, so "a/b:1" becomes "ab1".
                        long lastModified = new File(new File(session.context.getCacheDir(), "details"), legacyName)
                                .lastModified();
                        byte[] legacyBytes = cache.readEntry(4195328, legacyName);
                        if (legacyBytes != null) {
                            try {
                                JSONObject object = new JSONObject(new String(legacyBytes, "UTF-8"));
                                CacheEntry details = new CacheEntry(object, lastModified, true);
                                // A legacy object without "info" is neither stored nor deleted,
                                // and the run falls through to a fetch.
                                if (object.has("info")) {
                                    ResponseCache.storeResult(session, details);
                                    ResponseCache.notifyWaiters(session, details, details.isFresh());
                                    ResponseCache.migrateLegacy(session, details, legacyName);
                                    if (details.isFresh()) {
                                        return;
                                    }
                                }
                            } catch (Exception exception) {
                                cache.deleteEntry(legacyName);
                            }
                        }
                    }
                } catch (Exception exception) {}
                // Currency is checked again under the lock because it may have changed during the
                // disk read. Active sessions go to workerPool and others to deferredPool, and the
                // task is recorded on the session.
                synchronized (ResponseCache.lock) {
                    if (ResponseCache.isCurrent(session)) {
                        DetailsLoadTask fetchTask = session.task = new DetailsLoadTask(session);
                        (session.active ? ResponseCache.workerPool : ResponseCache.deferredPool).execute(fetchTask);
                    }
                }
                break;
            }
            case 3: {
                BrowseActivity activity = (BrowseActivity) ((TextWatcherAdapter) this.target).owner;
                // Skips the reload if the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    int requestCode = BrowseActivity.REQUEST_CODE;
                    activity.reload();
                }
                break;
            }
            case 2: {
                BrowseActivity activity = (BrowseActivity) this.target;
                int requestCode = BrowseActivity.REQUEST_CODE;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.adapter.notifyDataSetChanged();
                }
                break;
            }
            case 1: {
                PosterRequest request = (PosterRequest) this.target;
                ThreadPoolExecutor executor = ArtworkCache.priorityExecutor;
                boolean current = ArtworkCache.isCurrent(request);
                Context context = request.appContext;
                String imageUrl = request.imageUrl;
                boolean large = request.largeImage;
                // A stale request ends here without touching the disk or the network.
                if (!current) break;
                try {
                    // Demo URLs bypass the disk cache: the poster is loaded directly and scaled
                    // down.
                    if (imageUrl.startsWith("demo://")) {
                        ArtworkCache.complete(request, ArtworkCache.scaleDown(LibraryUtils.loadPoster(context, imageUrl, large), large));
                    } else {
                        DiskCache cache = ArtworkCache.getDiskCache(context);
                        String scaledKey = ArtworkCache.hashKey(request.cacheKey) + ".webp";
                        String originalKey = ArtworkCache.hashKey(imageUrl) + ".img";
                        // The lookup order is the scaled copy, then the large variant for small
                        // requests, then the original, and finally a network fetch. An entry whose
                        // bytes exist but fail to decode is deleted so it is not read again.
                        byte[] bytes = cache.readEntry(large ? 2097152 : 786432, scaledKey);
                        Bitmap bitmap;
                        if (bytes == null) {
                            bitmap = null;
                        } else {
                            bitmap = ArtworkCache.decodeScaled(bytes, large);
                        }
                        if (bytes != null && bitmap == null) {
                            cache.deleteEntry(scaledKey);
                        }
                        if (bitmap == null && !large) {
                            // A small request can reuse the large variant of the same URL by
                            // decoding it at the small size.
                            byte[] largeBytes = cache.readEntry(2097152, ArtworkCache.hashKey(imageUrl.concat(":large-v2")) + ".webp");
                            if (largeBytes != null) {
                                bitmap = ArtworkCache.decodeScaled(largeBytes, false);
                            }
                        }
                        if (bitmap != null) {
                            ArtworkCache.complete(request, bitmap);
                        } else {
                            byte[] originalBytes = cache.readEntry(6291456, originalKey);
                            Bitmap original;
                            if (originalBytes == null) {
                                original = null;
                            } else {
                                original = ArtworkCache.decodeScaled(originalBytes, large);
                            }
                            if (originalBytes != null && original == null) {
                                cache.deleteEntry(originalKey);
                            }
                            if (original != null) {
                                ArtworkCache.complete(request, original);
                                // An original decoded from disk completes the request and is then
                                // written back under both keys.
                                ArtworkCache.writeToDisk(request, original, scaledKey, originalKey);
                            } else if (ArtworkCache.isCurrent(request)) {
                                executor.execute(new ArtworkFetchTask(request));
                            }
                        }
                    }
                } catch (Exception exception) {
                    if (ArtworkCache.isCurrent(request)) {
                        executor.execute(new ArtworkFetchTask(request));
                    }
                } catch (OutOfMemoryError outOfMemoryError) {
                    // On out-of-memory, caches are trimmed and the request completes with a null
                    // bitmap.
                    ArtworkCache.trimMemory(true);
                    ArtworkCache.complete(request, null);
                }
                break;
            }
            case 0: {
                Dialog dialog = (Dialog) this.target;
                // Kind 0 only dismisses the dialog given as target.
                dialog.dismiss();
            }
        }
    }
}
