/*
 * Exercises the full-screen PlayerActivity against StubServer, with HostRouting pointed at the
 * server's port and a SurfaceView shadow that hands ExoPlayer a usable Surface. Each test opens an
 * item either as the app does (open, through PlayerActivity.openItem and the started intent) or
 * from a bare intent (controller, which also allows lifecycle steps). It then polls with waitFor
 * or fastWaitFor, which advance the main looper where the player posts its events, and checks the
 * loaded URI, positions, track selection, stored preferences and dialogs. The static helpers find
 * and waitFor are also used by the other test classes here to search view trees and to wait.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.ui.Account;
import app.ui.EpisodeParser;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import stubs.HostRouting;
import stubs.StubServer;

/**
 * The full-screen player against the stand-in provider (stubs.StubServer). Robolectric has neither
 * a display surface nor decoders: the host's part here is a SurfaceView shadow whose holder hands
 * out a valid Surface; ExoPlayer, finding no decoder, plays the loaded stream without renderers,
 * so what is checked is the stream the player loaded and the state it reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerActivityTest.ValidSurfaceView.class)
public class PlayerActivityTest {
    private HttpServer server;
    private Application context;
    private String base;

    @Before
    public void signInAndSync() throws Exception {
        server = StubServer.start(0);
        // Installed before sign-in, so every request made during sign-in and afterwards is already
        // routed to this server.
        HostRouting.install(server.getAddress().getPort());
        context = RuntimeEnvironment.getApplication();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        HomeScreenTest.signInWithLibrary(context, server);
    }

    @After
    public void stopServer() {
        // liveErrorsSwitchFormatOrReconnect replaces the server with a new one on the same port,
        // so this always stops whichever server is current.
        server.stop(0);
    }

    @Test
    public void channelMovieAndEpisodeOpenOnTheProvidersStream() throws Exception {
        PlayerActivity channel = open(item("live", "Stand-in News"), null);
        waitFor(() -> state(channel) == Player.STATE_READY);
        // Only the prefix up to the dot is fixed, because the container extension of a live stream
        // can change between tries; the URI itself is the assertion message.
        assertTrue(uri(channel), uri(channel).startsWith(base + "live/viewer/stand-in-pass/101."));

        PlayerActivity movie = open(item("vod", "Quiet Harbour"), null);
        waitFor(() -> state(movie) == Player.STATE_READY);
        assertEquals(base + "movie/viewer/stand-in-pass/201.mp4", uri(movie));
        // The movie is about 4 s long; a duration above 3000 ms shows the player really parsed the
        // file instead of reporting an unknown length.
        assertTrue(movie.player.player.getDuration() > 3000);

        // An episode opens with its season as the queue (handed over in a file) and plays.
        MediaItem series = item("series", "Harbour Lights");
        // episodesBySeason is keyed by the season number as a string; season 1 holds episodes
        // 3101, 3102 and 3103 in that order.
        ArrayList<MediaItem> season = EpisodeParser.parseEpisodes(series,
                Account.current(context).request("get_series_info", "series_id", series.itemId)).episodesBySeason.get("1");
        PlayerActivity episode = open(season.get(1), season);
        // episodeList is filled from the queue file asynchronously, so its size of 3 is part of
        // the wait and not a separate assertion.
        waitFor(() -> state(episode) == Player.STATE_READY && episode.episodeList.size() == 3);
        assertEquals(base + "series/viewer/stand-in-pass/3102.mp4", uri(episode));
    }

    @Test
    public void playPauseSeekAndStartOver() throws Exception {
        MediaItem movie = item("vod", "Quiet Harbour");
        PlayerActivity p = ready(open(movie, null));
        // Three clicks run pause, play, pause, so the player is paused from here on and each seek
        // below can be checked at an exact position.
        p.playPauseButton.performClick();
        assertFalse(p.player.player.getPlayWhenReady());
        p.playPauseButton.performClick();
        assertTrue(p.player.player.getPlayWhenReady());
        p.playPauseButton.performClick();

        // +10 s on a 4 s film stops half a second before the end; one real seek after the scrub.
        press(p, "Forward 10 seconds");
        // A skip first moves a paused preview; the real seek is committed later, and seekCommits
        // counts the commits.
        assertTrue(p.seekState.paused);
        waitFor(() -> p.seekCommits == 1 && !p.seekInFlight);
        // The end target is clamped half a second short of the end: 4000 ms plus 10000 ms would
        // overshoot, so the target becomes 4000 - 500 = 3500 ms.
        long end = p.player.player.getDuration() - 500;
        assertEquals(end, p.player.player.getCurrentPosition(), 50);
        assertFalse(p.player.player.getPlayWhenReady());
        // -10 s twice in a row builds on the preview and commits once, at 0.
        press(p, "Back 10 seconds");
        // The second press builds on the preview left by the first: 3500 - 10000 - 10000 is
        // clamped to 0, and only one commit follows, which takes the count from 1 to 2.
        press(p, "Back 10 seconds");
        waitFor(() -> p.seekCommits == 2 && !p.seekInFlight);
        assertEquals(0, p.player.player.getCurrentPosition(), 50);
        // Dragging the seek bar to its middle seeks to the middle once it is let go.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(p.seekBar).getOnSeekBarChangeListener();
        // The listener is called directly, as a touch would call it; progress changes made while
        // tracking are expected to yield a single commit, on release, which takes the count to 3.
        drag.onStartTrackingTouch(p.seekBar);
        drag.onProgressChanged(p.seekBar, 2500, true);
        drag.onProgressChanged(p.seekBar, 5000, true);
        drag.onStopTrackingTouch(p.seekBar);
        waitFor(() -> p.seekCommits == 3 && !p.seekInFlight);
        assertEquals(p.player.player.getDuration() / 2, p.player.player.getCurrentPosition(), 50);

        // Start over plays from 0 and forgets the saved progress.
        LibraryUtils.saveWatchProgress(p.historyStore, movie, 2000L, 4000L, p.historyProfile);
        press(p, "Start over");
        waitFor(() -> p.playerReady && p.player.player.getPlayWhenReady());
        assertEquals(0L, LibraryUtils.getSavedPosition(p.historyStore, movie, p.historyProfile));
        // The tolerance is 300 ms, not 50 ms, because after Start over the player is playing and
        // its position keeps moving.
        assertEquals(0, p.player.player.getCurrentPosition(), 300);
    }

    @Test
    public void progressIsSavedAndPlaybackResumesThere() throws Exception {
        MediaItem movie = item("vod", "Quiet Harbour");
        ActivityController<PlayerActivity> first = controller(movie);
        PlayerActivity p = ready(first.get());
        // Pausing before seekTo keeps the position at exactly 2500, so the saved value can be
        // compared with ==.
        p.playPauseButton.performClick();
        p.player.seekTo(2500);
        // The ticker saves the position every few seconds while the screen is up.
        fastWaitFor(() -> LibraryUtils.getSavedPosition(p.historyStore, movie, p.historyProfile) == 2500L);
        // A full teardown through destroy ends the first screen before the second one is built, so
        // the resume below comes only from the stored progress.
        first.pause().stop().destroy();

        PlayerActivity again = ready(controller(movie).get());
        // A fresh controller intent carries no position, so reaching 2500 ± 300 ms can only come
        // from the saved history.
        assertEquals(2500, again.player.player.getCurrentPosition(), 300);
    }

    @Test
    public void downloadedSubtitlesShowAtTheirTimes() throws Exception {
        PlayerActivity p = ready(open(item("vod", "Quiet Harbour"), null));
        p.playPauseButton.performClick();
        press(p, "Subtitles");
        // The flow is Subtitles, then Download subtitles, then a language list, then a list of
        // releases; each step opens a new dialog, so each wait targets that dialog's heading.
        choose("Download subtitles");
        waitFor(() -> dialogHas("Subtitle language"));
        assertTrue(dialogHas("French"));
        choose("English");
        waitFor(() -> dialogHas("Choose subtitles"));
        assertTrue(dialogHas("The.Quiet.Harbour.2024.WEB · CC"));
        choose("The.Quiet.Harbour.2024.1080p");
        // The downloaded cues are drawn in their own overlay view tagged
        // "voltex-downloaded-subtitle", which is a separate view from the embedded-track overlay
        // read by overlayText.
        waitFor(() -> p.findViewById(android.R.id.content).findViewWithTag("voltex-downloaded-subtitle") != null);
        TextView overlay = p.findViewById(android.R.id.content).findViewWithTag("voltex-downloaded-subtitle");

        p.player.seekTo(2500);
        waitFor(() -> "Nobody saw the boat.\nNot even you?".equals(overlay.getText().toString()));
        // The second seek goes backwards, which checks that the overlay follows a rewind and not
        // only forward playback.
        p.player.seekTo(1000);
        waitFor(() -> "The tide is out.".equals(overlay.getText().toString()));
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void embeddedSubtitleTrackIsChosenAndTurnedOff() throws Exception {
        // Movie 203's file carries English and French subtitle tracks; one cue over 0.2–3.8 s.
        PlayerActivity p = ready(open(item("vod", "Wrong Train Home"), null));
        p.playPauseButton.performClick();
        p.player.seekTo(1000);
        press(p, "Subtitles");
        assertTrue(dialogHas("English") && dialogHas("Download subtitles"));
        choose("French");
        // Only the first override is read: choosing a single subtitle track is expected to leave
        // one override in the parameters.
        TrackSelectionOverride chosen = p.player.player.getTrackSelectionParameters().overrides.values().iterator().next();
        assertEquals("fr", chosen.mediaTrackGroup.getFormat(chosen.trackIndices.get(0)).language);
        waitFor(() -> overlayText(p).equals("Prochain arrêt : nulle part."));

        press(p, "Subtitles");
        choose("Off");
        // "Off" is checked as the text track type being disabled, not as the override being
        // removed.
        assertTrue(p.player.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        // overlayText returns "" both when the overlay is missing and when it is not visible, so
        // this wait passes for either way of hiding the cue.
        waitFor(() -> overlayText(p).isEmpty());
        // The one audio track has no decoder here, so there is no alternative to offer.
        p.showAudioTrackMenu(false);
        assertEquals("No alternate audio tracks", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qualityAndPictureSizeChoicesAreStoredWhereTheyAreRead() throws Exception {
        PlayerActivity p = ready(open(item("vod", "Quiet Harbour"), null));
        press(p, "Video quality");
        choose("Auto");
        // The quality choice is read back through the activity's own getter.
        assertEquals("auto", p.getQualityMode());
        press(p, "Picture size");
        choose("Zoom");
        // The picture choice is stored in lower case under "picture" in nabawy_settings, while
        // both the player dialog and the settings screen show "Zoom".
        assertEquals("zoom", context.getSharedPreferences("nabawy_settings", 0).getString("picture", ""));
        // The settings screen shows the choice made in the player.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(find(settings.getWindow().getDecorView(), v -> v instanceof TextView && "Zoom".contentEquals(((TextView) v).getText())));
    }

    @Test
    public void nextEpisodePlaysAtTheEndOfOne() throws Exception {
        MediaItem series = item("series", "Harbour Lights");
        ArrayList<MediaItem> season = EpisodeParser.parseEpisodes(series,
                Account.current(context).request("get_series_info", "series_id", series.itemId)).episodesBySeason.get("1");
        // The season starts at its first episode, 3101, so reaching its end should move the player
        // on to 3102.
        PlayerActivity p = open(season.get(0), season);
        waitFor(() -> p.playerReady && p.episodeList.size() == 3);
        // Seeking to 200 ms before the end lets the episode end within a few polls.
        p.player.seekTo(p.player.player.getDuration() - 200);
        waitFor(() -> "3102".equals(p.currentItem.itemId) && p.playerReady);
        assertEquals(base + "series/viewer/stand-in-pass/3102.mp4", uri(p));
        // With "Auto-play next episode" turned off in the settings, the episode just ends.
        context.getSharedPreferences("nabawy_settings", 0).edit().putBoolean("autoplay", false).commit();
        p.player.seekTo(p.player.player.getDuration() - 200);
        waitFor(() -> state(p) == Player.STATE_ENDED);
        // Two extra seconds of looper time give any delayed move to the next episode a chance to
        // happen before the assertion that none took place.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("3102", p.currentItem.itemId);
    }

    @Test
    public void channelUpAndDownStayInTheFolder() throws Exception {
        PlayerActivity p = ready(open(item("live", "Stand-in Kids"), null));
        press(p, "Next channel");
        waitFor(() -> "104".equals(p.currentItem.itemId) && p.playerReady);
        assertTrue(uri(p), uri(p).startsWith(base + "live/viewer/stand-in-pass/104."));
        press(p, "Previous channel");
        waitFor(() -> "103".equals(p.currentItem.itemId) && p.playerReady);
    }

    @Test
    public void channelDrawerAndEpisodesDialogSwitchWhatPlays() throws Exception {
        PlayerActivity live = ready(open(item("live", "Stand-in Kids"), null));
        press(live, "Channels");
        // The channel drawer's first list lists 2 channels; position 1 is channel 104.
        waitFor(() -> list(0) != null && list(0).getAdapter().getCount() == 2);
        list(0).performItemClick(null, 1, 1);
        waitFor(() -> "104".equals(live.currentItem.itemId) && live.playerReady);

        MediaItem series = item("series", "Harbour Lights");
        ArrayList<MediaItem> season = EpisodeParser.parseEpisodes(series,
                Account.current(context).request("get_series_info", "series_id", series.itemId)).episodesBySeason.get("1");
        PlayerActivity p = open(season.get(0), season);
        waitFor(() -> p.playerReady && p.episodeList.size() == 3);
        press(p, "Episodes");
        waitFor(() -> dialogHas("Season 1  ·  3 episodes"));
        // In the episodes dialog, list 0 is the season list and list 1 the episode list; clicking
        // season position 1 switches list 1 to season 2.
        list(0).performItemClick(null, 1, 1);
        assertTrue(dialogHas("Season 2  ·  2 episodes"));
        list(1).performItemClick(null, 0, 0);
        waitFor(() -> "3201".equals(p.currentItem.itemId) && p.playerReady);
        // Picking an episode from another season replaces the queue with that season, which has 2
        // episodes instead of 3.
        assertEquals(2, p.episodeList.size());
        assertEquals(base + "series/viewer/stand-in-pass/3201.mkv", uri(p));
    }

    @Test
    public void closingTheChannelDrawerOnTvShowsTheControlsAgain() throws Exception {
        // The UI mode is switched to television before the activity is built, so the screen sets
        // itself up for TV.
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        PlayerActivity live = ready(open(item("live", "Stand-in Kids"), null));
        press(live, "Channels");
        waitFor(() -> live.sideDialog != null && live.sideDialog.isShowing());
        assertFalse(live.controlsVisible);
        live.sideDialog.dismiss();
        // The dismiss handling is posted, so the looper is idled before the controls and focus are
        // checked; focus returns to the button that opened the drawer.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(live.controlsVisible);
        assertTrue(live.channelsButton.hasFocus());
    }

    @Test
    public void mediaSessionAndAudioFocusDrivePlayback() throws Exception {
        PlayerActivity p = ready(open(item("vod", "Quiet Harbour"), null));
        assertTrue(p.mediaSession.isActive());
        // The callback the screen registered on its session, as the system would call it.
        Object handler = ReflectionHelpers.getField(p.mediaSession, "mCallback");
        MediaSession.Callback session = ReflectionHelpers.getField(handler, "mCallback");
        session.onPause();
        assertFalse(p.player.player.getPlayWhenReady());
        session.onSeekTo(3000);
        // Equality is exact because the player is paused, so its position stays at the seek
        // target.
        waitFor(() -> p.player.player.getCurrentPosition() == 3000);
        session.onPlay();
        assertTrue(p.player.player.getPlayWhenReady());

        // A call takes the audio focus for a while: playback pauses, and goes on once it is back.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(context.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(p.player.player.getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(p.player.player.getPlayWhenReady());
        // A lasting loss pauses for good.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After a permanent loss, a later gain does not resume, unlike the transient case above.
        assertFalse(p.player.player.getPlayWhenReady());
    }

    @Test
    public void pictureInPictureOnAPhoneAndTheMenuOverlay() throws Exception {
        // The device is made to report picture-in-picture support before the activity is built.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        PlayerActivity p = ready(open(item("vod", "Quiet Harbour"), null));
        press(p, "Picture in picture");
        assertTrue(p.isInPictureInPictureMode());
        // The test delivers the mode-change callback itself, as the system would after entering
        // the mode.
        p.onPictureInPictureModeChanged(true, p.getResources().getConfiguration());
        assertTrue(p.inPictureInPicture);
        assertEquals(View.INVISIBLE, p.topBar.getVisibility());
        // The user expands the window again (the system leaves the mode, then tells the screen).
        ReflectionHelpers.setField(shadowOf(p), "isInPictureInPictureMode", false);
        p.onPictureInPictureModeChanged(false, p.getResources().getConfiguration());
        assertEquals(View.VISIBLE, p.topBar.getVisibility());

        // MENU opens the app's menu over the video, and closes it again.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.overlay.isMenuShowing());
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(p.overlay.isMenuShowing());
    }

    @Test
    public void liveErrorsSwitchFormatOrReconnect() throws Exception {
        // A channel the provider no longer has: the .ts answers 404, so the next try is the HLS form.
        MediaItem gone = MediaItem.fromJson(new org.json.JSONObject().put("id", "199").put("type", "live")
                .put("name", "Closed Channel").put("category", "1"));
        ActivityController<PlayerActivity> closed = controller(gone);
        PlayerActivity p = closed.get();
        fastWaitFor(() -> p.reconnecting);
        // previousSource records the format the player moved to after the first stream failed.
        assertEquals("m3u8", p.previousSource);
        closed.pause().stop().destroy();

        // The provider is unreachable: "Reconnecting…", and playback comes back with it.
        int port = server.getAddress().getPort();
        server.stop(0);
        PlayerActivity live = controller(item("live", "Stand-in News")).get();
        fastWaitFor(() -> live.reconnecting && live.statusText.isShown());
        assertEquals("Reconnecting…", live.statusText.getText().toString());
        // The local variable server is reassigned, so @After stops this new server.
        server = StubServer.start(port);
        // fastWaitFor lets the player's retry back-off run at looper speed instead of wall-clock
        // speed.
        fastWaitFor(() -> live.playerReady && !live.reconnecting);
        assertEquals(View.GONE, live.statusText.getVisibility());
    }

    private static String overlayText(PlayerActivity activity) {
        // The overlay for embedded tracks is found by its tag under the content view.
        TextView overlay = activity.findViewById(android.R.id.content).findViewWithTag("voltex-subtitle-overlay");
        return overlay == null || overlay.getVisibility() != View.VISIBLE ? "" : overlay.getText().toString();
    }

    // ------------------------------------------------------------------ harness

    /** A SurfaceView whose holder has a valid Surface, as a shown window would give. */
    @Implements(SurfaceView.class)
    public static class ValidSurfaceView extends ShadowSurfaceView {
        /**
         * The holder returns the same Surface on every call, so the player never sees its output
         * surface change.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public android.graphics.Rect getSurfaceFrame() {
                // The frame is 1920×1080, which gives the player a non-empty size.
                return new android.graphics.Rect(0, 0, 1920, 1080);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        protected void onAttachedToWindow() {
            // The window shows the surface: its callbacks hear of it, as on a device.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        }
    }

    private MediaItem item(String type, String name) {
        // The query returns up to 5 matches by name; the first is used, and an empty result fails
        // with the missing title.
        ArrayList<MediaItem> found = LibraryUtils.queryItems(context, type, "", name, 5, 0);
        assertFalse("not in the library: " + name, found.isEmpty());
        return found.get(0);
    }

    /** Opens the item as the app does (from a screen, through PlayerActivity.openItem). */
    private PlayerActivity open(MediaItem item, List<MediaItem> queue) throws Exception {
        // A plain Activity serves as the launching screen, so openItem builds the intent and the
        // queue file exactly as in the app.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerActivity.openItem(host, item, queue);
        // openItem may start the player from posted work, so the host's started activities are
        // polled until an intent appears.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the app's own intent, so its extras, including the queue file
        // name, are the ones openItem wrote.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    private ActivityController<PlayerActivity> controller(MediaItem item) {
        // Only the item is passed, with no queue, and the controller is returned so tests can
        // pause, stop and destroy the activity.
        Intent intent = new Intent(context, PlayerActivity.class).putExtra("item", item.toJson().toString());
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /** Waits until the player is ready and the screen has taken it up (audio focus held, playing). */
    private static PlayerActivity ready(PlayerActivity activity) throws InterruptedException {
        // playerReady alone is not enough: the player's own state must also be READY.
        waitFor(() -> activity.playerReady && state(activity) == Player.STATE_READY);
        return activity;
    }

    /** Clicks the player's button with this description. */
    private static void press(PlayerActivity activity, String description) {
        // Buttons are matched by content description; String.valueOf turns a missing description
        // into "null", which matches no label used here.
        View button = find(activity.getWindow().getDecorView(), v -> description.contentEquals(String.valueOf(v.getContentDescription())));
        assertNotNull(description, button);
        button.performClick();
        // The click's follow-up work (dialogs, posted seeks) is run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row with this text in the newest dialog. */
    private static void choose(String label) {
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof TextView && label.contentEquals(((TextView) v).getText()));
        assertNotNull(label, row);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The n-th list of the newest dialog. */
    private static ListView list(int n) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> lists = new ArrayList<>();
        // The predicate adds every ListView it meets and then returns false, so find never stops
        // early and walks the whole tree. The lists are collected in pre-order: the first ListView
        // in the tree is index 0.
        if (dialog != null) find(dialog.getWindow().getDecorView(), v -> v instanceof ListView && lists.add(v) && false);
        // If there are fewer than n+1 lists, null is returned, so callers can poll until the
        // dialog is built.
        return lists.size() > n ? (ListView) lists.get(n) : null;
    }

    private static boolean dialogHas(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing must be checked to avoid matching
        // text in a closed dialog.
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null;
    }

    static View find(View root, Predicate<View> test) {
        // The search is depth-first and pre-order and includes the root: a parent is tested before
        // its children, and the first match ends the search.
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int state(PlayerActivity activity) {
        // -1 stands for a player that does not exist yet; Player's state constants run from 1 to
        // 4, so -1 never equals a real state.
        return activity.player == null ? -1 : activity.player.player.getPlaybackState();
    }

    private static String uri(PlayerActivity activity) {
        return activity.player.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** As waitFor, the clock of the app and the player running about forty times faster (load retries, back-off). */
    static void fastWaitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of wall time. Each poll advances 400 ms of looper time but sleeps
        // only about 10 ms, so looper time runs about 40 times faster.
        long end = System.currentTimeMillis() + 20_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives the player's loader threads and the HTTP server real time to
            // run between polls.
            Thread.sleep(10);
        }
    }

    /** Runs the main looper (the player posts its events there) until the condition holds, 20 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000L;
        while (true) {
            // Looper time advances 25 ms per poll and the poll sleeps 25 ms, so the app's clock
            // roughly keeps pace with real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition met on the last poll
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(25);
        }
    }
}
