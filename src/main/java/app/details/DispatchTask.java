package app.details;

import app.ui.Account;
import app.ui.ArtworkCache;
import app.ui.ArtworkFetchTask;
import app.ui.BaseActivity2;
import app.ui.CacheEntry;
import app.ui.CallbackAdapter;
import app.ui.ChannelDrawer;
import app.ui.DetailsLoadTask;
import app.ui.FavoriteCallback;
import app.ui.FeaturedView;
import app.ui.ImageRequest;
import app.ui.ImportProgress;
import app.ui.KeyedEntry;
import app.ui.LibraryUtils;
import app.ui.LivePreviewPanel;
import app.ui.MediaItem;
import app.ui.PairingClient;
import app.ui.PlaybackController;
import app.ui.PosterRequest;
import app.ui.ProfileStore;
import app.ui.ResponseCache;
import app.ui.SideMenuController;
import app.ui.SignInTask;
import app.ui.StreamState;
import app.ui.TrackInfo;
import app.ui.TrailerPlayerView;
import app.ui.UiDispatchTask;
import app.ui.VideoCompletionListener;
import app.ui.VideoErrorListener;
import app.ui.VideoInfoListener;
import app.ui.VideoPreparedListener;
import app.ui.ViewFactory;
import app.ui.YoutubeTrailer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import c.u0_2;
import c.v0_2;

import c0.i0;

import j.r_2;
import j.v_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import p.k_2;

import p1.b1_2;
import p1.d0_2;
import p1.e0_2;
import p1.g0_2;
import p1.w0_2;

import q.x_2;

import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.ProfileActivity;
import tv.dorsavik.iptv.RecordingsActivity;
import tv.dorsavik.iptv.SettingsActivity;
import tv.dorsavik.iptv.SignInActivity;
import tv.dorsavik.iptv.ToolsActivity;

import y.j_2;
import y.p_2;

/**
 * A Runnable that runs one of many small jobs chosen by taskId. target and argument are cast to
 * the types each case expects, so a mismatched pair throws ClassCastException. Any id not listed
 * runs the default case.
 */
public final class DispatchTask implements Runnable {
    public final int taskId;
    public final Object target;
    public final Object argument;

    public DispatchTask(Object target, Object argument, int id) {
        this.taskId = id;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                ProviderSource source = (ProviderSource) target;
                EpgSource manifest = (EpgSource) argument;
                ProviderSource holder = ((HlsSource) source.value).holder;
                k_2 tracker = (k_2) holder.value;
                d.i_2.v(tracker.k);
                HashSet known = tracker.h;
                e0_2 clones = manifest.clones.listIterator(0);
                while (clones.hasNext()) {
                    PathwayClone clone = (PathwayClone) clones.next();
                    String baseId = clone.baseId;
                    UriReplacement replacement = clone.replacement;
                    String cloneId = clone.id;
                    // Only clone pathways whose base is known and which are not yet present.
                    if (known.contains(baseId) && !known.contains(cloneId)) {
                        // Both lists are filled in step, so position i of the cloned list always
                        // pairs with position i of the base list; the loop below relies on that.
                        d0_2 clonedUris = new d0_2(4);
                        d0_2 baseUris = new d0_2(4);
                        g0_2 variants = tracker.d_3;
                        b1_2 overrides = replacement.overrides;
                        int size = variants.size();
                        int index = 0;
                        while (index < size) {
                            Object element = variants.get(index);
                            index++;
                            x_2 variant = (x_2) element;
                            // Every variant must carry a URI for the base pathway; a missing one
                            // throws NullPointerException and stops processing of the rest of the
                            // manifest.
                            Uri uri = (Uri) variant.b.get(baseId);
                            String key = variant.a.b;
                            Objects.requireNonNull(uri);
                            Uri replaced;
                            // An explicit override for this variant's key wins over the general
                            // replacement rule.
                            if (overrides.containsKey(key)) {
                                replaced = (Uri) overrides.get(key);
                                Objects.requireNonNull(replaced);
                            } else {
                                replaced = k_2.b(uri, replacement).build();
                            }
                            if (replaced != null) {
                                clonedUris.b(replaced);
                                baseUris.b(uri);
                            }
                        }
                        k_2.d(clone, tracker.e, clonedUris, baseUris);
                        k_2.d(clone, tracker.f_3, clonedUris, baseUris);
                        k_2.d(clone, tracker.g, clonedUris, baseUris);
                        // Recording the clone id makes a later manifest that lists the same clone
                        // skip it instead of cloning it twice.
                        known.add(cloneId);
                        ProviderSource listener = tracker.b;
                        if (listener != null) {
                            w0_2 cloned = clonedUris.f();
                            w0_2 originals = baseUris.f();
                            HashMap playlists = ((q.d_2) listener.value).h;
                            d.i_2.v(cloned.h == originals.h);
                            // Walks the pairs by position: cloned URI i replaces original URI i,
                            // and the original's bundle is then reachable under the cloned URI as
                            // well.
                            for (int i = 0; i < cloned.h; i++) {
                                q.c_2 bundle = (q.c_2) playlists.get(originals.get(i));
                                Objects.requireNonNull(bundle);
                                Uri uri = (Uri) cloned.get(i);
                                bundle.a.b.put(cloneId, uri);
                                HashMap byUri = bundle.b;
                                q.b_2 entry = (q.b_2) byUri.get(uri);
                                // If another clone already produced this URI, the clone id joins
                                // the existing entry instead of creating a second one.
                                if (entry == null) {
                                    byUri.put(uri, new q.b_2(bundle.d_3, uri, cloneId));
                                } else {
                                    entry.f_3.add(cloneId);
                                }
                                playlists.put(uri, bundle);
                            }
                        }
                    }
                }
                tracker.m = manifest.state;
                tracker.e(-9223372036854775807L);
                return;
            }
            case 1: {
                ImageRequest request = (ImageRequest) target;
                Bitmap bitmap = (Bitmap) argument;
                // Delivers the bitmap only if the request is still valid; otherwise the bitmap is
                // dropped.
                if (ArtworkCache.isTargetValid(request)) {
                    request.handler.onBitmapLoaded(bitmap);
                }
                return;
            }
            case 2: {
                ArtworkFetchTask task = (ArtworkFetchTask) target;
                Bitmap bitmap = (Bitmap) argument;
                PosterRequest request = task.request;
                try {
                    // Cache files are named by the hashed cache key with ".webp" and the hashed
                    // image URL with ".img".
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
                // The dialog is dismissed before the activity finishes so it is not left attached
                // to a finishing window. finishAffinity closes the activities below in this task,
                // and finishAndRemoveTask also removes the task from recents.
                dialog.dismiss();
                activity.finishAffinity();
                activity.finishAndRemoveTask();
                return;
            }
            case 5: {
                HomeActivity activity = (HomeActivity) target;
                View card = (View) argument;
                // Runs only if the card still has focus; a delayed run after focus has moved does
                // nothing.
                if (activity.focusedCard == card) {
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
                // Once the view is prepared, further requests are ignored.
                if (!view.prepared) {
                    // With an empty video id the trailer plays inline from source.url; otherwise
                    // it is handed to an external viewer.
                    if (trailer.videoId.isEmpty()) {
                        VideoView trailerView = view.trailerView = new VideoView(activity);
                        view.trailerContainer.addView(trailerView, 0,
                                new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
                        view.trailerView.setFocusable(false);
                        view.trailerView.setOnPreparedListener(new VideoPreparedListener(0, view));
                        view.trailerView.setOnInfoListener(new VideoInfoListener(0, view));
                        view.trailerView.setOnCompletionListener(new VideoCompletionListener(0, view));
                        view.trailerView.setOnErrorListener(new VideoErrorListener(0, view));
                        view.trailerView.setVideoURI(android.net.Uri.parse(source.url));
                    } else {
                        try {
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
                // Folders are loaded here and handed to case 8 on the UI thread, which updates the
                // drawer.
                ArrayList folders = LibraryUtils.getFolders(activity, "live", false);
                activity.runOnUiThread(new DispatchTask(drawer, folders, 8));
                return;
            }
            case 8: {
                ChannelDrawer drawer = (ChannelDrawer) target;
                ArrayList folders = (ArrayList) argument;
                // If the dialog was closed while loading, the folders are dropped.
                if (drawer.dialog.isShowing()) {
                    drawer.folders.addAll(folders);
                    drawer.updateGroupLabel();
                }
                return;
            }
            case 9: {
                LivePreviewPanel panel = (LivePreviewPanel) target;
                String streamId = (String) argument;
                // Starts empty so that a failure before any listing is read still posts an empty
                // array.
                JSONArray programs = new JSONArray();
                try {
                    Account account = Account.current(panel.host);
                    if (account != null) {
                        JSONArray simple = account
                                .request("get_simple_data_table", "stream_id", streamId)
                                .optJSONArray("epg_listings");
                        // Falls back to the short EPG when the simple table is missing or yields
                        // fewer than 3 current programs. The fallback replaces the first result
                        // only if it has more entries: 2 from the table and 4 from the fallback
                        // gives 4; 2 and 1 keeps 2.
                        if (simple == null || (programs = LivePreviewPanel.pickCurrentPrograms(
                                simple, System.currentTimeMillis() / 1000L)).length() < 3) {
                            JSONArray fallback = account
                                    .request("get_short_epg", "stream_id", streamId)
                                    .optJSONArray("epg_listings");
                            if (fallback != null) {
                                JSONArray picked = LivePreviewPanel.pickCurrentPrograms(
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
                // Posted even when no programs were found.
                panel.handler.post(new UiDispatchTask(panel, streamId, result, 6));
                return;
            }
            case 10: {
                FeaturedView view = (FeaturedView) target;
                MediaItem item = (MediaItem) argument;
                Activity activity = view.activity;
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
                // A closed client ignores a QR code that arrives late.
                if (!client.closed) {
                    // pairId must have at least 6 characters or substring throws. Locale.ROOT
                    // keeps the uppercase code independent of the device language.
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
                        // Mode "link" reads a single link; any other mode needs server, username
                        // and password. A missing key throws and ends in the invalid-details
                        // branch.
                        StreamState credentials = "link".equals(token.getString("mode"))
                                ? StreamState.fromLink(token.getString("link"))
                                : StreamState.create(token.getString("server"),
                                        token.getString("username"), token.getString("password"));
                        String server = (String) credentials.primary;
                        String accountName = token.optString("name", "");
                        // A name longer than 80 characters is rejected through the same path as
                        // malformed details.
                        if (accountName.length() > 80) {
                            throw new IllegalArgumentException();
                        }
                        // The form is filled before the confirmation prompt. Connect runs
                        // SignInTask 2 and Cancel runs SignInTask 1.
                        activity.showForm(false);
                        activity.accountNameField.setText(accountName);
                        activity.serverField.setText(server);
                        activity.usernameField.setText((String) credentials.secondary);
                        activity.passwordField.setText((String) credentials.tertiary);
                        ViewFactory.showMenu(activity, "Connect this provider?",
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
                if (item.type.equals("vod")) {
                    // baseName drops quality tags and every character that is not a letter or
                    // digit, so "Movie 1080p (2020)" becomes "movie2020".
                    String baseName = Normalizer.normalize(item.name, Normalizer.Form.NFKC)
                            .toLowerCase(Locale.ROOT)
                            .replaceAll("\\b(4k|uhd|2160p|1080p|720p|full hd|hd|pure)\\b", "")
                            .replaceAll("[^\\p{L}\\p{N}]", "");
                    // searchName keeps word gaps so the first word can be used as the query;
                    // "Movie 1080p (2020)" gives "movie   2020" and the query "movie".
                    String searchName = Normalizer.normalize(item.name, Normalizer.Form.NFKC)
                            .toLowerCase(Locale.ROOT)
                            .replaceAll("\\b(4k|uhd|2160p|1080p|720p|full hd|hd|pure)\\b", "")
                            .replaceAll("[^\\p{L}\\p{N} ]", " ").trim();
                    // A name made only of quality tags or symbols gives an empty query, so no
                    // search runs and the match stays null.
                    String query = searchName.isEmpty() ? "" : searchName.split("\\s+")[0];
                    if (!query.isEmpty()) {
                        ArrayList candidates = LibraryUtils.queryItems(activity,
                                "vod", null, query, 200, 0);
                        for (Object candidate : candidates) {
                            MediaItem entry = (MediaItem) candidate;
                            if (entry.itemId.equals(item.itemId)) continue;
                            String entryName = entry.name.toLowerCase(Locale.ROOT);
                            // Candidates tagged 4k, 2160p, uhd, pure, hdr or 3d are skipped, so
                            // the match is never one of those versions; the first candidate with
                            // an equal base name wins.
                            if (entryName.matches(".*\\b(4k|2160p|uhd|pure|hdr|3d)\\b.*")) continue;
                            String entryBase = Normalizer.normalize(entry.name,
                                    Normalizer.Form.NFKC).toLowerCase(Locale.ROOT)
                                    .replaceAll("\\b(4k|uhd|2160p|1080p|720p|full hd|hd|pure)\\b", "")
                                    .replaceAll("[^\\p{L}\\p{N}]", "");
                            if (baseName.equals(entryBase)) {
                                match = entry;
                                break;
                            }
                        }
                    }
                }
                MediaItem result = match;
                // Posted even when no match was found, with a null result.
                activity.handler.post(new UiDispatchTask(activity, key, result, 8));
                return;
            }
            case 16: {
                PlayerActivity activity = (PlayerActivity) target;
                TrackInfo track = (TrackInfo) argument;
                PlaybackController controller = activity.player;
                // Does nothing when no controller exists.
                if (controller != null) {
                    j.d0_2 player = controller.player;
                    player.F();
                    y.k_2 parameters = ((p_2) player.i).e;
                    Objects.requireNonNull(parameters);
                    j_2 builder = new j_2(parameters);
                    builder.b(track.index, false);
                    v0_2 override = new v0_2(track.track.b, track.channels);
                    u0_2 group = override.a;
                    int trackType = group.c_3;
                    // Replace any existing override for the same track type.
                    Iterator iterator = builder.u.values().iterator();
                    while (iterator.hasNext())
                        if (((v0_2) iterator.next()).a.c_3 == trackType)
                            iterator.remove();
                    // After the removal loop, only this override remains for its track type.
                    builder.u.put(group, override);
                    player.y(new y.k_2(builder));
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
                                // The file is capped at 4194304 bytes (4 × 1024 × 1024); a larger
                                // file throws before parsing, so the posted queue is empty.
                                if (output.size() + read > 4194304) {
                                    throw new IOException("Queue too large");
                                }
                                output.write(buffer, 0, read);
                            }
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
                    // The file is deleted whether or not reading succeeded, so each queue file is
                    // consumed once.
                    queueFile.delete();
                }
                // Posted even when empty; case 18 applies it on the handler's thread.
                activity.handler.post(new DispatchTask(activity, queue, 18));
                return;
            }
            case 18: {
                PlayerActivity activity = (PlayerActivity) target;
                ArrayList<MediaItem> items = (ArrayList<MediaItem>) argument;
                ArrayList<MediaItem> target = activity.episodeList;
                // A finishing or destroyed activity keeps its current list unchanged.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Clear followed by addAll replaces the whole list; an empty argument leaves it
                // empty.
                target.clear();
                target.addAll(items);
                activity.updateMediaSession(activity.isPlaying());
                return;
            }
            case 19: {
                ProfileActivity activity = (ProfileActivity) target;
                String id = (String) argument;
                LibraryUtils.saveProviderChoice(activity, ProfileStore.getActiveId(activity), id);
                activity.launchHome();
                return;
            }
            case 20: {
                ProfileActivity activity = (ProfileActivity) target;
                KeyedEntry entry = (KeyedEntry) argument;
                // In manage mode, a tap opens the editor; otherwise it selects the profile.
                if (activity.manageMode)
                    activity.showEditor(entry);
                else
                    activity.selectProfile(entry.key);
                return;
            }
            case 21: {
                RecordingsActivity activity = (RecordingsActivity) target;
                String parent = (String) argument;
                ArrayList<String[]> children = new ArrayList<>();
                try {
                    android.net.Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                            activity.treeUri, activity.treeDocumentId);
                    try (Cursor cursor = activity.getContentResolver().query(
                            childrenUri,
                            new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                    DocumentsContract.Document.COLUMN_MIME_TYPE},
                            null, null, null)) {
                        // A null cursor gives an empty list. No more than 1000 matching entries
                        // are kept; rows that are filtered out do not count toward the cap.
                        while (cursor != null && children.size() < 1000
                                && cursor.moveToNext()) {
                            String mimeType = cursor.getString(2);
                            String fileName = cursor.getString(1);
                            // Keeps directories, video and audio MIME types, and files with one of
                            // the listed extensions, matched case-insensitively.
                            if ("vnd.android.document/directory".equals(mimeType)
                                    || mimeType.startsWith("video/")
                                    || mimeType.startsWith("audio/")
                                    || fileName.matches("(?i).+\\.(ts|mkv|mp4|avi|mov|m4v|mp3|aac)$")) {
                                // Each entry is stored as document id, display name and MIME type,
                                // in that order.
                                children.add(new String[]{cursor.getString(0), fileName,
                                        mimeType});
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Entries listed before the failure are still posted.
                }
                activity.runOnUiThread(new UiDispatchTask(activity, parent, children, 9));
                return;
            }
            case 22: {
                SettingsActivity activity = (SettingsActivity) target;
                String image = (String) argument;
                // apply updates the in-memory preferences at once, so the recreated activity
                // already sees the new picture.
                activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit().putString("picture", image).apply();
                // Recreating the activity applies the new picture.
                activity.recreate();
                return;
            }
            case 23: {
                ToolsActivity activity = (ToolsActivity) target;
                MediaItem item = (MediaItem) argument;
                PlayerActivity.openItem(activity, item, null);
                return;
            }
            case 24: {
                ImportProgress dialog = (ImportProgress) target;
                c.e1_2 size = (c.e1_2) argument;
                ((c0.e_2) dialog.delegate).i.a(size);
                return;
            }
            case 25: {
                i0 owner = (i0) target;
                c.e1_2 size = (c.e1_2) argument;
                j.x_2 controller = owner.b;
                j.d0_2 player = controller.a;
                player.c0 = size;
                player.m.e(25, new v_2(size));
                return;
            }
            case 26: {
                i0 owner = (i0) target;
                j.c_2 counters = (j.c_2) argument;
                // Acquiring the counters' lock makes their latest values visible.
                synchronized (counters) {
                }
                j.x_2 controller = owner.b;
                k.e_2 collector = controller.a.s;
                k.a_2 eventTime = collector.K((v.d0_2) collector.d_3.e);
                collector.N(eventTime, 1020, new CallbackAdapter(eventTime, counters, 20));
                return;
            }
            case 27: {
                i0 owner = (i0) target;
                j.b_2 chosenTrack = (j.b_2) argument;
                j.x_2 controller = owner.b;
                ImportProgress.forward(controller.a.G, chosenTrack);
                return;
            }
            case 28: {
                Context context = (Context) target;
                f.g_2 listener = (f.g_2) argument;
                d.i_2.a = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                listener.c();
                return;
            }
            default: {
                f.c_2 state = (f.c_2) target;
                // The state keeps the result of applying the argument to its current value, even
                // if no message is sent.
                Object updated = state.f_3 = ((r_2) argument).apply(state.f_3);
                f.b_2 message = new f.b_2(state, updated, 1);
                f.e0_2 handler = (f.e0_2) state.c;
                // Sends the message only while the looper thread behind the handler is still
                // alive.
                if (handler.a.getLooper().getThread().isAlive()) {
                    handler.d(message);
                }
                return;
            }
        }
    }
}
