/*
 * Runs one small job, chosen by taskId, against the target and argument given at construction, and
 * casts both to the types that job expects. Several jobs gather data first: folders, programme
 * listings, a matching title, a saved queue or a document listing. They then hand the result to
 * the UI thread through a handler post or runOnUiThread, either as another DispatchTask (7 then 8,
 * 17 then 18) or as an app.ui.DispatchTask. The other jobs act on the target straight away. All
 * state lives in the target objects, such as activity fields, drawers, panels and pairing clients,
 * which these jobs read and change.
 */
package app.details;

import app.ui.Account;
import app.ui.ArtworkCache;
import app.ui.ArtworkFetchTask;
import app.ui.BaseActivity2;
import app.ui.CacheEntry;
import app.ui.ChannelDrawer;
import app.ui.DetailsLoadTask;
import app.ui.FavoriteCallback;
import app.ui.FeaturedView;
import app.ui.ImageRequest;
import app.ui.KeyedEntry;
import app.ui.LibraryUtils;
import app.ui.LivePreview;
import app.ui.MediaItem;
import app.ui.PairingClient;
import app.ui.PlaybackController;
import app.ui.PosterRequest;
import app.ui.PrefsHelper;
import app.ui.ResponseCache;
import app.ui.SideMenuController;
import app.ui.SignInTask;
import app.ui.StreamState;
import app.ui.TrackInfo;
import app.ui.TrailerPlayerView;
import app.ui.CompletionHandler;
import app.ui.VideoErrorListener;
import app.ui.MediaInfoListener;
import app.ui.VideoPreparedListener;
import app.ui.UiHelper;
import app.ui.YoutubeTrailer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.ProfileActivity;
import tv.dorsavik.iptv.RecordingsActivity;
import tv.dorsavik.iptv.SettingsActivity;
import tv.dorsavik.iptv.SignInActivity;
import tv.dorsavik.iptv.ToolsActivity;

/**
 * A Runnable that runs one of many small jobs chosen by taskId. target and argument are cast to
 * the types each case expects, so a mismatched pair throws ClassCastException. Ids outside 1-23
 * (the library cases) are left out and do nothing.
 */
public final class DispatchTask implements Runnable {
    /**
     * Picks the case in run(); it is final, so each instance always runs the same job.
     */
    public final int taskId;
    public final Object target;
    public final Object argument;

    /**
     * The parameter order is target, argument, id, which is not the field order; callers pass the
     * id last.
     */
    public DispatchTask(Object target, Object argument, int id) {
        this.taskId = id;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 1: {
                ImageRequest request = (ImageRequest) target;
                Bitmap bitmap = (Bitmap) argument;
                // The bitmap is handed over only while ArtworkCache reports the request's target
                // as alive; otherwise it is dropped.
                if (ArtworkCache.isTargetAlive(request)) {
                    request.handler.onBitmapLoaded(bitmap);
                }
                return;
            }
            case 2: {
                ArtworkFetchTask task = (ArtworkFetchTask) target;
                Bitmap bitmap = (Bitmap) argument;
                PosterRequest request = task.request;
                try {
                    // Each entry is stored under two hashed names: the cache key with ".webp" and
                    // the image URL with ".img".
                    ArtworkCache.writeToDisk(request, bitmap,
                            ArtworkCache.hashKey(request.cacheKey) + ".webp",
                            ArtworkCache.hashKey(request.imageUrl) + ".img");
                } catch (Exception ignored) {
                    // Failures to write the cache are ignored.
                }
                return;
            }
            case 3: {
                DetailsLoadTask task = (DetailsLoadTask) target;
                CacheEntry entry = (CacheEntry) argument;
                ResponseCache.writeToDisk(task.request, entry, null);
                return;
            }
            case 4: {
                Dialog dialog = (Dialog) target;
                BaseActivity2 activity = (BaseActivity2) argument;
                // The dialog is dismissed before the activity finishes. finishAffinity closes the
                // activities of this affinity in the task, and finishAndRemoveTask also removes
                // the task from recents.
                dialog.dismiss();
                activity.finishAffinity();
                activity.finishAndRemoveTask();
                return;
            }
            case 5: {
                HomeActivity activity = (HomeActivity) target;
                View card = (View) argument;
                // Acts only while the card is still activity.pendingView, so a run for a card that
                // is no longer pending does nothing. A card with a null tag passes the string
                // "null".
                if (activity.pendingView == card) {
                    activity.focusSettled = true;
                    activity.showPreview(String.valueOf(card.getTag()));
                }
                return;
            }
            case 6: {
                TrailerPlayerView view = (TrailerPlayerView) target;
                YoutubeTrailer trailer = (YoutubeTrailer) argument;
                YoutubeTrailer source = view.source;
                Activity activity = view.activity;
                // Nothing happens once the view is prepared. An empty trailer videoId plays
                // source.url in an inline VideoView; any other id opens an external viewer.
                if (!view.prepared) {
                    if (trailer.videoId.isEmpty()) {
                        VideoView trailerView = view.trailerView = new VideoView(activity);
                        // Index 0 places the player beneath the container's other children; -1, -1
                        // are MATCH_PARENT in both directions.
                        view.trailerContainer.addView(trailerView, 0,
                                new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
                        view.trailerView.setFocusable(false);
                        view.trailerView.setOnPreparedListener(new VideoPreparedListener(0, view));
                        view.trailerView.setOnInfoListener(new MediaInfoListener(0, view));
                        view.trailerView.setOnCompletionListener(new CompletionHandler(0, view));
                        view.trailerView.setOnErrorListener(new VideoErrorListener(0, view));
                        // All four listeners are attached before the URI is set, because setting
                        // it starts preparation and the callbacks must already be in place.
                        view.trailerView.setVideoURI(android.net.Uri.parse(source.url));
                    } else {
                        try {
                            // trailerInfo runs only after the launch succeeds; when no activity
                            // can handle the intent, the view shows it as unavailable.
                            activity.startActivity(source.buildViewIntent(
                                    LibraryUtils.isTelevision(activity)));
                            view.trailerInfo.run();
                        } catch (ActivityNotFoundException ex) {
                            view.showUnavailable();
                        }
                    }
                }
                return;
            }
            case 7: {
                ChannelDrawer drawer = (ChannelDrawer) target;
                PlayerActivity activity = (PlayerActivity) argument;
                // Fetches the "live" folders, then hands them to the UI thread as case 8 with the
                // same drawer.
                ArrayList folders = LibraryUtils.getFolders(activity, "live", false);
                activity.runOnUiThread(new DispatchTask(drawer, folders, 8));
                return;
            }
            case 8: {
                ChannelDrawer drawer = (ChannelDrawer) target;
                ArrayList folders = (ArrayList) argument;
                // Folders are appended to the existing filters, and only while the drawer's dialog
                // is still showing.
                if (drawer.dialog.isShowing()) {
                    drawer.filters.addAll(folders);
                    drawer.updateGroupLabel();
                }
                return;
            }
            case 9: {
                LivePreview panel = (LivePreview) target;
                String streamId = (String) argument;
                // Starts empty, so a missing account or an early failure still posts an empty
                // array.
                JSONArray programs = new JSONArray();
                try {
                    Account account = Account.current(panel.host);
                    if (account != null) {
                        JSONArray simple = account
                                .request("get_simple_data_table", "stream_id", streamId)
                                .optJSONArray("epg_listings");
                        // The simple table is kept when it yields at least 3 current programmes,
                        // with times in epoch seconds. Otherwise the short EPG is tried and used
                        // only if it picks strictly more. For example, simple 2 and short 4 gives
                        // 4, while simple 2 and short 1 keeps the 2. A null simple table leaves
                        // programs empty for the comparison.
                        if (simple == null || (programs = LivePreview.pickCurrentPrograms(
                                simple, System.currentTimeMillis() / 1000L)).length() < 3) {
                            JSONArray fallback = account
                                    .request("get_short_epg", "stream_id", streamId)
                                    .optJSONArray("epg_listings");
                            if (fallback != null) {
                                JSONArray picked = LivePreview.pickCurrentPrograms(
                                        fallback, System.currentTimeMillis() / 1000L);
                                if (picked.length() > programs.length())
                                    programs = picked;
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Failures keep whatever listings were already picked.
                }
                JSONArray result = programs;
                // streamId goes with the listings so the receiving case knows which stream they
                // belong to.
                panel.handler.post(new app.ui.DispatchTask(panel, streamId, result, 6));
                return;
            }
            case 10: {
                FeaturedView view = (FeaturedView) target;
                MediaItem item = (MediaItem) argument;
                Activity activity = view.activity;
                // The cached lookup for the item reports back through FavoriteCallback case 1.
                ResponseCache.load(activity, item, false,
                        new FavoriteCallback(view, item, 1));
                return;
            }
            case 11: {
                ((SideMenuController) target).buildMenu((String) argument);
                return;
            }
            case 12: {
                SideMenuController controller = (SideMenuController) target;
                FrameLayout panel = (FrameLayout) argument;
                ((FrameLayout) controller.host).removeView(panel);
                return;
            }
            case 13: {
                PairingClient client = (PairingClient) target;
                Bitmap qr = (Bitmap) argument;
                // A closed client ignores late results.
                if (!client.closed) {
                    // Shows the first six characters of pairId in upper case, so "a1b2c3d4" shows
                    // as "A1B2C3". A pairId shorter than six characters throws.
                    String code = client.pairId.substring(0, 6).toUpperCase(Locale.ROOT);
                    SignInActivity activity = (SignInActivity) client.callback.value;
                    activity.qrImage.setImageBitmap(qr);
                    activity.qrStatus.setText("TV code: " + code + " · Expires in 10 minutes");
                }
                return;
            }
            case 14: {
                PairingClient client = (PairingClient) target;
                JSONObject token = (JSONObject) argument;
                if (!client.closed) {
                    SignInActivity activity = (SignInActivity) client.callback.value;
                    try {
                        // Mode "link" parses a single link; any other mode needs server, username
                        // and password. A missing key throws a JSONException and falls to the
                        // error path below.
                        StreamState credentials = "link".equals(token.getString("mode"))
                                ? StreamState.fromLink(token.getString("link"))
                                : StreamState.create(token.getString("server"),
                                        token.getString("username"), token.getString("password"));
                        String server = (String) credentials.primary;
                        // The name is optional and defaults to empty. A name over 80 characters is
                        // thrown out on purpose so it takes the same error path as bad details.
                        String accountName = token.optString("name", "");
                        if (accountName.length() > 80) {
                            throw new IllegalArgumentException();
                        }
                        // The form is shown and filled before the confirmation appears, so Connect
                        // (SignInTask 2) and Cancel (SignInTask 1) act on the filled fields.
                        // URI.create throws on a malformed server, which also ends in the error
                        // path.
                        activity.showForm(false);
                        activity.nameField.setText(accountName);
                        activity.serverField.setText(server);
                        activity.userField.setText((String) credentials.secondary);
                        activity.passwordField.setText((String) credentials.tertiary);
                        UiHelper.showMenu(activity, "Connect this provider?",
                                "Your phone sent details for " + URI.create(server).getHost() + ".",
                                new String[]{"Connect", "Cancel"},
                                new Runnable[]{new SignInTask(activity, 2),
                                        new SignInTask(activity, 1)});
                    } catch (Exception ignored) {
                        // Any failure cancels pairing and clears the QR image, so the user must
                        // request a new code.
                        activity.cancelPairing();
                        activity.qrImage.setImageDrawable(null);
                        activity.qrStatus.setText("Invalid details. Select New code and try again.");
                    }
                }
                return;
            }
            case 15: {
                PlayerActivity activity = (PlayerActivity) target;
                String key = (String) argument;
                MediaItem item = activity.currentItem;
                MediaItem match = null;
                // Only "vod" items are searched; any other type posts a null match.
                if (item.type.equals("vod")) {
                    // The base name is NFKC-normalised, lower-cased, stripped of quality words and
                    // then of every non-letter, non-digit. For example, "Movie Name 4K (2019)"
                    // becomes "moviename2019".
                    String baseName = Normalizer.normalize(item.name, Normalizer.Form.NFKC)
                            .toLowerCase(Locale.ROOT)
                            .replaceAll("\\b(4k|uhd|2160p|1080p|720p|full hd|hd|pure)\\b", "")
                            .replaceAll("[^\\p{L}\\p{N}]", "");
                    // Unlike the base name, spaces are kept here so the title can be split. "Movie
                    // Name 4K (2019)" trims to "movie name   2019".
                    String searchName = Normalizer.normalize(item.name, Normalizer.Form.NFKC)
                            .toLowerCase(Locale.ROOT)
                            .replaceAll("\\b(4k|uhd|2160p|1080p|720p|full hd|hd|pure)\\b", "")
                            .replaceAll("[^\\p{L}\\p{N} ]", " ").trim();
                    // The first word alone is the search term ("movie" above), and up to 200 vod
                    // results are returned.
                    String query = searchName.isEmpty() ? "" : searchName.split("\\s+")[0];
                    if (!query.isEmpty()) {
                        ArrayList candidates = LibraryUtils.queryItems(activity,
                                "vod", null, query, 200, 0);
                        for (Object candidate : candidates) {
                            MediaItem entry = (MediaItem) candidate;
                            if (entry.itemId.equals(item.itemId)) continue;
                            String entryName = entry.name.toLowerCase(Locale.ROOT);
                            // Candidates tagged 4k, 2160p, uhd, pure, hdr or 3d are skipped. For
                            // example, from "Movie Name 4K", "Movie Name HD" matches (base
                            // "moviename") but "Movie Name HDR" is skipped.
                            if (entryName.matches(".*\\b(4k|2160p|uhd|pure|hdr|3d)\\b.*")) continue;
                            String entryBase = Normalizer.normalize(entry.name,
                                    Normalizer.Form.NFKC).toLowerCase(Locale.ROOT)
                                    .replaceAll("\\b(4k|uhd|2160p|1080p|720p|full hd|hd|pure)\\b", "")
                                    .replaceAll("[^\\p{L}\\p{N}]", "");
                            // The first equal base name in query order wins.
                            if (baseName.equals(entryBase)) {
                                match = entry;
                                break;
                            }
                        }
                    }
                }
                MediaItem result = match;
                // The match, possibly null, is posted with the caller's key as app.ui.DispatchTask
                // case 8.
                activity.handler.post(new app.ui.DispatchTask(activity, key, result, 8));
                return;
            }
            case 16: {
                PlayerActivity activity = (PlayerActivity) target;
                TrackInfo track = (TrackInfo) argument;
                PlaybackController controller = activity.player;
                // Nothing happens when no playback controller exists.
                if (controller != null) {
                    ExoPlayer player = controller.player;
                    // The track type (TrackInfo.type) is enabled and the track index picked in
                    // its group. setOverrideForType replaces any existing override for the same
                    // track type.
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(track.type, false)
                            .setOverrideForType(new TrackSelectionOverride(track.track.getMediaTrackGroup(), track.index))
                            .build());
                }
                return;
            }
            case 17: {
                PlayerActivity activity = (PlayerActivity) target;
                File queueFile = (File) argument;
                ArrayList<MediaItem> queue = new ArrayList<>();
                try {
                    try (FileInputStream fileStream = new FileInputStream(queueFile)) {
                        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = fileStream.read(buffer)) != -1) {
                                // Reading stops at 4 MiB (4194304 bytes), checked before each
                                // chunk is written. Going over throws before parsing, so the
                                // posted queue is empty.
                                if (output.size() + read > 4194304) {
                                    throw new IOException("Queue too large");
                                }
                                output.write(buffer, 0, read);
                            }
                            // The text is decoded as UTF-8, and at most the first 1000 entries
                            // become queue items.
                            JSONArray entries = new JSONArray(output.toString("UTF-8"));
                            for (int index = 0; index < entries.length()
                                    && index < 1000; index++) {
                                queue.add(
                                        MediaItem.fromJson(entries.getJSONObject(index)));
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Entries read before the failure are still posted.
                } finally {
                    // The queue file is deleted in every outcome, whether the read succeeds or
                    // fails.
                    queueFile.delete();
                }
                // The queue is posted even when empty or partial.
                activity.handler.post(new DispatchTask(activity, queue, 18));
                return;
            }
            case 18: {
                PlayerActivity activity = (PlayerActivity) target;
                ArrayList<MediaItem> items = (ArrayList<MediaItem>) argument;
                ArrayList<MediaItem> target = activity.episodeList;
                // Results that arrive after the activity is finishing or destroyed are dropped.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // The list is refilled in place rather than replaced, so anything holding
                // activity.episodeList sees the new items.
                target.clear();
                target.addAll(items);
                // The media session is refreshed with the current playing state after the list
                // changes.
                activity.updateMediaSession(activity.isPlaying());
                return;
            }
            case 19: {
                ProfileActivity activity = (ProfileActivity) target;
                String id = (String) argument;
                // The chosen id is saved against the active id before Home is launched.
                LibraryUtils.saveProviderChoice(activity, PrefsHelper.getActiveId(activity), id);
                activity.launchHome();
                return;
            }
            case 20: {
                ProfileActivity activity = (ProfileActivity) target;
                KeyedEntry entry = (KeyedEntry) argument;
                // While picking, the entry opens in the editor; otherwise its id is selected as
                // the profile.
                if (activity.picking)
                    activity.showEditor(entry);
                else
                    activity.selectProfile(entry.id);
                return;
            }
            case 21: {
                RecordingsActivity activity = (RecordingsActivity) target;
                String parent = (String) argument;
                ArrayList<String[]> children = new ArrayList<>();
                try {
                    // Lists the children of the parent document inside the activity's granted
                    // tree.
                    android.net.Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                            activity.treeUri, parent);
                    try (Cursor cursor = activity.getContentResolver().query(
                            childrenUri,
                            new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                    DocumentsContract.Document.COLUMN_MIME_TYPE},
                            null, null, null)) {
                        // A null cursor yields an empty list, and the listing stops at 1000 kept
                        // entries.
                        while (cursor != null && children.size() < 1000
                                && cursor.moveToNext()) {
                            // Column indices follow the projection order: 0 is the id, 1 the
                            // display name and 2 the MIME type.
                            String mimeType = cursor.getString(2);
                            String fileName = cursor.getString(1);
                            // Keeps folders, video and audio MIME types, and names with the listed
                            // extensions in any case. For example, "show.TS" is kept even with a
                            // generic MIME type.
                            if ("vnd.android.document/directory".equals(mimeType)
                                    || mimeType.startsWith("video/")
                                    || mimeType.startsWith("audio/")
                                    || fileName.matches("(?i).+\\.(ts|mkv|mp4|avi|mov|m4v|mp3|aac)$")) {
                                children.add(new String[]{cursor.getString(0), fileName,
                                        mimeType});
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Entries listed before the failure are still posted.
                }
                // Each row is posted as {id, name, mime}, together with the parent, as
                // app.ui.DispatchTask case 9.
                activity.runOnUiThread(new app.ui.DispatchTask(activity, parent, children, 9));
                return;
            }
            case 22: {
                SettingsActivity activity = (SettingsActivity) target;
                String image = (String) argument;
                // The image string is stored under "picture" with apply(), which writes
                // asynchronously. The activity is then recreated so it rebuilds with the new
                // value.
                activity.getSharedPreferences("nabawy_settings", Context.MODE_PRIVATE)
                        .edit().putString("picture", image).apply();
                activity.recreate();
                return;
            }
            case 23: {
                ToolsActivity activity = (ToolsActivity) target;
                MediaItem item = (MediaItem) argument;
                // Opens the item in the player, passing null as the third argument.
                PlayerActivity.openItem(activity, item, null);
                return;
            }
        }
    }
}
