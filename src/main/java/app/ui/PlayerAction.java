/*
 * Runnable that performs one PlayerActivity action, chosen by the integer given at construction,
 * so a single class can serve as many button and menu handlers. The actions cover play/pause,
 * seeking or channel switching, episode loading, menus, quality modes, restart and retry,
 * subtitles off, exit, and hiding bars. Some actions build further PlayerAction instances for menu
 * entries, for example mode 9 creating 6, 7 and 15 or 16.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.Translation;

public final class PlayerAction implements Runnable {
    public final PlayerActivity activity;
    public final int action;

    public PlayerAction(PlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int action = this.action;
        PlayerActivity owner = this.activity;

        switch (action) {
            case 0:
                owner.togglePlayPause();
                return;

            case 1:
                // On live streams this moves to the next channel; otherwise it seeks forward 10000
                // ms.
                if (owner.isLiveStream()) {
                    owner.switchChannel(1);
                } else {
                    owner.seekBy(10000L);
                }
                return;

            case 2:
                Handler handler = owner.handler;

                // Opening is skipped while a load or dialog is already active or
                // picture-in-picture is on or pending, so repeated presses start no overlapping
                // loads.
                if (owner.episodesButton != null
                        && !owner.episodesLoading
                        && owner.episodesDialog == null
                        && !owner.inPictureInPicture
                        && !owner.pipPending) {
                    // Any seek in progress is committed before the episode list opens.
                    if (owner.seekState.seeking) {
                        owner.commitSeek();
                    }

                    owner.episodesLoading = true;
                    owner.episodesButton.setAlpha(0.5F);
                    // Marking the menu open and removing autoHideTask keeps the controls on screen
                    // while episodes load.
                    owner.menuOpen = true;
                    handler.removeCallbacks(owner.autoHideTask);

                    // Each press increments requestToken and passes the new value to both the
                    // loader and the delayed runnable, tying them to this request.
                    int requestToken = ++owner.requestToken;
                    MediaItem item = owner.currentItem;
                    String groupTitle = item.parent;
                    // The runnable gets a snapshot of the current episode list, so later changes
                    // to owner.episodeList do not affect it.
                    ArrayList existing = new ArrayList(owner.episodeList);
                    UiHelper.loaderPool.execute(new EpisodeLoader(owner, groupTitle, item, requestToken));
                    
                    // The UI runnable (mode 3) runs 1800 ms after the load is submitted.
                    int delay = 1800;

                    handler.postDelayed(
                            new UiUpdateRunnable(owner, requestToken, existing, item, 3),
                            delay
                    );
                }
                return;

            case 3:
                owner.showInfoDialog();
                return;

            case 4:
                owner.enterPip();
                return;

            case 5:
                // Restart from the beginning: position 0, retries reset, and playback started with
                // playWhenReady set.
                if (owner.isSeekable()) {
                    owner.playWhenReady = true;
                    owner.startPosition = 0L;
                    owner.retryCount = 0;
                    owner.startPlayback();

                    // Removes the current item's entry from the profile's history prefs and stamps
                    // _changed_at with the current time.
                    PrefsHelper.getProfilePrefs(
                            owner.historyStore,
                            "nabawy_history",
                            owner.historyProfile
                    ).edit().remove(LibraryUtils.itemKey(owner.currentItem))
                            .putLong("_changed_at", System.currentTimeMillis()).apply();

                    owner.focusReturnView = owner.playPauseButton;

                    if (owner.focusReturnView != null) {
                        owner.focusReturnView.requestFocus();
                    }
                }
                return;

            case 6:
                PlayerActivity.showQualityMenu(owner);
                return;

            case 7:
                PlayerActivity.showPictureSizeMenu(owner);
                return;

            case 8:
                owner.showAudioTrackMenu(true);
                return;

            case 9:
                // Both branches offer the same four entries. Non-TV uses a dialog anchored to
                // settingsButton with audio action 15, while TV uses UiHelper.showMenu with action
                // 16. Both actions call showAudioTrackMenu(false).
                if (!owner.isTvMode()) {
                    owner.showTrackDialog(
                            owner.settingsButton,
                            "Playback",
                            new String[]{"Quality", "Audio", "Picture", "Close"},
                            new Runnable[]{
                                    new PlayerAction(owner, 6),
                                    new PlayerAction(owner, 15),
                                    new PlayerAction(owner, 7),
                                    new CleanupTask(2)
                            }
                    );
                } else {
                    UiHelper.showMenu(
                            owner,
                            "Playback",
                            null,
                            new String[]{"Quality", "Audio", "Picture", "Close"},
                            new Runnable[]{
                                    new PlayerAction(owner, 6),
                                    new PlayerAction(owner, 16),
                                    new PlayerAction(owner, 7),
                                    new CleanupTask(2)
                            }
                    );
                }
                return;

            case 10:
                // On live streams this moves to the previous channel; otherwise it seeks back
                // 10000 ms.
                if (owner.isLiveStream()) {
                    owner.switchChannel(-1);
                } else {
                    owner.seekBy(-10000L);
                }
                return;

            case 11:
                owner.commitSeek();
                return;

            case 12:
                owner.reconnecting = false;

                // Playback restarts only if the player had already started.
                if (owner.started) {
                    owner.startPlayback();
                }
                return;

            case 13:
                owner.beginSpeedBoost();
                return;

            case 14:
                // Auto-hide acts only when no menu is open, no scrub is running, playback is
                // active and the overlay shows no menu.
                if (!owner.menuOpen
                        && !owner.scrubbing
                        && owner.isPlaying()
                        && (owner.overlay == null || !owner.overlay.isMenuShowing())) {
                    owner.hideControls();
                }
                return;

            case 15:
                owner.showAudioTrackMenu(false);
                return;

            case 16:
                owner.showAudioTrackMenu(false);
                return;

            case 17:
                owner.setQualityMode("auto");
                owner.showControls();
                return;

            case 18:
                owner.setQualityMode("original");

                // A restart happens only when the playing source differs from the current item. It
                // keeps the current position and clears qualitySwitched and statusSecondary.
                if (owner.sourceItem != owner.currentItem) {
                    owner.startPosition = owner.getPlayerPosition();
                    owner.sourceItem = owner.currentItem;
                    owner.qualitySwitched = false;
                    owner.statusSecondary = 0;
                    owner.startPlayback();
                }
                return;

            case 19:
                owner.setQualityMode("hd");
                owner.switchToHd(false);
                return;

            case 20:
                // Text tracks are disabled in the ExoPlayer's track selection parameters. The
                // bottom text is cleared even when there is no player.
                if (owner.player != null) {
                    ExoPlayer exoPlayer = owner.player.player;

                    // Rebuild the track selection parameters with the text track type disabled.
                    exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                }

                Translation.setText(owner.bottomText, "");
                return;

            case 21:
                // Retry: all counters are reset before playback starts again.
                owner.statusSecondary = 0;
                owner.retryCount = 0;
                owner.reconnectAttempts = 0;
                owner.playWhenReady = true;
                owner.startPlayback();
                return;

            case 22:
                owner.finish();
                return;

            case 23:
                owner.sideDialog = null;

                // Non-TV hides the controls when the side dialog closes. TV shows them and returns
                // focus to channelsButton.
                if (!owner.isTvMode()) {
                    owner.hideControls();
                } else {
                    owner.showControls();

                    if (owner.isTvMode() && owner.channelsButton != null) {
                        owner.channelsButton.requestFocus();
                    }
                }
                return;

            case 24:
                // The spinner shows only if the seek is still in flight when this runs.
                if (owner.seekInFlight) {
                    owner.loadingSpinner.setVisibility(View.VISIBLE);
                    owner.loadingSpinner.invalidate();
                }
                return;

            case 25:
                // INVISIBLE hides the bar but keeps its layout space.
                owner.topBar.setVisibility(View.INVISIBLE);
                return;

            // Any action value not matched above, including 26 and up or negatives, hides the
            // bottom bar.
            default:
                owner.bottomBar.setVisibility(View.INVISIBLE);
        }
    }
}
