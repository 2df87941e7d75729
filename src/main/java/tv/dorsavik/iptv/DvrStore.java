/*
 * Keeps DVR recording entries as one JSON array in private shared preferences and moves each entry
 * through the statuses Scheduled, Starting, Recording, Ready, Failed and Missed. Scheduling
 * methods save an entry and arm an exact alarm. The nested Alarm receiver passes that alarm to
 * start(), which marks the entry Starting and launches the foreground Recorder service. Recorder
 * copies the provider stream into a file under the app's files directory, handling direct MPEG-TS,
 * HLS playlists with optional AES-128, and bundled assets, and then stores the outcome on the
 * entry. All reads and writes of the entry list and of the ACTIVE and STARTING sets happen while
 * holding LOCK. restore() re-arms alarms and settles running entries that have no recorder, and
 * Player plays a Ready file and reports completion to watched().
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.MediaItem;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DvrStore {
    /**
     * Free space kept on the recordings volume: 150 MiB, which is 157,286,400 bytes. Copying stops
     * when usable space drops below it, and record() needs a further 10 MiB free before it begins.
     */
    private static final long RESERVE = 150L * 1024 * 1024;
    /**
     * One day in milliseconds (86,400,000). It caps a program's length in schedule() and sets the
     * delay between watching and deletion in watched().
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The preferences file and key hold the whole entry list as a single JSON array string, so
     * every change rewrites the full list.
     */
    private static final String PREFS = "voltix_dvr";
    private static final String KEY = "entries";
    private static final String CHANNEL = "voltix_recording";
    /**
     * Intent actions for the two alarm kinds. Alarm.onReceive dispatches on them, and pending()
     * uses them to choose the data URI path.
     */
    private static final String START = "tv.nexa.offlinetest.dvr.START";
    private static final String EXPIRE = "tv.nexa.offlinetest.dvr.EXPIRE";
    /**
     * Guards every read-modify-write of the stored list and both id sets. Java monitors are
     * reentrant, so methods that already hold it can call get(), put(), list() and remove(), which
     * take it again.
     */
    private static final Object LOCK = new Object();
    /**
     * Ids whose recording a Recorder worker is running right now. They are added in onStartCommand
     * and removed after record() returns, and delete() and saveMedia() refuse to touch them.
     */
    private static final HashSet<String> ACTIVE = new HashSet<>();
    /**
     * Ids that start() has handed to the service but onStartCommand has not yet claimed. restore()
     * leaves them alone, and the service only stops itself when this set and ACTIVE are both
     * empty.
     */
    private static final HashSet<String> STARTING = new HashSet<>();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]", and any parse error gives an empty array, so unreadable stored
     * data behaves as no entries and is replaced by the next write.
     */
    private static JSONArray read(Context context) {
        try {
            return new JSONArray(prefs(context).getString(KEY, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Uses commit() rather than apply() so the save happens synchronously and a failed save
     * reaches the caller as an IOException.
     */
    private static void write(Context context, JSONArray array) throws IOException {
        if (!prefs(context).edit().putString(KEY, array.toString()).commit()) {
            throw new IOException("Unable to save recording details");
        }
    }

    /**
     * Accepts exactly 36 characters of lowercase hex digits and hyphens, the form
     * UUID.randomUUID().toString() produces. Ids that arrive in intents are checked with it before
     * they go into file names.
     */
    private static boolean valid(String id) {
        return id != null && id.matches("[0-9a-f-]{36}");
    }

    private static File directory(Context context) {
        return new File(context.getFilesDir(), "voltix_dvr");
    }

    /**
     * Both the id and the extension must match strict character classes, so neither can contain a
     * path separator or a dot. The resulting file therefore always sits directly in the recordings
     * directory. An empty extension, such as an entry with no "file" field, fails the check and
     * throws IllegalArgumentException.
     */
    private static File file(Context context, String id, String extension) {
        if (!valid(id) || extension == null || !extension.matches("[a-z0-9]{1,8}")) {
            throw new IllegalArgumentException("Invalid recording");
        }
        return new File(directory(context), id + "." + extension);
    }

    /**
     * Returns the local file only for a Ready entry whose stored extension is valid and whose file
     * exists. Every other case returns null instead of throwing.
     */
    public static File playbackFile(Context context, String id) {
        JSONObject entry = valid(id) ? get(context, id) : null;
        if (entry == null || !"Ready".equals(entry.optString("status"))) return null;
        try {
            File local = file(context, id, entry.optString("file"));
            return local.isFile() ? local : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Scans a fresh parse of the stored list, so the returned object is detached: changes to it
     * persist only once passed to put(). Returns null when no entry matches, and id must not be
     * null.
     */
    public static JSONObject get(Context context, String id) {
        synchronized (LOCK) {
            JSONArray entries = read(context);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && id.equals(entry.optString("id"))) return entry;
            }
            return null;
        }
    }

    /**
     * Returns the entries newest first, because put() appends new entries at the end. The result
     * is a snapshot, so callers can remove entries while iterating it.
     */
    public static ArrayList<JSONObject> list(Context context) {
        synchronized (LOCK) {
            JSONArray entries = read(context);
            ArrayList<JSONObject> result = new ArrayList<>();
            for (int i = entries.length() - 1; i >= 0; i--) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null) result.add(entry);
            }
            return result;
        }
    }

    /**
     * Upsert by id. It replaces the first entry with the same id in place, keeping its position
     * and so its place in list() order, or appends the entry when none matches, and then saves the
     * whole array.
     */
    private static void put(Context context, JSONObject updated) throws IOException {
        synchronized (LOCK) {
            JSONArray entries = read(context);
            String id = updated.optString("id");
            boolean replaced = false;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && id.equals(entry.optString("id"))) {
                    try {
                        // JSONArray.put(int, Object) declares JSONException. It is wrapped so that
                        // put() throws only IOException.
                        entries.put(i, updated);
                    } catch (Exception error) {
                        throw new IOException(error);
                    }
                    replaced = true;
                    break;
                }
            }
            if (!replaced) entries.put(updated);
            write(context, entries);
        }
    }

    /**
     * Each alarm gets a data URI built from its action and id, so PendingIntents for different
     * recordings, and for start versus expiry, never match each other even though all use request
     * code 0. FLAG_UPDATE_CURRENT makes a new alarm for the same pair replace the old one, and
     * cancel() rebuilds the same intent to find it.
     */
    private static PendingIntent pending(Context context, String action, String id) {
        Intent intent = new Intent(context, Alarm.class).setAction(action).setData(Uri.parse("voltix-dvr://" + (START.equals(action) ? "start/" : "expire/") + id)).putExtra("id", id);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Below API 31 exact alarms need no grant. From API 31 the answer comes from
     * AlarmManager.canScheduleExactAlarms().
     */
    private static boolean exactAllowed(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms();
    }

    /**
     * Schedules an exact wake-up alarm that also fires during Doze. A trigger time in the past is
     * moved to one second from now: an alarm due five minutes ago fires at now + 1000 ms. A
     * missing permission or a SecurityException becomes an IOException carrying the message shown
     * to the user.
     */
    private static void alarm(Context context, String action, String id, long triggerAt) throws IOException {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null || !exactAllowed(context)) throw new IOException("Allow alarms and reminders to schedule recordings");
        try {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.max(System.currentTimeMillis() + 1000, triggerAt),
                    pending(context, action, id));
        } catch (SecurityException error) {
            throw new IOException("Allow alarms and reminders to schedule recordings", error);
        }
    }

    /**
     * Cancels by rebuilding the matching PendingIntent. It does nothing if no such alarm was set.
     */
    private static void cancel(Context context, String action, String id) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) alarms.cancel(pending(context, action, id));
    }

    /**
     * Returns true straight away when exact alarms are allowed. Otherwise it shows a dialog
     * offering the system settings screen and returns false so the caller stops, and the user must
     * choose Record again after granting. If opening settings fails, a toast names the setting
     * instead, and a failure to show the dialog is ignored.
     */
    public static boolean askExact(Activity activity) {
        if (exactAllowed(activity)) return true;
        try {
            new CinemaDialog(activity).setTitle("Allow scheduled recordings").setMessage("Allow alarms and reminders for this app, then return and choose Record again.").setNegativeButton("Not now", null).setPositiveButton("Open settings", (dialog, which) -> {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())));
                } catch (Exception ignored) {
                    Toast.makeText(activity, "Open the app's Alarms and reminders setting to allow recording.", Toast.LENGTH_LONG).show();
                }
            }).show();
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Validates the request, saves a new Scheduled entry, and then arms its start alarm at start
     * minus the "before" padding: a 20:00 program with 5 minutes of padding alarms at 19:55.
     * "series" is set to the entry's own id, and nextDaily() copies carry it on, so a daily group
     * can be found by that field.
     */
    public static String schedule(Context context, String channelId, String channel, String title, long start, long end, int before, int after, boolean daily, boolean after24) throws Exception {
        // Rejects an invalid channel id, an empty or reversed window, a program that has already
        // ended, and a program longer than one day.
        if (!validStream(channelId) || end <= start || end <= System.currentTimeMillis() || end - start > DAY) throw new IOException("This program can no longer be recorded");
        if (before < 0 || before > 120 || after < 0 || after > 120) throw new IOException("Padding must be between 0 and 120 minutes");
        if (!exactAllowed(context)) throw new IOException("Allow alarms and reminders to schedule recordings");
        JSONObject entry = new JSONObject();
        String id = UUID.randomUUID().toString();
        entry.put("id", id).put("channelId", channelId).put("channel", channel).put("title", title)
                .put("start", start).put("end", end).put("before", before).put("after", after)
                .put("daily", daily).put("series", id).put("after24", after24).put("status", "Scheduled");
        put(context, entry);
        try {
            // The 60000L literal makes the minutes-to-milliseconds product long arithmetic.
            alarm(context, START, id, start - before * 60000L);
        } catch (Exception error) {
            // Rolls back the saved entry when arming fails, so no Scheduled entry is left without
            // an alarm.
            remove(context, id);
            throw error;
        }
        return id;
    }

    /**
     * Starts downloading a movie or series title at once, with no alarm. An existing entry for the
     * same media id and type counts as a duplicate unless it Failed; a Failed one is reset to
     * Scheduled with a fresh window and reused, as long as no recorder holds it. New entries get
     * keep=true, so watched() never deletes them.
     */
    public static String saveMedia(Context context, MediaItem item) throws Exception {
        if (item == null || !("vod".equals(item.type) || "series".equals(item.type)) || !validStream(item.itemId))
            throw new IOException("This title cannot be recorded");
        // The extension is lower-cased, and anything other than 1 to 8 lowercase letters or
        // digits, including a missing value, falls back to mp4.
        String ext = item.extension == null ? "" : item.extension.toLowerCase(Locale.ROOT);
        if (!ext.matches("[a-z0-9]{1,8}")) ext = "mp4";
        synchronized (LOCK) {
            for (JSONObject entry : list(context)) {
                String status = entry.optString("status");
                if (item.itemId.equals(entry.optString("mediaId")) && item.type.equals(entry.optString("mediaType"))) {
                    if (!"Failed".equals(status)) throw new IOException("This title is already in DVR");
                    if (ACTIVE.contains(entry.optString("id"))) throw new IOException("Please try again in a moment");
                    // The Recorder treats "end" plus the "after" padding as its deadline, so
                    // setting "end" seven days ahead gives the download a week to finish.
                    entry.put("status", "Scheduled")
                            .put("end", System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000);
                    entry.remove("error");
                    put(context, entry);
                    start(context, entry.optString("id"));
                    return entry.optString("id");
                }
            }
            long now = System.currentTimeMillis();
            String id = UUID.randomUUID().toString();
            put(context, new JSONObject().put("id", id).put("series", id)
                    .put("mediaId", item.itemId).put("mediaType", item.type).put("mediaExt", ext)
                    .put("title", item.name)
                    .put("channel", "vod".equals(item.type) ? "Movies" : "Series")
                    .put("start", now).put("end", now + 7L * 24 * 60 * 60 * 1000)
                    .put("keep", true).put("status", "Scheduled"));
            start(context, id);
            // start() reports problems by setting status Failed rather than throwing. The entry is
            // re-read so that its error text reaches the caller as an exception.
            JSONObject entry = get(context, id);
            if (entry != null && "Failed".equals(entry.optString("status")))
                throw new IOException(entry.optString("error", "Could not start recording"));
            return id;
        }
    }

    /**
     * Changes the padding, daily and after24 options of an entry found by oldId, or else of a
     * Scheduled, Starting or Recording entry on the same channel with exactly the same start and
     * end. With no match it creates a new recording through schedule(). Finished entries cannot be
     * edited.
     */
    public static String saveOptions(Context context, String oldId, String channelId,
                              String channel, String title, long start, long end,
                              int before, int after, boolean daily, boolean after24) throws Exception {
        synchronized (LOCK) {
            JSONObject old = oldId == null ? null : get(context, oldId);
            if (old == null) {
                // Reuse a pending or running entry for the same airing.
                for (JSONObject entry : list(context)) {
                    String status = entry.optString("status");
                    if (channelId.equals(entry.optString("channelId"))
                            && start == entry.optLong("start") && end == entry.optLong("end")
                            && ("Scheduled".equals(status) || "Starting".equals(status)
                            || "Recording".equals(status))) {
                        old = entry;
                        break;
                    }
                }
            }
            if (old == null) return schedule(context, channelId, channel, title, start, end,
                    before, after, daily, after24);

            String id = old.optString("id");
            String status = old.optString("status");
            String series = old.optString("series");
            // The edit path does not go through schedule(), so it repeats the padding bounds check
            // here.
            if (before < 0 || before > 120 || after < 0 || after > 120)
                throw new IOException("Padding must be between 0 and 120 minutes");
            // Only a Scheduled entry is still waiting for its start alarm. A Starting or Recording
            // entry picks up a changed "after" value through currentEnd(), which the recorder
            // re-reads while it copies.
            boolean scheduled = "Scheduled".equals(status);
            if (!scheduled && !"Starting".equals(status) && !"Recording".equals(status))
                throw new IOException("This recording has already finished");

            boolean wasDaily = old.optBoolean("daily");
            old.put("before", before).put("after", after).put("daily", daily)
                    .put("after24", after24);
            // Re-arms using the start argument minus the new padding. FLAG_UPDATE_CURRENT replaces
            // the alarm already set for this id.
            if (scheduled) alarm(context, START, id, start - before * 60000L);
            // A running entry passed through start(), which made the next-day copy only if it was
            // daily at that point. Turning daily on now creates and arms that copy. Turning it off
            // deletes the Scheduled copies of the series and cancels their alarms.
            if (!scheduled && wasDaily != daily) {
                if (daily) {
                    // nextDaily() reads "daily" from old, which was just set to true, so it
                    // returns a copy here.
                    JSONObject next = nextDaily(old);
                    if (next != null) {
                        // Arm the next occurrence of an airing that is already running.
                        String nextId = next.optString("id");
                        // The copy's alarm is armed before the copy is saved, so if arming throws,
                        // no unarmed copy is stored.
                        alarm(context, START, nextId,
                                next.optLong("start") - before * 60000L);
                        put(context, next);
                    }
                } else {
                    for (JSONObject entry : list(context)) {
                        if (series.equals(entry.optString("series"))
                                && !id.equals(entry.optString("id"))
                                && "Scheduled".equals(entry.optString("status"))) {
                            cancel(context, START, entry.optString("id"));
                            remove(context, entry.optString("id"));
                        }
                    }
                }
            }
            // Pushes the new options to every other Scheduled entry of the series and re-arms each
            // alarm from that entry's own start. The fresh list() includes a copy saved just
            // above.
            if (daily) {
                // Apply the new options to the remaining daily occurrences.
                for (JSONObject entry : list(context)) {
                    if (series.equals(entry.optString("series"))
                            && !id.equals(entry.optString("id"))
                            && "Scheduled".equals(entry.optString("status"))) {
                        entry.put("before", before).put("after", after)
                                .put("after24", after24);
                        alarm(context, START, entry.optString("id"),
                                entry.optLong("start") - before * 60000L);
                        put(context, entry);
                    }
                }
            }
            // The edited entry is saved last, so until this point the changes on old exist only in
            // memory. If an alarm call above throws, the stored entry keeps its previous options,
            // while alarms already re-armed stay as they are.
            put(context, old);
            return id;
        }
    }

    /**
     * Allows 1 to 128 letters, digits, underscores or hyphens. It is applied to channel and media
     * ids before they are passed to Account.streamUrl().
     */
    private static boolean validStream(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * Returns null unless the entry is daily. Otherwise it returns a copy moved one calendar day
     * later in the default time zone, with the same duration, a new id, status Scheduled, and no
     * file, watchedAt or error. Series and options are copied, so the copy joins the same group.
     * For example, 21:00 to 22:00 becomes 21:00 to 22:00 on the next day, even across a 23-hour or
     * 25-hour day.
     */
    private static JSONObject nextDaily(JSONObject old) throws Exception {
        if (!old.optBoolean("daily")) return null;
        Calendar next = Calendar.getInstance();
        // Preserve the local wall-clock time across DST transitions instead of
        // adding a fixed 24-hour interval to the millisecond start.
        next.setTimeInMillis(old.optLong("start"));
        next.add(Calendar.DAY_OF_YEAR, 1);
        long start = next.getTimeInMillis();
        // Round-trips through a string to make a deep copy, so edits to the copy leave old
        // untouched.
        JSONObject entry = new JSONObject(old.toString());
        entry.put("id", UUID.randomUUID().toString()).put("start", start)
                .put("end", start + (old.optLong("end") - old.optLong("start")))
                .put("status", "Scheduled");
        entry.remove("file");
        entry.remove("watchedAt");
        entry.remove("error");
        return entry;
    }

    /**
     * Acts only on a Scheduled entry, so a repeated alarm or a second call does nothing once the
     * entry has moved to Starting. For a daily entry it first saves and arms the next day's copy,
     * which keeps the series going even if this run fails. The "resuming" flag set by restore()
     * skips that step, because the copy was already made when the run first started.
     */
    private static void start(Context context, String id) {
        synchronized (LOCK) {
            JSONObject entry = get(context, id);
            if (entry == null || !"Scheduled".equals(entry.optString("status"))) return;
            try {
                JSONObject next = entry.optBoolean("resuming") ? null : nextDaily(entry);
                if (next != null) {
                    put(context, next);
                    alarm(context, START, next.optString("id"),
                            next.optLong("start") - next.optInt("before") * 60000L);
                }
                entry.remove("resuming");
                entry.put("status", "Starting");
                put(context, entry);
                Intent service = new Intent(context, Recorder.class).putExtra("id", id);
                // Keeps restore() from treating the entry as stale until the
                // service picks it up.
                STARTING.add(id);
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(service);
                else context.startService(service);
            } catch (Exception error) {
                STARTING.remove(id);
                fail(context, id, "Could not start the recording");
            }
        }
    }

    /**
     * Best effort: it sets Failed with the error text, does nothing when the entry is gone, and
     * ignores any exception.
     */
    private static void fail(Context context, String id, String error) {
        synchronized (LOCK) {
            try {
                JSONObject entry = get(context, id);
                if (entry != null) {
                    entry.put("status", "Failed").put("error", error);
                    put(context, entry);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Brings every entry back in line with alarms and running recorders. A Scheduled entry whose
     * window, including the "after" padding, has passed becomes Missed, and any other Scheduled
     * entry has its alarm re-armed. A Starting or Recording entry that no recorder owns resumes if
     * its window is still open, or is settled from whatever file exists. A Ready, Failed or Missed
     * entry with a deadline is deleted when due or has its expiry alarm re-armed. Errors are
     * ignored per entry, so one bad entry does not stop the rest.
     */
    public static void restore(Context context) {
        synchronized (LOCK) {
            for (JSONObject entry : list(context)) {
                String id = entry.optString("id");
                String status = entry.optString("status");
                try {
                    if ("Scheduled".equals(status)) {
                        if (entry.optLong("end") + entry.optInt("after") * 60000L <= System.currentTimeMillis()) {
                            entry.put("status", "Missed").put("error", "The TV was unavailable at recording time");
                            put(context, entry);
                            JSONObject next = nextDaily(entry);
                            // Skips every occurrence that has also passed. For a daily 20:00 to
                            // 21:00 recording last due three days ago, the loop steps past the two
                            // later missed days and keeps the first occurrence that still ends in
                            // the future.
                            while (next != null && next.optLong("end") + next.optInt("after") * 60000L <= System.currentTimeMillis())
                                next = nextDaily(next);
                            if (next != null) {
                                put(context, next);
                                alarm(context, START, next.optString("id"),
                                        next.optLong("start") - next.optInt("before") * 60000L);
                            }
                        } else {
                            alarm(context, START, id, entry.optLong("start") - entry.optInt("before") * 60000L);
                        }
                    } else if ("Recording".equals(status) || "Starting".equals(status)) {
                        // Entries this process is recording or about to start are left alone.
                        if (ACTIVE.contains(id) || STARTING.contains(id)) continue;
                        // A running entry without a recorder resumes while its
                        // window is still open; otherwise its file is kept.
                        if (entry.optLong("end") + entry.optInt("after") * 60000L > System.currentTimeMillis()) {
                            // "resuming" makes start() skip creating another daily copy. The alarm
                            // for now is moved to one second ahead, and for a live ts recording
                            // record() then appends to the file already written.
                            entry.put("status", "Scheduled").put("resuming", true);
                            put(context, entry);
                            alarm(context, START, id, System.currentTimeMillis());
                        } else {
                            File output = null;
                            try {
                                output = file(context, id, entry.optString("file"));
                            } catch (Exception ignored) {}
                            // An interrupted run with a non-empty file is kept as Ready, with the
                            // interruption noted in "error"; an empty or missing file becomes
                            // Failed. This also applies to media downloads.
                            if (output != null && output.isFile() && output.length() > 0) {
                                entry.put("status", "Ready").put("bytes", output.length())
                                        .put("error", "Recording was interrupted");
                                put(context, entry);
                            } else {
                                fail(context, id, "Recording was interrupted");
                            }
                        }
                    } else if (entry.optLong("deleteAt", 0) > 0) {
                        long deleteAt = entry.optLong("deleteAt");
                        if (deleteAt <= System.currentTimeMillis()) deleteFileAndEntry(context, id);
                        else alarm(context, EXPIRE, id, deleteAt);
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Saves the list without any entry carrying this id. It does not touch alarms or files, so
     * callers cancel alarms themselves.
     */
    private static void remove(Context context, String id) throws IOException {
        synchronized (LOCK) {
            JSONArray entries = read(context);
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && !id.equals(entry.optString("id"))) filtered.put(entry);
            }
            write(context, filtered);
        }
    }

    /**
     * Does nothing for an unknown id and refuses while a recorder is writing the file. Deleting a
     * daily entry also removes every still-Scheduled entry of its series and cancels those alarms,
     * so the series stops. Then this entry's start and expiry alarms are cancelled and its file
     * and entry removed.
     */
    public static void delete(Context context, String id) throws IOException {
        synchronized (LOCK) {
            JSONObject entry = get(context, id);
            if (entry == null) return;
            if (ACTIVE.contains(id)) throw new IOException("Wait until the recording finishes before deleting it");
            String series = entry.optString("series");
            if (entry.optBoolean("daily")) {
                for (JSONObject other : list(context)) {
                    if (series.equals(other.optString("series")) && "Scheduled".equals(other.optString("status"))) {
                        cancel(context, START, other.optString("id"));
                        remove(context, other.optString("id"));
                    }
                }
            }
            cancel(context, START, id);
            cancel(context, EXPIRE, id);
            deleteFileAndEntry(context, id);
        }
    }

    /**
     * Every caller holds LOCK. The file goes first and the entry second, so if the file cannot be
     * deleted the entry stays and still points at it. An entry without a "file" field is simply
     * dropped.
     */
    private static void deleteFileAndEntry(Context context, String id) throws IOException {
        JSONObject entry = get(context, id);
        if (entry == null) return;
        String name = entry.optString("file", "");
        if (!name.isEmpty()) {
            // If the stored extension is not valid, file() throws IllegalArgumentException, which
            // is not caught here and reaches the caller unchecked.
            File output = file(context, id, name);
            // Do not remove the metadata while a recoverable local file remains.
            if (output.exists() && !output.delete()) throw new IOException("Could not remove the recording from storage");
        }
        remove(context, id);
    }

    /**
     * Only the first completion counts, because watchedAt is set afterwards. Entries with keep,
     * which is every media download, are never deleted. Without after24 the recording is deleted
     * at once; with it, a deadline one day later is stored and an expiry alarm armed.
     */
    public static void watched(Context context, String id) throws IOException {
        synchronized (LOCK) {
            JSONObject entry = get(context, id);
            if (entry == null || entry.optLong("watchedAt", 0) > 0) return;
            if (entry.optBoolean("keep")) return;
            if (!entry.optBoolean("after24")) {
                deleteFileAndEntry(context, id);
                return;
            }
            long watchedAt = System.currentTimeMillis();
            // Store the deadline before scheduling the alarm so that
            // restore() can reschedule it.
            long deleteAt;
            try {
                entry.put("watchedAt", watchedAt).put("deleteAt", deleteAt = watchedAt + DAY);
            } catch (Exception error) {
                throw new IOException(error);
            }
            put(context, entry);
            try {
                alarm(context, EXPIRE, id, deleteAt);
            } catch (IOException ignored) {
                // When exact alarms are unavailable, it falls back to an inexact alarm that may
                // fire late. Both Alarm and restore() compare deleteAt with the clock before
                // deleting.
                AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarms != null)
                    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deleteAt,
                            pending(context, EXPIRE, id));
            }
        }
    }

    /**
     * Handles both alarm kinds after checking the id extra. START hands over to start(). EXPIRE
     * deletes only when the entry still has a deleteAt that has passed, so an early or stale
     * broadcast changes nothing.
     */
    public static final class Alarm extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String id = intent.getStringExtra("id");
            if (!valid(id)) return;
            if (START.equals(intent.getAction())) {
                start(context, id);
            } else if (EXPIRE.equals(intent.getAction())) {
                synchronized (LOCK) {
                    try {
                        JSONObject entry = DvrStore.get(context, id);
                        if (entry != null && entry.optLong("deleteAt", 0) > 0
                                && entry.optLong("deleteAt") <= System.currentTimeMillis())
                            deleteFileAndEntry(context, id);
                    } catch (IOException ignored) {}
                }
            }
        }
    }

    /**
     * Foreground service that runs each recording on its own thread from a cached pool, so several
     * recordings can run at once. timedOut is the shared stop flag that every copy loop polls.
     */
    public static final class Recorder extends Service {
        private final ExecutorService workers = Executors.newCachedThreadPool();
        /**
         * volatile because the main thread sets it while worker threads read it.
         */
        private volatile boolean timedOut;

        @Override public IBinder onBind(Intent intent) { return null; }

        /**
         * From API 26 a notification must name an existing channel, so the low-importance channel
         * is created before any startForeground call.
         */
        @Override public void onCreate() {
            super.onCreate();
            if (Build.VERSION.SDK_INT >= 26) ((NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Recordings", NotificationManager.IMPORTANCE_LOW));
        }

        /**
         * A missing or invalid id stops just this start request. Otherwise the service enters the
         * foreground first, because startForegroundService requires it, then moves the id from
         * STARTING to ACTIVE and runs record() on a worker. A second start for an id already in
         * ACTIVE is dropped. START_NOT_STICKY means the system does not redeliver the intent, and
         * entries left running are settled by restore().
         */
        @Override public int onStartCommand(Intent intent, int flags, int startId) {
            String id = intent == null ? null : intent.getStringExtra("id");
            if (!valid(id)) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            Notification notification = (Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CHANNEL)
                    : new Notification.Builder(this))
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("Recording a TV program")
                    .setContentText("Saving to this TV")
                    .setOngoing(true).build();
            // Every recording uses the same notification id, so one ongoing notification stands
            // for all of them.
            startForeground(4021, notification);
            synchronized (LOCK) {
                STARTING.remove(id);
                if (!ACTIVE.add(id)) return START_NOT_STICKY;
            }
            // After record() returns, the id leaves ACTIVE and the service stops only when nothing
            // is running or starting. The check runs under the same LOCK that start() holds while
            // adding to STARTING.
            workers.execute(() -> {
                record(this, id);
                synchronized (LOCK) {
                    ACTIVE.remove(id);
                    if (ACTIVE.isEmpty() && STARTING.isEmpty()) stopSelf();
                }
            });
            return START_NOT_STICKY;
        }

        /**
         * shutdownNow() interrupts the workers, so a worker in Thread.sleep gets
         * InterruptedException, and timedOut ends the copy loops.
         */
        @Override public void onDestroy() {
            timedOut = true;
            workers.shutdownNow();
            super.onDestroy();
        }

        @Override public void onTimeout(int startId, int fgsType) {
            // Ask running recordings to stop before the system stops the service.
            timedOut = true;
            stopSelf();
        }

        /**
         * Both the connect timeout and the read timeout are 15 seconds, and HttpURLConnection
         * follows redirects within the same protocol.
         */
        private static HttpURLConnection connect(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            // Bound every read so a stalled socket cannot block the recording.
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "ExampleTV/1.0 (Android)");
            return connection;
        }

        /**
         * Tries each start offset from 0 to 187 and needs the sync byte at offset, offset + 188
         * and offset + 376, all below length. With a 564-byte header every offset is tried; with
         * 400 bytes only offsets 0 to 23 are.
         */
        private static boolean isTransportStream(byte[] bytes, int length) {
            // Look for three consecutive 188-byte packets starting with the 0x47 sync byte.
            for (int offset = 0; offset < 188; offset++) {
                if (offset + 188 * 2 >= length) break;
                if ((bytes[offset] & 0xff) == 0x47 && (bytes[offset + 188] & 0xff) == 0x47
                        && (bytes[offset + 188 * 2] & 0xff) == 0x47) return true;
            }
            return false;
        }

        /**
         * Reads the whole body into memory and fails on any status other than 200, or as soon as
         * the total would pass limit. The connection is disconnected on every path.
         */
        private static byte[] fetch(URL url, int limit) throws IOException {
            HttpURLConnection connection = connect(url);
            try {
                if (connection.getResponseCode() != 200)
                    throw new IOException("The provider could not supply a recording segment");
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > limit) throw new IOException("A recording segment is too large");
                        output.write(buffer, 0, read);
                    }
                    return output.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads an HLS attribute list after the first colon. Group 1 holds a quoted value and
         * group 2 an unquoted value running up to the next comma. Anchoring the match to the start
         * of the list or to a comma stops a name from matching the tail of a longer attribute
         * name. Returns null when the attribute is absent.
         */
        private static String attribute(String line, String name) {
            // Match the attribute name only at the start of a list item.
            Matcher matcher = Pattern.compile("(?:^|,)" + name + "=(?:\"([^\"]*)\"|([^,]*))")
                    .matcher(line.substring(line.indexOf(':') + 1));
            return matcher.find()
                    ? (matcher.group(1) != null ? matcher.group(1) : matcher.group(2))
                    : null;
        }

        /**
         * Builds the 16-byte AES-128 IV. Without an IV attribute, the media sequence number is
         * written big-endian into the last 8 bytes: sequence 258 puts 0x01 and 0x02 in bytes 14
         * and 15. A hex IV, with an optional 0x prefix, is padded to even length and
         * right-aligned, so "abc" becomes "0abc" and fills bytes 14 and 15 with 0x0a and 0xbc.
         */
        private static byte[] ivFor(String encoded, long seq) throws IOException {
            byte[] iv = new byte[16];
            if (encoded == null || encoded.isEmpty()) {
                for (int i = iv.length - 1; i >= 8; i--) {
                    iv[i] = (byte) seq;
                    seq >>>= 8;
                }
                return iv;
            }
            if (encoded.startsWith("0x") || encoded.startsWith("0X")) encoded = encoded.substring(2);
            if (encoded.length() > 32 || !encoded.matches("[0-9a-fA-F]+")) throw new IOException("Invalid encrypted stream");
            if ((encoded.length() & 1) != 0) encoded = "0" + encoded;
            int start = 16 - encoded.length() / 2;
            for (int i = 0; i < encoded.length(); i += 2)
                iv[start + i / 2] = (byte) Integer.parseInt(encoded.substring(i, i + 2), 16);
            return iv;
        }

        /**
         * Polls a playlist until the deadline, re-read from the entry on each loop, passes or
         * timedOut is set. A master playlist is followed to its first variant, at most three hops.
         * A media playlist is walked line by line, and each new segment is decrypted if needed,
         * checked to be MPEG-TS and appended to output. The caller's seen set, keyed by sequence
         * number and absolute URL, stops a segment from being written twice across polls and
         * reconnects. ENDLIST ends the loop with ended=true.
         */
        private HlsResult recordHls(URL start, FileOutputStream output, long stop,
                                    File directory, String id, HashSet<String> seen) throws Exception {
            HlsResult summary = new HlsResult();
            URL url = start;
            int redirects = 0;
            while (System.currentTimeMillis() < (stop = currentEnd(this, id, stop)) && !timedOut) {
                String playlistText = new String(fetch(url, 1024 * 1024), "UTF-8");
                if (!playlistText.startsWith("#EXTM3U"))
                    throw new IOException("The provider returned an invalid stream playlist");

                // The split accepts both LF and CRLF line endings.
                String[] lines = playlistText.split("\\r?\\n");
                URL variant = null;
                boolean expectVariant = false;
                for (String raw : lines) {
                    String line = raw.trim();
                    if (line.startsWith("#EXT-X-STREAM-INF:")) expectVariant = true;
                    else if (expectVariant && !line.isEmpty() && !line.startsWith("#")) {
                        variant = new URL(url, line);
                        break;
                    }
                }
                if (variant != null) {
                    if (++redirects > 3) throw new IOException("Too many stream playlist redirects");
                    url = variant;
                    continue;
                }
                // Init sections and byte ranges are rejected because segments are only
                // concatenated whole.
                if (playlistText.contains("#EXT-X-MAP:") || playlistText.contains("#EXT-X-BYTERANGE:"))
                    throw new IOException("This HLS stream format is not supported for recording");

                // Without a MEDIA-SEQUENCE tag numbering starts at 0; without TARGETDURATION the
                // poll delay assumes 6 seconds.
                long sequence = 0;
                int targetDuration = 6;
                boolean encrypted = false;
                boolean ended = false;
                String keyUri = null;
                String keyIv = null;
                for (String raw : lines) {
                    String line = raw.trim();
                    if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                        try {
                            sequence = Long.parseLong(line.substring(line.indexOf(':') + 1));
                        } catch (NumberFormatException error) {
                            throw new IOException("Invalid stream sequence");
                        }
                    } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                        try {
                            targetDuration = Integer.parseInt(line.substring(line.indexOf(':') + 1));
                        } catch (NumberFormatException ignored) {}
                    } else if (line.startsWith("#EXT-X-KEY:")) {
                        String keyMethod = attribute(line, "METHOD");
                        if ("NONE".equals(keyMethod)) {
                            encrypted = false;
                            keyUri = null;
                            keyIv = null;
                        } else if ("AES-128".equals(keyMethod)) {
                            encrypted = true;
                            keyUri = attribute(line, "URI");
                            keyIv = attribute(line, "IV");
                            if (keyUri == null) throw new IOException("Missing stream decryption key");
                        } else {
                            throw new IOException("This encrypted stream is not supported for recording");
                        }
                    } else if ("#EXT-X-ENDLIST".equals(line)) {
                        ended = true;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Resolved against the current playlist URL, which after a variant hop is
                        // the variant's URL.
                        URL segment = new URL(url, line);
                        String key = sequence + ":" + segment.toString();
                        // The storage check and the download run only for segments not already
                        // seen, while the sequence still advances for seen ones so numbering and
                        // the default IV stay aligned.
                        if (seen.add(key)) {
                            if (directory.getUsableSpace() < RESERVE)
                                throw new IOException("Recording stopped because the TV is low on storage");
                            byte[] data = fetch(segment, 32 * 1024 * 1024);
                            if (encrypted) {
                                // The key is fetched again for each segment, capped at 1024 bytes,
                                // and must be exactly 16 bytes long.
                                byte[] keyBytes = fetch(new URL(url, keyUri), 1024);
                                if (keyBytes.length != 16)
                                    throw new IOException("Invalid stream decryption key");
                                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                                cipher.init(Cipher.DECRYPT_MODE,
                                        new SecretKeySpec(keyBytes, "AES"),
                                        new IvParameterSpec(ivFor(keyIv, sequence)));
                                data = cipher.doFinal(data);
                            }
                            // Only the first 564 bytes of the segment, after decryption, are
                            // checked for TS packet framing.
                            if (!isTransportStream(data, Math.min(data.length, 188 * 3)))
                                throw new IOException("This HLS segment is not MPEG-TS video");
                            output.write(data);
                            summary.bytes += data.length;
                        }
                        sequence++;
                    }
                }
                if (ended) {
                    summary.ended = true;
                    break;
                }
                // Polls at half the target duration, clamped to between 1 and 10 seconds: a
                // 6-second target gives 3000 ms and a 30-second target gives 10000 ms. The sleep
                // never runs past the deadline and is at least 1 ms.
                long pollDelay = Math.min(10000,
                        Math.max(1000, (long) targetDuration * 500));
                Thread.sleep(Math.min(pollDelay,
                        Math.max(1, stop - System.currentTimeMillis())));
            }
            return summary;
        }

        /**
         * Bytes written during one recordHls() call, and whether the playlist reached ENDLIST.
         */
        private static final class HlsResult {
            long bytes;
            boolean ended;
        }

        /**
         * Re-reads the entry so that end or "after" changes made through saveOptions() take effect
         * during a recording: end 21:00 with after 10 gives 21:10. If the entry has been removed,
         * the fallback is returned unchanged.
         */
        private long currentEnd(Context context, String id, long fallbackEnd) {
            JSONObject entry = DvrStore.get(context, id);
            return entry == null ? fallbackEnd
                    : entry.optLong("end") + entry.optInt("after") * 60000L;
        }

        /**
         * Runs one recording on a worker thread. It loads the entry, works out the deadline,
         * checks storage and the provider account, then takes either the media download path (vod
         * or series) or the live channel path. Success stores Ready, and the catch stores Failed,
         * or Ready with an error for a partial live recording. The wake lock is released in
         * finally.
         */
        private void record(Context context, String id) {
            File output = null;
            PowerManager.WakeLock lock = null;
            // Declared before the try because the catch below reads it.
            boolean media = false;
            try {
                JSONObject entry = DvrStore.get(context, id);
                if (entry == null) return;
                media = "vod".equals(entry.optString("mediaType"))
                        || "series".equals(entry.optString("mediaType"));
                // The deadline is "end" plus the "after" padding in milliseconds.
                long stop = entry.optLong("end") + entry.optInt("after") * 60000L;
                if (stop <= System.currentTimeMillis())
                    throw new IOException("Recording time has already passed");
                File directory = directory(context);
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IOException("Cannot create recordings folder");
                // Starting needs 10 MiB of free space above the reserve, while a running copy only
                // stops below the reserve itself.
                if (directory.getUsableSpace() < RESERVE + 10 * 1024 * 1024)
                    throw new IOException("Not enough free storage on the TV");
                Account account = Account.current(context);
                if (account == null) throw new IOException("No TV provider is connected");
                if (media) {
                    String ext = entry.optString("mediaExt", "mp4");
                    String url = account.streamUrl(entry.optString("mediaType"), entry.optString("mediaId"), ext);
                    boolean local = url.startsWith("asset:///");
                    if (local) ext = "mp4";
                    else if ("m3u8".equals(ext)) ext = "ts";
                    output = file(context, id, ext);
                    // Saving Recording and the file extension before any bytes are written lets
                    // restore() and the catch block find a partial file. The entry is re-read
                    // under LOCK so edits made meanwhile are kept, and a deleted entry ends the
                    // run here.
                    synchronized (LOCK) {
                        entry = DvrStore.get(context, id);
                        if (entry == null) return;
                        entry.put("status", "Recording").put("file", ext);
                        put(context, entry);
                    }
                    PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running while copying, with a 24-hour
                    // timeout as an upper bound.
                    if (power != null) { lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sample:recording"); lock.acquire(24 * 60 * 60 * 1000L); }
                    if (local) {
                        try (InputStream asset = getAssets().open(url.substring("asset:///".length()));
                             FileOutputStream file = new FileOutputStream(output)) {
                            byte[] buffer = new byte[65536];
                            int read;
                            // The asset copy stops early once timedOut is set, and the check after
                            // the copy then fails the download.
                            while (!timedOut && (read = asset.read(buffer)) != -1)
                                file.write(buffer, 0, read);
                            file.flush();
                            file.getFD().sync();
                        }
                    } else {
                    URL source = new URL(url);
                    // Bytes left by an earlier attempt for this id. For non-HLS titles they are
                    // requested again as a Range starting at that offset.
                    long resume = output.isFile() ? output.length() : 0;
                    HttpURLConnection connection = connect(source);
                    if (resume > 0 && !"m3u8".equals(entry.optString("mediaExt")))
                        connection.setRequestProperty("Range", "bytes=" + resume + "-");
                    try {
                        int code = connection.getResponseCode();
                        if (code != 200 && code != 206)
                            throw new IOException("The provider did not allow this title to be recorded");
                        // A 206 reply must start at the resume offset, or appending would misplace
                        // the data. A 200 reply makes append false, so the file is rewritten from
                        // the start.
                        if (code == 206 && resume > 0) {
                            String range = connection.getHeaderField("Content-Range");
                            if (range == null || !range.startsWith("bytes " + resume + "-"))
                                throw new IOException("The provider returned an invalid recording range");
                        }
                        String contentType = connection.getContentType();
                        // HLS is detected from the stored extension or from a Content-Type
                        // containing "mpegurl", such as application/vnd.apple.mpegurl.
                        boolean hls = "m3u8".equals(entry.optString("mediaExt"))
                                || (contentType != null && contentType.toLowerCase(Locale.ROOT)
                                        .contains("mpegurl"));
                        if (hls) {
                            // getURL() returns the address after redirects, so relative playlist
                            // entries resolve correctly. Nulling the connection keeps the finally
                            // block from disconnecting it a second time.
                            URL playlist = connection.getURL();
                            connection.disconnect();
                            connection = null;
                            // HLS segments are stored as a fresh MPEG-TS file.
                            output = file(context, id, "ts");
                            synchronized (LOCK) {
                                entry = DvrStore.get(context, id);
                                if (entry == null) return;
                                entry.put("file", "ts");
                                put(context, entry);
                            }
                            try (FileOutputStream file = new FileOutputStream(output)) {
                                // The file was opened without append, so a fresh seen set makes
                                // every segment be written again.
                                HashSet<String> hlsSeen = new HashSet<>();
                                HlsResult hls_ = recordHls(playlist, file, stop, directory, id, hlsSeen);
                                file.flush();
                                file.getFD().sync();
                                // A title's playlist must reach ENDLIST; stopping at the deadline
                                // or on timeout before that fails the download.
                                if (!hls_.ended) throw new IOException("The stream ended before the program finished");
                            }
                        } else {
                        // Appends only when the server honoured the Range request.
                        boolean append = resume > 0 && code == 206;
                        long copied = 0;
                        // getContentLengthLong() is -1 when the length is unknown, and the
                        // short-read check is then skipped. For a 206 reply it is the length of
                        // the remaining part, which is what copied counts.
                        long expected = connection.getContentLengthLong();
                        try (InputStream network = new BufferedInputStream(connection.getInputStream());
                             FileOutputStream file = new FileOutputStream(output, append)) {
                            byte[] buffer = new byte[65536];
                            long lastSpaceCheck = copied;
                            int read;
                            while (!timedOut && (read = network.read(buffer)) != -1) {
                                if (read == 0) continue;
                                file.write(buffer, 0, read);
                                copied += read;
                                // Free space is checked again every 8 MiB rather than on every
                                // read.
                                if (copied - lastSpaceCheck > 8L * 1024 * 1024) {
                                    if (directory.getUsableSpace() < RESERVE)
                                        throw new IOException("Recording stopped because the TV is low on storage");
                                    lastSpaceCheck = copied;
                                }
                            }
                            file.flush();
                            file.getFD().sync();
                        }
                        if (expected >= 0 && copied < expected)
                            throw new IOException("The stream ended before the program finished");
                        }
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                    }
                    // A download cut short by timedOut is never marked Ready here; the catch fails
                    // it and leaves the partial file, which a later saveMedia() retry can resume
                    // through a Range request.
                    if (timedOut) throw new IOException("Recording was interrupted by the TV");
                    if (!output.isFile() || output.length() == 0)
                        throw new IOException("The stream did not contain video");
                    synchronized (LOCK) {
                        entry = DvrStore.get(context, id);
                        if (entry != null) {
                            entry.put("status", "Ready").put("bytes", output.length())
                                    .put("finishedAt", System.currentTimeMillis());
                            put(context, entry);
                        }
                    }
                } else {
                // The live path asks for a ts stream URL. An asset URL is copied and saved as mp4.
                String url = account.streamUrl("live", entry.optString("channelId"), "ts");
                boolean local = url.startsWith("asset:///");
                String ext = local ? "mp4" : "ts";
                output = file(context, id, ext);
                // Appends only when the previous attempt for this id wrote a ts file, as when
                // restore() resumes a run. Otherwise written starts at 0 and the file is
                // truncated.
                long written = !local && ext.equals(entry.optString("file")) && output.isFile()
                        ? output.length() : 0;
                synchronized (LOCK) {
                    entry = DvrStore.get(context, id);
                    if (entry == null) return;
                    entry.put("status", "Recording").put("file", ext);
                    put(context, entry);
                }
                PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (power != null) { lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sample:recording"); lock.acquire(24 * 60 * 60 * 1000L); }
                try (FileOutputStream file = new FileOutputStream(output, written > 0)) {
                    if (local) {
                        try (InputStream asset = getAssets().open(url.substring("asset:///".length()))) {
                            byte[] buffer = new byte[32768];
                            int read;
                            // The asset copy counts every byte in written, so the written == 0
                            // check below covers it too.
                            while ((read = asset.read(buffer)) != -1 && !timedOut) {
                                file.write(buffer, 0, read);
                                written += read;
                            }
                        }
                    } else {
                        // Shared across reconnects so a live playlist fetched again after an error
                        // does not write segments twice.
                        HashSet<String> seen = new HashSet<>();
                        // Counts consecutive passes that added no bytes to the file.
                        int stalls = 0;

                        // Each pass connects, copies until the stream ends, the deadline passes or
                        // an error occurs, and then reconnects, until the deadline or timedOut
                        // ends the loop.
                        while (!timedOut && System.currentTimeMillis() < (stop = currentEnd(context, id, stop))) {
                            long beforePass = output.length();
                            Exception lastError = null;
                            try {
                                HttpURLConnection connection = connect(new URL(url));
                                try {
                                    // If the ts URL is refused, the m3u8 URL for the same channel
                                    // is tried. The variable is reassigned so the finally block
                                    // disconnects whichever connection is current.
                                    if (connection.getResponseCode() != 200) {
                                        connection.disconnect();
                                        connection = connect(new URL(account.streamUrl("live", entry.optString("channelId"), "m3u8")));
                                    }
                                    if (connection.getResponseCode() != 200)
                                        throw new IOException("The provider did not allow this stream to be recorded");
                                    String contentType = connection.getContentType();
                                    try (BufferedInputStream network = new BufferedInputStream(connection.getInputStream())) {
                                        // The first 564 bytes are peeked and then reset, so they
                                        // are still written to the file. The mark limit of 1024
                                        // exceeds 564, so reset() succeeds.
                                        network.mark(1024);
                                        byte[] header = new byte[188 * 3];
                                        int headerSize = 0;
                                        int read;
                                        // Reads repeatedly because a single read may return fewer
                                        // bytes than asked; the loop stops when the header is full
                                        // or the stream ends.
                                        while (headerSize < header.length && (read = network.read(header, headerSize, header.length - headerSize)) >= 0)
                                            headerSize += read;
                                        network.reset();
                                        // Treated as HLS when the Content-Type says so or the body
                                        // starts with the #EXTM3U signature.
                                        boolean hls = (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("mpegurl"))
                                                || (headerSize >= 7 && new String(header, 0, 7, "UTF-8").equals("#EXTM3U"));
                                        if (hls) {
                                            URL playlist = connection.getURL();
                                            connection.disconnect();
                                            connection = null;
                                            // The result is not checked because a live playlist
                                            // ends at the deadline and needs no ENDLIST.
                                            recordHls(playlist, file, stop, directory, id, seen);
                                        } else {
                                            if (!isTransportStream(header, headerSize))
                                                throw new IOException("This channel does not provide a supported MPEG-TS stream");
                                            byte[] buffer = new byte[65536];
                                            long lastSpaceCheck = output.length();
                                            // The deadline is re-read at most once a second, not
                                            // on every buffer.
                                            long lastEndCheck = 0;
                                            while (!timedOut) {
                                                long now = System.currentTimeMillis();
                                                if (now >= lastEndCheck) {
                                                    stop = currentEnd(context, id, stop);
                                                    lastEndCheck = now + 1000;
                                                }
                                                // Stops at the deadline even mid-stream. End of
                                                // stream ends only this pass, and the outer loop
                                                // reconnects.
                                                if (now >= stop || (read = network.read(buffer)) < 0) break;
                                                if (read == 0) continue;
                                                file.write(buffer, 0, read);
                                                written += read;
                                                if (written - lastSpaceCheck > 8L * 1024 * 1024) {
                                                    if (directory.getUsableSpace() < RESERVE)
                                                        throw new IOException("Recording stopped because the TV is low on storage");
                                                    lastSpaceCheck = written;
                                                }
                                            }
                                        }
                                    }
                                } finally {
                                    if (connection != null) connection.disconnect();
                                }
                            } catch (Exception error) {
                                // Low storage, unsupported formats, bad stream data and
                                // interruption are rethrown as fatal. Any other error, such as a
                                // network failure, timeout or refused URL, is kept and retried.
                                if (error instanceof InterruptedException || (error.getMessage() != null
                                        && (error.getMessage().startsWith("Recording stopped")
                                        || error.getMessage().startsWith("This channel")
                                        || error.getMessage().startsWith("This HLS")
                                        || error.getMessage().startsWith("This encrypted")
                                        || error.getMessage().startsWith("Invalid stream"))))
                                    throw error;
                                lastError = error;
                            }
                            // Progress is measured by file length, which also counts bytes that
                            // recordHls() wrote.
                            written = output.length();
                            stalls = written > beforePass ? 0 : stalls + 1;
                            // Reaching the deadline is a normal finish even when the last pass
                            // ended in an error.
                            if (System.currentTimeMillis() >= currentEnd(context, id, stop)) break;
                            // Six passes in a row without new bytes give up, rethrowing the last
                            // error if there was one.
                            if (stalls >= 6) throw lastError == null
                                    ? new IOException("The stream ended before the program finished")
                                    : lastError;
                            // Waits at most 2 seconds before reconnecting, and never past the
                            // deadline.
                            long retryDelay = Math.min(2000, Math.max(1,
                                    currentEnd(context, id, stop) - System.currentTimeMillis()));
                            Thread.sleep(retryDelay);
                        }
                    }
                    file.flush();
                    file.getFD().sync();
                }
                // A recording that produced no bytes fails even when its window closed normally.
                if (written == 0) throw new IOException("The stream did not contain video");
                if (timedOut) throw new IOException("Recording was interrupted by the TV");
                stop = currentEnd(context, id, stop);
                synchronized (LOCK) {
                    entry = DvrStore.get(context, id);
                    if (entry == null) return;
                    entry.put("status", "Ready").put("bytes", written).put("finishedAt", System.currentTimeMillis());
                    put(context, entry);
                }
                }
            } catch (Exception error) {
                // When the failure came before the output file was chosen, it is found from the
                // stored extension so a partial live file can still be kept.
                if (output == null) {
                    try {
                        JSONObject entry = DvrStore.get(context, id);
                        if (entry != null) output = file(context, id, entry.optString("file"));
                    } catch (Exception ignored) {}
                }
                String message = error.getMessage();
                // Messages with these prefixes, all thrown in this class, are shown as they are.
                // Any other message, a null message or an exception that is not an IOException is
                // replaced by generic text.
                if (!(error instanceof IOException) || message == null || !(message.startsWith("Recording ")
                        || message.startsWith("Not enough ") || message.startsWith("Cannot create ")
                        || message.startsWith("No TV provider") || message.startsWith("The provider ")
                        || message.startsWith("This channel ") || message.startsWith("This stream ")
                        || message.startsWith("This HLS ") || message.startsWith("This encrypted ")
                        || message.startsWith("Invalid ") || message.startsWith("Missing ")
                        || message.startsWith("A recording ")
                        || message.startsWith("Too many ") || message.startsWith("The stream ")))
                    message = "Could not access the channel stream";
                // A partial live recording is kept as Ready; media downloads
                // must be complete.
                boolean timedLive = !media && output != null && output.isFile()
                        && output.length() > 0L;
                // A live recording with data becomes Ready with "Recording incomplete" and the
                // reason in "error". A media download, or a live one with no file, becomes Failed,
                // and its partial file is left on disk.
                if (timedLive) {
                    synchronized (LOCK) {
                        try {
                            JSONObject entry = DvrStore.get(context, id);
                            if (entry != null) {
                                entry.put("status", "Ready").put("bytes", output.length())
                                        .put("finishedAt", System.currentTimeMillis())
                                        .put("error", "Recording incomplete · " + message);
                                put(context, entry);
                            }
                        } catch (Exception ignored) {}
                    }
                } else {
                    fail(context, id, message);
                }
            } finally {
                // Released only if still held, because the 24-hour timeout may already have
                // released it.
                if (lock != null && lock.isHeld()) lock.release();
            }
        }
    }

    /**
     * Plays a Ready recording named by the "id" extra and closes when the entry is not Ready or
     * its file is missing. When ParentalControl.interceptRecordingPlayer or
     * DvrPlayback.showFullScreen returns true, this activity does not set up its own VideoView. On
     * completion it calls watched() and shows a toast matching the entry's deletion rule.
     */
    public static final class Player extends Activity {
        private String id;

        @Override public void onCreate(Bundle state) {
            super.onCreate(state);
            id = getIntent().getStringExtra("id");
            JSONObject entry = valid(id) ? DvrStore.get(this, id) : null;
            if (entry == null || !"Ready".equals(entry.optString("status"))) {
                finish();
                return;
            }
            // A true result ends setup here and leaves the screen to that call.
            if (ParentalControl.interceptRecordingPlayer(this, entry)) return;
            File output;
            try {
                output = file(this, id, entry.optString("file"));
            } catch (Exception error) {
                finish();
                return;
            }
            if (!output.isFile()) {
                Toast.makeText(this, "Recording file is missing", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Immersive sticky full screen hides the status and navigation bars, and the screen is
            // kept on during playback.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // A true result means the built-in VideoView below is not used.
            if (DvrPlayback.showFullScreen(this, id)) return;
            VideoView view = new VideoView(this);
            setContentView(view);
            MediaController controller = new MediaController(this);
            controller.setAnchorView(view);
            view.setMediaController(controller);
            view.setOnCompletionListener(player -> {
                try {
                    DvrStore.watched(this, id);
                    // Chooses the message from the entry as loaded in onCreate, using the same
                    // order of cases as watched(): keep first, then after24, otherwise deleted
                    // now.
                    Toast.makeText(this, entry.optBoolean("keep")
                            ? "Recording saved in DVR" : entry.optBoolean("after24")
                            ? "Recording will be deleted in 24 hours"
                            : "Recording deleted after watching", Toast.LENGTH_LONG).show();
                } catch (IOException error) {
                    Toast.makeText(this, "Could not update the recording", Toast.LENGTH_LONG).show();
                }
                finish();
            });
            view.setOnErrorListener((player, what, extra) -> {
                Toast.makeText(this, "Unable to play this recording", Toast.LENGTH_LONG).show();
                finish();
                return true;
            });
            // Optional start position in milliseconds from the "position" extra; a negative value
            // becomes 0, and the seek happens only once the duration is known.
            int position = Math.max(0, getIntent().getIntExtra("position", 0));
            view.setOnPreparedListener(player -> {
                if (position > 0 && player.getDuration() > 0) view.seekTo(position);
                view.start();
            });
            view.setVideoURI(Uri.fromFile(output));
            view.requestFocus();
        }

        /**
         * Calls DvrPlayback.stop on every stop, whichever player was used.
         */
        @Override protected void onStop() {
            DvrPlayback.stop(this);
            super.onStop();
        }
    }
}
