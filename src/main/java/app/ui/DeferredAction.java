/*
 * Runs one of five deferred UI jobs, chosen by kind, against a target object cast to the type that
 * job expects. For kinds 0 and 1 the token is a snapshot of the target's revision or generation.
 * The job does nothing when that value no longer matches, so a post made before a rebind or
 * restart is dropped. Kinds 2 and 3 load library data and pass the token back through
 * runOnUiThread with the result. Kind 4 uses the token as an avatar index.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.MyListActivity;
import tv.dorsavik.iptv.ProfileActivity;
import tv.dorsavik.iptv.Translation;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Its meaning depends on kind: a revision or generation snapshot for 0 and 1, a request token
     * passed on for 2 and 3, an avatar index for 4.
     */
    public final int token;

    public DeferredAction(Object target, int token, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ChannelRowView row = (ChannelRowView) target;
                // Binds only when the row still has the revision it had at posting time, still
                // holds a channel and is attached; otherwise the post is stale and is skipped.
                if (token == row.revision && row.channel != null && row.isAttachedToWindow()) {
                    Context context = row.getContext();
                    MediaItem channel = row.channel;
                    String imageUrl = channel.image;
                    ImageView imageView = row.logo;
                    String title = channel.name;
                    // A null image URL becomes an empty key here, while the request below still
                    // receives the original value.
                    ArtworkTag request = new ArtworkTag(imageView, imageUrl != null ? imageUrl : "", false);
                    // The same request object becomes the view's tag and is handed to
                    // ImageTagCheck, which ties the load to this binding.
                    imageView.setTag(request);
                    Bitmap cached = ArtworkCache.getCachedBitmap(request.key);
                    if (cached != null) {
                        imageView.setImageBitmap(cached);
                    } else {
                        // Show a placeholder until the image has been loaded.
                        imageView.setImageDrawable(new BadgeDrawable(context, title));
                        ArtworkCache.request(context, imageUrl, false, new CallbackAdapter(0, request),
                                new ImageTagCheck(request, 0), false, true);
                    }
                }
                break;
            case 1:
                LivePreview panel = (LivePreview) target;
                // Cleared before the checks, so even a stale run leaves the panel with no pending
                // task reference.
                panel.previewTask = null;
                if (panel.active && panel.channel != null && token == panel.generation && panel.isAttachedToWindow()) {
                    HomeActivity home = panel.host;
                    try {
                        Account account = Account.current(home);
                        if (account == null) {
                            panel.showPreviewUnavailable();
                        } else {
                            MediaItem channel = panel.channel;
                            String url = account.streamUrl("live", channel.itemId, channel.extension);
                            Account current;
                            // A plain http stream is previewed only when a current account exists
                            // and is not a demo; otherwise the panel shows the unavailable state.
                            if (url.startsWith("http://")
                                    && ((current = Account.current(home)) == null || current.demo)) {
                                panel.showPreviewUnavailable();
                            } else {
                                Translation.setText(panel.placeholder, "Loading preview\u2026");
                                panel.previewState = "loading";
                                // The controller is stored on the panel and built with a
                                // PlaybackState that carries the same token.
                                ExoPlayer exoPlayer = (panel.player = new PlaybackController(home,
                                        new PlaybackState(panel, token, 0), true)).player;
                                // Full volume. The player pushes it on only when it differs from
                                // the current one.
                                exoPlayer.setVolume(1.0F);
                                // The preview shows no subtitles.
                                exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters()
                                        .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                                panel.player.setVideoSurfaceHolder(panel.surface.getHolder());
                                panel.player.load(0L, url, account.demo);
                                panel.player.restartPlayback();
                                panel.player.play();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while resolving the account, the URL or the player falls
                        // back to the unavailable state instead of leaving run.
                        panel.showPreviewUnavailable();
                    }
                    // Runs on every branch that passed the checks, including the unavailable ones,
                    // so the guide loads even without video.
                    panel.loadGuide();
                }
                break;
            case 2:
                MobileActivity activity = (MobileActivity) target;
                ArrayList folders = LibraryUtils.getFolders(activity,
                        activity.section, false);
                // The folder list goes back to the UI thread together with the token.
                activity.runOnUiThread(new DialogTaskRunnable(activity, token, folders, 0));
                break;
            case 3:
                MyListActivity saved = (MyListActivity) target;
                ArrayList<ChannelGroup> rows = new ArrayList<>();
                StringBuilder signature = new StringBuilder();
                String[] kinds = new String[]{"vod", "series", "live"};
                for (String kind : kinds) {
                    List<MediaItem> items = LibraryUtils.getFavorites(saved, kind);
                    String heading = kind.equals("vod") ? "Movies" : kind.equals("series") ? "Series" : "Live TV";
                    // Each kind gets a header group with no items, marked as empty when nothing is
                    // saved, followed by its item rows; kinds come in the order movies, series,
                    // live.
                    rows.add(new ChannelGroup(heading.concat(items.isEmpty() ? " \u00b7 Nothing saved yet" : ""),
                            kind, null));
                    // Live rows hold 5 items and the others 8; for example, 13 saved movies give a
                    // header, then rows of 8 and 5.
                    int pageSize = kind.equals("live") ? 5 : 8;
                    for (MediaItem item : items) {
                        // The signature lists every saved kind:id pair, for example vod:7;live:3;
                        // and is passed with the rows to the UI update.
                        signature.append(kind).append(':').append(item.itemId).append(';');
                    }
                    for (int offset = 0; offset < items.size(); offset += pageSize) {
                        rows.add(new ChannelGroup("", kind,
                                new ArrayList<>(items.subList(offset,
                                        Math.min(offset + pageSize, items.size())))));
                    }
                }
                String loadedSignature = signature.toString();
                saved.runOnUiThread(new UiUpdateRunnable(saved, token,
                        loadedSignature, rows));
                break;
            case 4:
                ProfileActivity profile = (ProfileActivity) target;
                ArrayList<SpriteCircleView> avatars = profile.avatarViews;
                // The token is the chosen avatar index; only the avatar at that index is
                // highlighted, and none is when the index is out of range.
                profile.avatarIndex = token;
                for (int index = 0; index < avatars.size(); index++) {
                    SpriteCircleView avatar = avatars.get(index);
                    avatar.highlighted = index == profile.avatarIndex;
                    avatar.invalidate();
                }
                profile.nameInput.requestFocus();
                break;
        }
    }
}
