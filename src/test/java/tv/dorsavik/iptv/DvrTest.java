/*
 * Tests the DVR end to end against a local HTTP provider started by StubServer, with a fresh
 * server and sign-in for every test. Each test schedules or saves a title through DvrStore, then
 * does by hand what the system would do: it delivers the exact alarm to DvrStore.Alarm and runs
 * the DvrStore.Recorder service that the alarm or the save started. runRecorder polls DvrStore.get
 * until the entry leaves Starting and Recording, so later checks read the finished entry and the
 * file from DvrStore.playbackFile. served() downloads the same title straight from the provider,
 * giving reference bytes to compare against. Small view-tree walkers find the recordings list and
 * collect its texts.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.Account;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.SettingsAction;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** DVR: scheduling from the guide, recording from the stand-in provider, the recordings screen. */
@RunWith(RobolectricTestRunner.class)
public class DvrTest {
    /**
     * Created before each test and stopped after it, so no test shares a provider or its state
     * with another.
     */
    private HttpServer server;
    private Application app;
    /**
     * The signed-in account; served() asks it for stream URLs so that recordings can be compared
     * with the provider's own bytes.
     */
    private Account account;

    @Before
    public void signIn() throws Exception {
        // Port 0 lets the OS choose a free port; signIn reads the real port back from the server
        // address to build the account's base URL.
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Exact alarms are allowed on the shadow alarm manager, so the exact RTC_WAKEUP alarm that
        // DvrStore sets can be read back and fired.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // true saves the account as a new provider, the same path the sign-in screen takes.
        account = HomeScreenTest.signIn(app, server, true);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The title's file as the stand-in serves it. */
    private byte[] served(String type, String id, String ext) throws Exception {
        // Reads the whole stream directly over HTTP, outside the app's DVR code, to get the
        // reference length and content of a title.
        try (InputStream in = new java.net.URL(account.streamUrl(type, id, ext)).openStream()) {
            return in.readAllBytes();
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(alarmManager());
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** Delivers the next exact alarm to its receiver, as the system does when it is due. */
    private void fireNextAlarm() {
        // Needs at least one pending alarm; getNextScheduledAlarm returns null otherwise and the
        // next line throws.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // Cancelling first takes the alarm off the shadow's queue, as a fired one-shot alarm
        // leaves the system, so a later getNextScheduledAlarm sees only alarms set after this one,
        // such as a follow-up or delete alarm.
        alarmManager().cancel(alarm.operation);
        // The receiver is called directly with the intent saved inside the PendingIntent, which is
        // the broadcast the system would deliver.
        new DvrStore.Alarm().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
    }

    /** Runs the foreground service the alarm started, and waits until the entry leaves its run. */
    private JSONObject runRecorder(String id) throws Exception {
        // getNextStartedService consumes the intent, and it must name the Recorder, so a receiver
        // or save that starts nothing, or something else, fails here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DvrStore.Recorder.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own: the service is built with the
        // saved intent, created and given a start command with flags 0 and start id 1. The
        // recording then advances while this thread sleeps, so the loop below can only watch the
        // stored entry.
        Robolectric.buildService(DvrStore.Recorder.class, started).create().startCommand(0, 1);
        // A 30-second wall-clock cap. On timeout the entry is returned as it is, so a stuck
        // recording fails the caller's status check instead of hanging the test.
        long deadline = System.currentTimeMillis() + 30000;
        JSONObject entry = DvrStore.get(app, id);
        // Any other status, such as Ready or Missed, ends the wait. optString returns an empty
        // string for a missing status, which also ends it.
        while (("Starting".equals(entry.optString("status")) || "Recording".equals(entry.optString("status")))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            entry = DvrStore.get(app, id);
        }
        return entry;
    }

    /** A movie of the stand-in provider, as the details screen hands it to "● Record". */
    private static MediaItem movie(String id, String name, String extension) {
        // Only type, id, name and extension are set. type vod with the id and extension is the
        // same triple served() uses to fetch the provider's copy.
        MediaItem movie = new MediaItem();
        movie.type = "vod";
        movie.itemId = id;
        movie.name = name;
        movie.extension = extension;
        return movie;
    }

    /** Records channel 101 for the given milliseconds through the alarm and the Recorder. */
    private String recordNews(long millis, boolean after24) throws Exception {
        // The window opens now and closes millis later, so the alarm is due at once. after24 is
        // passed as the last argument: false makes watching delete at once, true sets a delete
        // time, as watchedRecordingIsDeletedAtOnceOrAfterADay shows.
        long now = System.currentTimeMillis();
        String id = DvrStore.schedule(app, "101", "Stand-in News", "Morning Headlines", now, now + millis, 0, 0, false, after24);
        fireNextAlarm();
        // The helper fails unless the recording finished Ready, so every caller may assume the
        // file is there.
        assertEquals("Ready", runRecorder(id).optString("status"));
        return id;
    }

    @Test
    public void programmeChosenInTheGuideIsScheduledWithAnExactAlarm() throws Exception {
        MediaItem channel = new MediaItem();
        channel.type = "live";
        channel.itemId = "101";
        channel.name = "Stand-in News";
        LibraryUtils.toggleFavorite(app, channel);
        // My List selects its first favourite; the guide beside it loads from the stand-in.
        MyListActivity myList = Robolectric.buildActivity(MyListActivity.class, new Intent()).setup().get();
        // Record buttons are recognised only by a content description beginning with "Record ".
        Predicate<View> recordButton = v -> String.valueOf(v.getContentDescription()).startsWith("Record ");
        // Polls until the guide's background load has added at least one such button.
        PlayerActivityTest.waitFor(() -> PlayerActivityTest.find(myList.content, recordButton) != null);
        ((View) PlayerActivityTest.find(myList.content, recordButton).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The entry scheduled from the guide is at index 0 of DvrStore.list and stores 5 in
        // before, while the direct schedule calls in this class leave their entries without that
        // value.
        JSONObject entry = DvrStore.list(app).get(0);
        assertEquals("101", entry.getString("channelId"));
        assertEquals("Scheduled", entry.getString("status"));
        assertEquals(5, entry.getInt("before"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm must be RTC_WAKEUP, must target DvrStore.Alarm, and must carry the entry id as
        // its id extra. fireNextAlarm relies on that extra in the other tests.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DvrStore.Alarm.class.getName(), fire.getComponent().getClassName());
        assertEquals(entry.getString("id"), fire.getStringExtra("id"));
    }

    @Test
    public void alarmRecordsTheLiveStreamUntilTheProgrammeEnds() throws Exception {
        long now = System.currentTimeMillis();
        // A three-second window starting now, not repeating and without after24.
        String id = DvrStore.schedule(app, "101", "Stand-in News", "Morning Headlines", now, now + 3000, 0, 0, false, false);
        fireNextAlarm();
        JSONObject entry = runRecorder(id);
        assertEquals("Ready", entry.getString("status"));
        // finishedAt at or past the scheduled end shows that the Recorder kept going for the whole
        // window and did not stop when the first stream ended.
        assertTrue(entry.getLong("finishedAt") >= now + 3000);
        File file = DvrStore.playbackFile(app, id);
        // The sample clip's size on disk. The file must be a whole multiple of it and at least one
        // copy, so reconnections append only complete clips. For example, with a 1,000-byte clip,
        // 3,000 bytes means three full clips.
        long sample = Files.size(Paths.get("stubs/data/media/sample.ts"));
        // The stand-in's stream ends after one clip; the Recorder reconnects until the end.
        assertTrue(file.length() >= sample && file.length() % sample == 0);
        // The entry's bytes field must agree with the file length on disk.
        assertEquals(file.length(), entry.getLong("bytes"));
    }

    @Test
    public void readyRecordingIsListedAndServedByTheProvider() throws Exception {
        // A 1.5-second recording of channel 101 that has already finished as Ready.
        String id = recordNews(1500, false);
        RecordingsActivity screen = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        // The screen exposes only its box, so the ListView is found by walking the tree.
        ListView list = findList(screen.box);
        assertEquals(1, list.getAdapter().getCount());
        // The row is taken from the adapter, with no convert view, exactly as the list would build
        // it.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row).contains("Loaded  ·  Stand-in News"));
        // Channel 101 is not in the library, so its category is unknown: OK asks for the PIN.
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the PIN prompt is checked; no PIN is entered, so the preview is never actually
        // opened here.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Enter parental PIN"));
        // The preview plays content://…dvr.recordings/<id>.ts; the provider serves the file.
        File file = DvrStore.playbackFile(app, id);
        // Read through the descriptor itself: closing a ParcelFileDescriptor under Robolectric on
        // Java 17 needs --add-opens java.base/java.io.
        ParcelFileDescriptor served = app.getContentResolver().openFileDescriptor(DvrFileProvider.uri(id), "r");
        try (InputStream in = new FileInputStream(served.getFileDescriptor())) {
            assertEquals(file.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void missedDailyRecordingIsMarkedAndItsNextDayArmedAtBoot() throws Exception {
        long now = System.currentTimeMillis();
        // The window began a minute ago and ends 500 ms from now. The true argument makes the
        // entry repeat, as the follow-up entry a day later below shows.
        String id = DvrStore.schedule(app, "101", "Stand-in News", "Morning Headlines", now - 60000, now + 500, 0, 0, true, false);
        // The TV was off: the alarm was lost and the window passed.
        alarmManager().cancel(alarms().getNextScheduledAlarm().operation);
        // 700 ms lets the 500 ms end pass, so the window is over by the time the boot receiver
        // runs.
        Thread.sleep(700);
        // The boot receiver is called directly with ACTION_BOOT_COMPLETED. It must both mark the
        // lapsed entry and arm the next day's entry.
        new LibrarySyncJob.Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals("Missed", DvrStore.get(app, id).getString("status"));
        // The follow-up sorts first in DvrStore.list. It links back to the missed entry through
        // series and starts exactly 24 hours after the original start, now minus 60,000 plus
        // 86,400,000 ms. The pending alarm must belong to it.
        JSONObject next = DvrStore.list(app).get(0);
        assertEquals("Scheduled", next.getString("status"));
        assertEquals(id, next.getString("series"));
        assertEquals(now - 60000 + 24L * 60 * 60 * 1000, next.getLong("start"));
        assertEquals(next.getString("id"), shadowOf(alarms().getNextScheduledAlarm().operation)
                .getSavedIntent().getStringExtra("id"));
    }

    @Test
    public void movieRecordsOnDemandInFull() throws Exception {
        MediaItem movie = movie("201", "The Quiet Harbour", "mp4");
        // saveMedia starts the Recorder itself, without an alarm, so runRecorder finds the started
        // service straight away.
        String id = DvrStore.saveMedia(app, movie);
        JSONObject entry = runRecorder(id);
        assertEquals("Ready", entry.getString("status"));
        // Titles saved this way are marked keep.
        assertTrue(entry.getBoolean("keep"));
        // The saved file must have the same length as the provider's copy for the same vod id and
        // extension.
        assertEquals(served("vod", "201", "mp4").length, DvrStore.playbackFile(app, id).length());
        try {
            // A second save of the same item must throw IOException with this exact message.
            // Returning normally reaches the AssertionError instead.
            DvrStore.saveMedia(app, movie);
            throw new AssertionError("a title is recorded once");
        } catch (java.io.IOException expected) {
            assertEquals("This title is already in DVR", expected.getMessage());
        }
    }

    @Test
    public void anHlsTitleRecordsItsAes128SegmentsDecrypted() throws Exception {
        MediaItem movie = movie("202", "Paper Lanterns", "m3u8");
        // The m3u8 extension asks for the provider's HLS form. The saved file must equal the
        // sample clip byte for byte, which holds only if the segment was fetched and decrypted.
        String id = DvrStore.saveMedia(app, movie);
        assertEquals("Ready", runRecorder(id).getString("status"));
        // The stand-in's HLS form of a title is the sample clip in one AES-128 segment.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/media/sample.ts")),
                Files.readAllBytes(DvrStore.playbackFile(app, id).toPath()));
    }

    @Test
    public void interruptedMovieDownloadResumesWithARangeRequest() throws Exception {
        MediaItem movie = movie("203", "Wrong Train Home", "mp4");
        String id = DvrStore.saveMedia(app, movie);
        // 1000 bytes left by an earlier run; marked so that a resumed download is told apart.
        File partial = new File(app.getFilesDir(), "voltix_dvr/" + id + ".mp4");
        partial.getParentFile().mkdirs();
        byte[] mark = new byte[1000];
        java.util.Arrays.fill(mark, (byte) 'X');
        Files.write(partial.toPath(), mark);
        assertEquals("Ready", runRecorder(id).getString("status"));
        byte[] sample = served("vod", "203", "mp4");
        byte[] saved = Files.readAllBytes(partial.toPath());
        assertEquals(sample.length, saved.length);
        // Byte 999 still being X proves that the first 1000 bytes were kept and not fetched again.
        // Byte 1000 and the last byte matching the served file, together with equal lengths, show
        // that the rest came from offset 1000 onward.
        assertEquals('X', saved[999]);
        assertEquals(sample[1000], saved[1000]);
        assertEquals(sample[sample.length - 1], saved[saved.length - 1]);
    }

    @Test
    public void watchedRecordingIsDeletedAtOnceOrAfterADay() throws Exception {
        // The variable names give the two outcomes: now is removed when watched, later is removed
        // at its deleteAt time.
        String now = recordNews(1000, false);
        File file = DvrStore.playbackFile(app, now);
        DvrStore.watched(app, now);
        // Without after24, watching removes both the file and the entry.
        assertFalse(file.exists());
        assertNull(DvrStore.get(app, now));

        String later = recordNews(1000, true);
        DvrStore.watched(app, later);
        // With after24 the entry survives watching, and the next alarm is set exactly at its
        // stored deleteAt.
        assertNotNull(DvrStore.playbackFile(app, later));
        long deleteAt = DvrStore.get(app, later).getLong("deleteAt");
        assertEquals(deleteAt, alarms().getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void localVideosTileOpensTheFolderBrowserAndTheTopBarOpensTheDvr() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings action built with 10 is run directly. Its started intent, used to build a
        // RecordingsActivity, must show the local folder chooser.
        new SettingsAction(settings, 10).run();
        Intent local = shadowOf(settings).getNextStartedActivity();
        RecordingsActivity browser = Robolectric.buildActivity(RecordingsActivity.class, local).setup().get();
        assertTrue(texts(browser.box).contains("Choose local video folder"));

        // Clicks each navigation target whose text is DVR. The cast assumes every target is a
        // TextView.
        for (View entry : settings.navigationTargets) {
            if ("DVR".equals(((TextView) entry).getText().toString())) entry.performClick();
        }
        Intent dvr = shadowOf(settings).getNextStartedActivity();
        assertEquals(RecordingsActivity.class.getName(), dvr.getComponent().getClassName());
        // A false or missing show_local means the recordings list opens, not the folder browser.
        assertFalse(dvr.getBooleanExtra("show_local", false));
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the view itself if it is a ListView, otherwise the
        // first ListView among its descendants, or null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String texts(View view) {
        // A TextView ends the walk on that branch. Every text found is followed by a newline, and
        // callers use contains, so a text may sit anywhere in the tree.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
