package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Locale;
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

/**
 * One runnable for many actions. The kind picks the action and decides what type target is cast
 * to, so a target that does not match its kind throws ClassCastException.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The count drops by one under the task's lock and does nothing once the task is cancelled.
     * Only the step that reaches exactly zero calls complete. A further step records an
     * IllegalStateException instead, so complete runs at most once per count.
     */
    private void countDown() {
        tasks.CountdownTask task = (tasks.CountdownTask) this.target;
        synchronized (task.lock) {
            if (task.cancelled) {
                return;
            }
            long remaining = task.pendingCount -= 1L;
            if (remaining > 0L) {
                return;
            }
            if (remaining < 0L) {
                IllegalStateException failure = new IllegalStateException();
                synchronized (task.lock) {
                    task.failure = failure;
                }
                return;
            }
            task.complete();
            return;
        }
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 26: {
                this.countDown();
                break;
            }
            // Any kind not listed here treats target as a selection helper. On API 32 and up, with
            // audio constrained and the spatializer enabled, it sends message 10 to the internal
            // player.
            default: {
                tracks.SelectionHelper helper = (tracks.SelectionHelper) this.target;
                if (helper.parameters.constrainAudio && Build.VERSION.SDK_INT >= 32) {
                    spatial.SpatializerState spatializer = helper.spatializer;
                    if (spatializer != null && spatializer.enabled) {
                        player.InternalPlayer internalPlayer = helper.player;
                        if (internalPlayer != null) {
                            internalPlayer.handler.obtainMessage(10, null).sendToTarget();
                        }
                    }
                }
                break;
            }
            case 25: {
                ((control.OverlayController) this.target).refresh();
                break;
            }
            case 24: {
                playback.PlaybackWatchdog watchdog = (playback.PlaybackWatchdog) this.target;
                // 300000 ms is five minutes. Once that much has elapsed, the controller is flagged
                // for reset and the counter starts again from zero.
                if (watchdog.elapsedMs >= 300000L) {
                    ((playback.PlaybackController) watchdog.state.controller).needsReset = true;
                    watchdog.elapsedMs = 0L;
                }
                break;
            }
            case 23: {
                common.ListenerGroup listeners = (common.ListenerGroup) this.target;
                // Called from any other thread, the dispatch is skipped rather than run off its
                // owning thread.
                if (Thread.currentThread() == listeners.thread) {
                    listeners.dispatch(-1, new analytics.ListenerCall(6));
                }
                break;
            }
            case 22: {
                SideMenuController controller = (SideMenuController) this.target;
                controller.registerHdmiListener();
                break;
            }
            case 21: {
                analytics.EventCollector collector = (analytics.EventCollector) this.target;
                // Event 1028 is sent before the listeners are released, so they still receive it.
                collector.sendEvent(collector.currentEventTime(), 1028, new analytics.EventCall(6));
                collector.listeners.release();
                break;
            }
            case 20: {
                player.PendingMessage message = (player.PendingMessage) this.target;
                try {
                    if (false) {
                        throw (player.PlaybackFailure) null;
                    }
                    synchronized (message) {}
                    try {
                        message.target.handleMessage(message.type, message.payload);
                    } finally {
                        // Marked processed in the finally block, so the message is flagged even
                        // when its handler throws.
                        message.markProcessed(true);
                    }
                    return;
                } catch (player.PlaybackFailure failure) {
                    common.Logger.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", failure);
                    throw new RuntimeException(failure);
                }
            }
            case 19: {
                analytics.EventCollector collector = ((player.InternalPlayer) this.target).analyticsCollector;
                collector.sendEvent(collector.currentEventTime(), 1034, new PlayerEventCall(28));
                break;
            }
            case 18: {
                player.PlayerCore core = (player.PlayerCore) this.target;
                common.SyncedValue sessionId = core.audioSessionId;
                Context context = core.context;
                String deviceInfo = common.DeviceInfo.DESCRIPTION;
                int generateAudioSessionId = media.PlatformUtils.getAudioManager(context).generateAudioSessionId();
                // A result of -1 is stored as 0.
                if (generateAudioSessionId == -1) {
                    generateAudioSessionId = 0;
                }
                Looper looper = Looper.myLooper();
                Object current;
                // Reads the copy that belongs to the current thread. Off the playback looper, the
                // check requires the application looper.
                if (looper == ((common.MessageHandler) sessionId.playbackHandler).handler.getLooper()) {
                    current = sessionId.playbackValue;
                } else {
                    media.PlatformUtils.checkState(looper == ((common.MessageHandler) sessionId.applicationHandler).handler.getLooper());
                    current = sessionId.applicationValue;
                }
                // Only a changed id is propagated. The application copy is set here and the
                // playback copy is updated by a post, skipped if that thread has died.
                if (((Integer) current).intValue() != generateAudioSessionId) {
                    Integer integer = (Integer) (sessionId.applicationValue = generateAudioSessionId);
                    common.ValueUpdateTask updateTask = new common.ValueUpdateTask(sessionId, integer, 0);
                    common.MessageHandler playbackHandler = (common.MessageHandler) sessionId.playbackHandler;
                    if (playbackHandler.handler.getLooper().getThread().isAlive()) {
                        playbackHandler.post(updateTask);
                    }
                    common.MessageHandler internalHandler = core.internalPlayer.handler;
                    Handler handler = internalHandler.handler;
                    common.MessageHolder holder = common.MessageHandler.newHolder();
                    Message message = handler.obtainMessage(40, generateAudioSessionId, 0);
                    holder.message = message;
                    // Put at the front of the queue, so the internal player sees the new session
                    // id before any work already queued.
                    handler.sendMessageAtFrontOfQueue(message);
                    holder.recycle();
                }
                break;
            }
            case 17: {
                common.NetworkChangeTask task = (common.NetworkChangeTask) this.target;
                bandwidth.MeterListener listener = (bandwidth.MeterListener) task.listenerRef.get();
                if (listener == null) break;
                int networkType = task.monitor.getNetworkType();
                bandwidth.BandwidthEstimator estimator = listener.estimator;
                synchronized (estimator) {
                    int previousType = estimator.networkType;
                    // Acts only when no type was known yet or resets are enabled, and only when
                    // the type changed or the country is still unknown.
                    if ((previousType == 0 || estimator.resetOnNetworkChange) && (previousType != networkType || estimator.countryCode == null)) {
                        estimator.networkType = networkType;
                        if (networkType != 1 && networkType != 0 && networkType != 8) {
                            if (estimator.countryCode == null) {
                                Context context = estimator.context;
                                String deviceInfo = common.DeviceInfo.DESCRIPTION;
                                String countryCode;
                                TelephonyManager systemService;
                                String networkCountryIso;
                                // Uses the network's country when the telephony service reports
                                // one, and otherwise the default locale's country. Either way it
                                // is upper-cased.
                                if (context != null
                                        && (systemService = (TelephonyManager) context.getSystemService("phone")) != null
                                        && !TextUtils.isEmpty(networkCountryIso = systemService.getNetworkCountryIso())) {
                                    countryCode = media.PlatformUtils.toUpperInvariant(networkCountryIso);
                                } else {
                                    countryCode = media.PlatformUtils.toUpperInvariant(Locale.getDefault().getCountry());
                                }
                                estimator.countryCode = countryCode;
                            }
                            estimator.bitrateEstimate = estimator.getInitialBitrate(networkType);
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            // The current sample is reported as elapsed time since the sample
                            // started. With no active streams, the elapsed time is reported as 0.
                            estimator.notifyBandwidthSample(estimator.streamCount > 0 ? (int) (elapsedRealtime - estimator.sampleStartTimeMs) : 0,
                                    estimator.sampleBytesTransferred, estimator.bitrateEstimate);
                            // All running totals and the percentile window are cleared, so the
                            // initial bitrate for the new network type is the only estimate left.
                            estimator.sampleStartTimeMs = elapsedRealtime;
                            estimator.sampleBytesTransferred = 0L;
                            estimator.totalBytesTransferred = 0L;
                            estimator.totalElapsedTimeMs = 0L;
                            bandwidth.SampleWindow sampleWindow = estimator.percentile;
                            sampleWindow.samples.clear();
                            sampleWindow.sortOrder = -1;
                            sampleWindow.nextIndex = 0;
                            sampleWindow.totalWeight = 0;
                        }
                    }
                }
                break;
            }
            case 16: {
                media.StateCheckTask task = (media.StateCheckTask) this.target;
                if (task.session.active) {
                    // The state is updated only while the session is still active.
                    task.owner.player.updateState(3, false);
                }
                break;
            }
            case 15: {
                render.VsyncCallbackTask task = (render.VsyncCallbackTask) this.target;
                // The task posts itself again, so each vsync callback schedules the next one.
                task.choreographer.postVsyncCallback(task);
                break;
            }
            case 14: {
                ((render.FrameCounter) this.target).pendingFrames--;
                break;
            }
            case 13: {
                ((render.RenderDispatcher) this.target).listener.onUpdate();
                break;
            }
            case 12: {
                Activity activity = (RecordingsActivity) this.target;
                int requestCode = RecordingsActivity.REQUEST_CODE;
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE").addFlags(65);
                try {
                    activity.startActivityForResult(intent, 44);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    // Devices without a folder picker get a toast instead of an exception.
                    Toast.makeText(activity, "This TV has no system folder picker installed.", 1).show();
                }
                break;
            }
            case 11: {
                Bitmap sprite = (Bitmap) this.target;
                Set instances = AvatarView.instances;
                // The sprite and loading flag change under the instances lock, so views that
                // register at the same time either see the new sprite or are invalidated here.
                synchronized (instances) {
                    AvatarView.sprite = sprite;
                    AvatarView.spriteLoading = false;
                    for (AvatarView view : (Set<AvatarView>) instances) {
                        view.invalidate();
                    }
                }
                break;
            }
            case 10: {
                SeriesEpisodesView episodesView = (SeriesEpisodesView) this.target;
                // Shows 20 more episodes on each call, for example from 20 to 40, and then
                // re-renders.
                episodesView.episodeLimit += 20;
                episodesView.render();
                break;
            }
            case 9: {
                MobileActivity activity = ((MobileLoadCallback) this.target).activity;
                int requestCode = MobileActivity.REQUEST_CODE;
                activity.loadLibrary();
                break;
            }
            case 8: {
                ChannelDrawer drawer = (ChannelDrawer) this.target;
                PlayerActivity activity;
                Dialog dialog = new Dialog(activity = drawer.activity);
                drawer.dialog = dialog;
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
                // Names line up with list rows: two fixed rows first, then one row per folder in
                // folder order.
                ArrayList names = new ArrayList<>();
                names.add("All channels");
                names.add("Favorites");
                ArrayList folders = drawer.folders;
                int size = folders.size();
                for (int index = 0; index < size; index++) {
                    names.add(((FolderEntry) folders.get(index)).title);
                }
                listView.setAdapter(new ContentListAdapter(drawer, names, 5));
                listView.setOnItemClickListener(new ItemClickHandler(drawer, dialog, 5));
                LibraryUtils.showAnchoredPanel(drawer.activity, dialog, drawer.anchorView, layout, 330, 310, 0.12F);
                ChannelPanel.bindCategory(drawer, listView);
                listView.requestFocus();
                // Rows 0 and 1 are "All channels" and "Favorites", folders start at row 2
                int selection = 0;
                // Defaults to row 0. If several entries match the selected id, the last folder row
                // wins, even over the favorites row.
                if ("__live_favorites__".equals(drawer.selectedFolderId)) {
                    selection = 1;
                }
                for (int i = 0; i < folders.size(); i++) {
                    if (((FolderEntry) folders.get(i)).id.equals(drawer.selectedFolderId)) {
                        selection = i + 2;
                    }
                }
                listView.setSelection(selection);
                // Cancelling the parent dialog also dismisses this folder dialog.
                drawer.parentDialog.setOnCancelListener(new DismissOnCancel(dialog));
                break;
            }
            case 7: {
                ((LibraryProgressView) this.target).complete();
                break;
            }
            case 6: {
                FolderPicker picker = (FolderPicker) this.target;
                AbstractCollection selected = picker.selectedFolders;
                if (!selected.isEmpty()) {
                    // The chosen ids follow folder order, not the order in which they were picked.
                    ArrayList chosen = new ArrayList<>();
                    ArrayList folders = picker.folders;
                    int size = folders.size();
                    for (int index = 0; index < size; index++) {
                        FolderEntry entry = (FolderEntry) folders.get(index);
                        if (selected.contains(entry.id)) {
                            chosen.add(entry.id);
                        }
                    }
                    // The button is disabled before the task is queued, so further presses cannot
                    // queue another task.
                    picker.doneButton.setEnabled(false);
                    UiHelper.loaderPool.execute(new SourcesTask(picker, chosen, 0));
                    break;
                }
                // With nothing selected, the user is prompted and focus returns to the grid. No
                // task starts.
                Translation.setText(picker.countLabel, "Choose at least one folder");
                picker.folderGrid.requestFocus();
                break;
            }
            case 5: {
                FolderVisibilityActivity activity = (FolderVisibilityActivity) this.target;
                int requestCode = FolderVisibilityActivity.REQUEST_CODE;
                // The preference is removed before the broadcast, so receivers that read it
                // already see the folders unhidden. The broadcast is limited to this package.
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
                // A session that is no longer current is dropped before any disk read.
                if (!ResponseCache.isCurrent(session)) break;
                try {
                    DiskCache cache = ResponseCache.getDiskCache(session.context);
                    byte[] bytes = cache.readEntry(4195328, ResponseCache.hashedFileName(session));
                    if (bytes != null) {
                        try {
                            JSONObject object = new JSONObject(new String(bytes, "UTF-8"));
                            // An entry holds the payload under "data" and its save time under
                            // "savedAt". A fresh entry ends the work here. A stale entry is still
                            // delivered and then refetched.
                            CachedDetails details = new CachedDetails(object.getJSONObject("data"), object.getLong("savedAt"), true);
                            ResponseCache.storeResult(session, details);
                            ResponseCache.notifyWaiters(session, details, details.isFresh());
                            if (details.isFresh()) {
                                return;
                            }
                        } catch (Exception exception) {
                            // An entry that cannot be parsed is deleted so it is not read again.
                            cache.deleteEntry(ResponseCache.hashedFileName(session));
                        }
                    } else {
                        // Fall back to the older cache file name and move it over when found
                        String legacyName = Integer.toHexString(((String) session.provider.server + (String) session.provider.account).hashCode()) + "-"
                                + session.section + "-" + session.itemId.replaceAll("[^a-zA-Z0-9_-]", "") + ".json";
                        long lastModified = new File(new File(session.context.getCacheDir(), "details"), legacyName)
                                .lastModified();
                        byte[] legacyBytes = cache.readEntry(4195328, legacyName);
                        if (legacyBytes != null) {
                            try {
                                JSONObject object = new JSONObject(new String(legacyBytes, "UTF-8"));
                                CachedDetails details = new CachedDetails(object, lastModified, true);
                                // A legacy file counts only when it has "info". Its modification
                                // time stands in for the save time.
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
                // The fetch is created under the cache lock after a fresh current check, so a
                // session replaced during the disk read starts no fetch. Any disk or parse failure
                // above also ends up here.
                synchronized (ResponseCache.lock) {
                    if (ResponseCache.isCurrent(session)) {
                        DetailsFetchTask fetchTask = session.fetchTask = new DetailsFetchTask(session);
                        (session.priority ? ResponseCache.priorityExecutor : ResponseCache.backgroundExecutor).execute(fetchTask);
                    }
                }
                break;
            }
            case 3: {
                BrowseActivity activity = (BrowseActivity) ((SearchTextWatcher2) this.target).host;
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
                // A request that is no longer current does nothing.
                if (!current) break;
                try {
                    // Demo URLs are loaded locally and never touch the disk cache or the network.
                    if (imageUrl.startsWith("demo://")) {
                        ArtworkCache.complete(request, ArtworkCache.scaleDown(LibraryUtils.loadPoster(context, imageUrl, large), large));
                    } else {
                        DiskCache cache = ArtworkCache.getDiskCache(context);
                        // The scaled copy is keyed by the request's cache key, while the original
                        // is keyed by the URL, so several sizes can share one original.
                        String scaledKey = ArtworkCache.hashKey(request.cacheKey) + ".webp";
                        String originalKey = ArtworkCache.hashKey(imageUrl) + ".img";
                        byte[] bytes = cache.readEntry(large ? 2097152 : 786432, scaledKey);
                        Bitmap bitmap;
                        if (bytes == null) {
                            bitmap = null;
                        } else {
                            bitmap = ArtworkCache.decodeScaled(bytes, large);
                        }
                        // Bytes that fail to decode are deleted so the next request does not retry
                        // them.
                        if (bytes != null && bitmap == null) {
                            cache.deleteEntry(scaledKey);
                        }
                        // A small request that misses can reuse the large variant, scaled down.
                        if (bitmap == null && !large) {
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
                                // An image decoded from the original is delivered first and
                                // written back to the disk cache afterwards.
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
                    // When memory runs out, the cache is trimmed and the request completes with no
                    // bitmap instead of retrying.
                    ArtworkCache.trimMemory(true);
                    ArtworkCache.complete(request, null);
                }
                break;
            }
            case 0: {
                Dialog dialog = (Dialog) this.target;
                dialog.dismiss();
            }
        }
    }

    /**
     * Fixes kind 19. The int argument only tells this constructor apart.
     */
    public DispatchRunnable(player.InternalPlayer internalPlayer, int unused) {
        this.kind = 19;
        this.target = internalPlayer;
    }

    /**
     * Fixes kind 20. The message, not the player, becomes the target.
     */
    public DispatchRunnable(player.InternalPlayer internalPlayer, player.PendingMessage message) {
        this.kind = 20;
        this.target = message;
    }
}
