/*
 * Decides which categories and items are hidden or PIN-locked, and gates navigation behind a
 * four-digit PIN. Protected category ids come from protectedIds, which merges a stored include set
 * with keyword and placeholder detection over the folder list, minus a stored exclude set, and
 * caches the result briefly per account and media type. The filtered, protectedCategory and
 * lockedItem checks skip anything unlocked in this process. The intercept methods return true when
 * they take over: they show a PIN dialog whose success records the unlock and then runs the
 * original action. The settings dialogs change the PIN, stored as a salted PBKDF2 hash, and the
 * include and exclude sets; saving either clears all unlocks and broadcasts a refresh.
 */
package tv.dorsavik.iptv;

import app.ui.LibraryUtils;
import app.ui.LabelledValue;
import app.ui.MediaItem;
import app.ui.LiveTvLayout;
import app.ui.PrefsHelper;
import app.ui.BaseActivity2;
import app.ui.CallbackAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

public final class ParentalControl {
    /**
     * Session keys unlocked by a correct PIN, held only in memory, so a new process starts fully
     * locked. Cleared when the PIN or the protected categories are saved, and by the manual lock
     * option.
     */
    private static final Set<String> unlocked = new HashSet<>();
    /**
     * Per account and type, maps folder id to a resolved display name. Supplied by
     * rememberLabels, it takes precedence over folder.name during detection.
     */
    private static final Map<String, Map<String, String>> resolved = new HashMap<>();
    /**
     * Keyed like resolved; holds the last protectedIds result with its creation time and is
     * dropped when labels or stored choices change.
     */
    private static final Map<String, Entry> cache = new HashMap<>();

    /**
     * Single background thread that loads folder names for the category chooser off the main
     * thread.
     */
    private static final java.util.concurrent.ExecutorService WORKER = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Posts the loaded folders back to the main thread so the dialog is built there.
     */
    private static final android.os.Handler UI = new android.os.Handler(android.os.Looper.getMainLooper());

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("voltex_parental", Context.MODE_PRIVATE);
    }

    /**
     * Joins the active provider and active id, so stored choices and unlocks for one account never
     * apply to another; key adds the media type and session adds a category or item id.
     */
    private static String account(Context c) {
        return LibraryUtils.getActiveProvider(c) + ":" + PrefsHelper.getActiveId(c);
    }

    private static String key(Context c, String type) {
        return account(c) + ":" + type;
    }

    private static String session(Context c, String type, String id) {
        return key(c, type) + ":" + id;
    }

    // Keyword match on a category or item name that marks it as adult content.
    private static boolean adult(String value) {
        // Null names never match; lowercasing with the root locale keeps matching independent of
        // the device language.
        if (value == null) return false;
        String v = value.toLowerCase(Locale.ROOT);
        // Plain substring matches, so "Erotica" matches through "eroti", but "sex" must stand
        // alone as a word: "Sussex" does not match while "sex films" does. The escaped entries are
        // further keywords checked the same way.
        return v.contains("adult") || v.contains("xxx") || v.contains("porn") || v.contains("eroti")
                || v.contains("nsfw") || v.matches(".*(^|[^a-z])sex([^a-z]|$).*") || v.contains("18+")
                || v.contains("+18") || v.contains("18 plus") || v.contains("\uD83D\uDD1E")
                || v.contains("\u0633\u0643\u0633") || v.contains("\u0627\u0628\u0627\u062D")
                || v.contains("\u0644\u0644\u0643\u0628\u0627\u0631");
    }

    /**
     * A folder with no name, or with the "Folder <id>" placeholder, is treated as protected
     * because its real name cannot be checked.
     */
    private static boolean unknown(LabelledValue item) {
        // For example, id 7 named "Folder 7" counts as unknown, and so does a blank name.
        return item.name == null || item.name.trim().isEmpty()
                || ("Folder " + item.id).equals(item.name);
    }

    /**
     * Stores real display names for folders of a type, skipping null ids, null names and the
     * "Folder <id>" placeholder. The map replaces the previous one only when at least one name
     * survives. The cached protected set is then dropped so the next lookup uses the new names.
     */
    public static synchronized void rememberLabels(Context c, String type,
                                                   ArrayList<LabelledValue> items) {
        HashMap<String, String> names = new HashMap<>();
        for (LabelledValue item : items) {
            if (item.id != null && item.name != null
                    && !("Folder " + item.id).equals(item.name)) {
                names.put(item.id, item.name);
            }
        }
        if (!names.isEmpty()) {
            resolved.put(key(c, type), names);
            cache.remove(key(c, type));
        }
    }

    // Result is cached for 15 seconds per account and media type.
    private static synchronized HashSet<String> protectedIds(Context c, String type) {
        String k = key(c, type);
        Entry cached = cache.get(k);
        // Returns a copy so callers can change the set without altering the cached entry.
        if (cached != null && System.currentTimeMillis() - cached.time < 15000) {
            return new HashSet<>(cached.ids);
        }

        SharedPreferences p = prefs(c);
        // Starts from the ids the user protected by hand, copied into a new set before anything is
        // added.
        HashSet<String> ids = new HashSet<>(p.getStringSet(key(c, type) + ":include",
                Collections.emptySet()));
        Set<String> excluded = p.getStringSet(key(c, type) + ":exclude", Collections.emptySet());
        Map<String, String> names = resolved.get(k);
        try {
            // If the folder list fails, only the stored include set remains. That result is not
            // cached, so the next lookup reads the folder list again.
            for (LabelledValue folder : (ArrayList<LabelledValue>) LibraryUtils.getFolders(c, type, true)) {
                String resolvedName = names == null ? null : names.get(folder.id);
                // A resolved name replaces detection on the raw name, and the unknown-name rule is
                // skipped. For example, folder 9 shown as "Folder 9" but resolved to "News" is not
                // protected, while a resolved "XXX Gold" is.
                boolean protect = resolvedName != null ? adult(resolvedName)
                        : (adult(folder.name) || unknown(folder));
                // Exclusion only stops detection from adding an id; an id in the include set stays
                // protected because it was added before this loop.
                if (protect && !excluded.contains(folder.id)) ids.add(folder.id);
            }
        } catch (Exception ignored) {
            return ids;
        }
        // Caches a copy so later changes to the returned set do not leak into the cache.
        cache.put(k, new Entry(new HashSet<>(ids)));
        return ids;
    }

    /**
     * Returns the given ids plus every protected category not unlocked this session, leaving the
     * input set unchanged. For example, ids {3} with protected {5, 8} and 8 unlocked gives {3, 5}.
     */
    public static synchronized HashSet<String> filtered(Context c, String type,
                                                        HashSet<String> ids) {
        HashSet<String> result = new HashSet<>(ids);
        for (String id : protectedIds(c, type)) {
            if (!unlocked.contains(session(c, type, id))) result.add(id);
        }
        return result;
    }

    /**
     * A null item is always hidden; otherwise the item is hidden for an adult-looking name or a
     * protected category, and session unlocks are ignored.
     */
    public static synchronized boolean hideOnScreensaver(Context c, MediaItem item) {
        return item == null || adult(item.name) || protectedIds(c, item.type).contains(item.category);
    }

    public static synchronized boolean protectedCategory(Context c, String type, String id,
                                                         String name) {
        // Blank ids and ids starting with "__live_" are never protected.
        if (id == null || id.isEmpty() || id.startsWith("__live_")) return false;
        boolean protect = protectedIds(c, type).contains(id);
        // A name supplied by the caller is also checked directly, so an adult-looking category is
        // protected even when the folder list did not flag it, unless the user excluded it.
        if (name != null && adult(name) && !prefs(c).getStringSet(key(c, type) + ":exclude",
                Collections.emptySet()).contains(id)) {
            protect = true;
        }
        // A session unlock of the category overrides both routes.
        return protect && !unlocked.contains(session(c, type, id));
    }

    public static boolean openCategory(Activity a, String type, String id, String name,
                                       Runnable open) {
        // Returns false when nothing blocks the category, leaving the caller to open it. Otherwise
        // it returns true, and open runs only after a correct PIN, once the category has been
        // unlocked so later checks pass.
        if (!protectedCategory(a, type, id, name)) return false;
        requestPin(a, () -> {
            synchronized (ParentalControl.class) {
                unlocked.add(session(a, type, id));
            }
            open.run();
        });
        return true;
    }

    public static boolean interceptLive(LiveTvLayout live, LabelledValue cat) {
        // After the PIN, the category is passed to the live layout through a CallbackAdapter.
        return openCategory(live.activity, "live", cat.id, cat.name,
                () -> new CallbackAdapter(3, live).accept(cat));
    }

    /**
     * Locked when the category is protected and not unlocked, or when the item's own name looks
     * adult and the item was not unlocked. An unlocked category releases every item in it,
     * including adult-named ones.
     */
    private static synchronized boolean lockedItem(Context c, MediaItem item) {
        if (item == null) return false;
        if (item.category != null && !item.category.isEmpty()
                && unlocked.contains(session(c, item.type, item.category))) return false;
        return protectedCategory(c, item.type, item.category, null)
                || adult(item.name) && !unlocked.contains(session(c, item.type, "item:" + item.itemId));
    }

    /**
     * Unlocks the item and, when present, its whole category, so other items in that category open
     * without another PIN.
     */
    private static synchronized void unlockItem(Context c, MediaItem item) {
        if (item.category != null && !item.category.isEmpty()) {
            unlocked.add(session(c, item.type, item.category));
        }
        unlocked.add(session(c, item.type, "item:" + item.itemId));
    }

    /**
     * Same contract as openCategory. The success path casts the activity to BaseActivity2, so
     * callers must pass one.
     */
    public static boolean interceptItem(Activity a, MediaItem item) {
        if (!lockedItem(a, item)) return false;
        requestPin(a, () -> {
            unlockItem(a, item);
            ((BaseActivity2) a).openItem(item);
        });
        return true;
    }

    public static boolean interceptPlayback(Context source, MediaItem item,
                                            List<MediaItem> items,
                                            String folderName) {
        if (!lockedItem(source, item)) return false;
        // Without an Activity no dialog is shown, but true is still returned, so the item is not
        // played.
        if (source instanceof Activity) {
            Activity a = (Activity) source;
            requestPin(a, () -> {
                unlockItem(source, item);
                PlayerActivity.openItemInFolder(source, item, items, folderName);
            });
        }
        return true;
    }

    /**
     * Used when switching items inside the player; after a correct PIN the player switches to the
     * item with the given category.
     */
    public static boolean interceptSwitch(PlayerActivity a, MediaItem item, String category) {
        if (!lockedItem(a, item)) return false;
        requestPin(a, () -> {
            unlockItem(a, item);
            a.switchItem(item, category);
        });
        return true;
    }

    /**
     * Builds a MediaItem from a recording's JSON so the item checks apply. The type defaults to
     * live, the id falls back to channelId, and the name joins title and channel so either can
     * trigger the keyword match. The category comes from the library database by type and id, and
     * stays empty when the id is blank, no row matches or the query throws.
     */
    private static MediaItem recordingItem(Context c, JSONObject rec) {
        MediaItem item = new MediaItem();
        item.type = rec.optString("mediaType", "live");
        if (item.type.isEmpty()) item.type = "live";
        item.itemId = rec.optString("mediaId", "");
        if (item.itemId.isEmpty()) item.itemId = rec.optString("channelId", "");
        item.name = rec.optString("title", "") + " " + rec.optString("channel", "");
        item.category = "";
        if (!item.itemId.isEmpty()) {
            try {
                SQLiteDatabase db = LibraryUtils.openLibrary(c);
                if (db != null) {
                    try (Cursor cursor = db.rawQuery(
                            "SELECT category FROM items WHERE type=? AND id=? LIMIT 1",
                            new String[]{item.type, item.itemId})) {
                        if (cursor.moveToFirst()) item.category = cursor.getString(0);
                    }
                }
            } catch (Exception ignored) {}
        }
        // A null column value would leave category null, so it is normalised to empty.
        if (item.category == null) item.category = "";
        return item;
    }

    // Recordings whose category cannot be resolved stay locked until unlocked by PIN.
    private static synchronized boolean recordingLocked(Context c, MediaItem item) {
        // For example, a recording with mediaId 12 and no library row stays locked until item:12
        // is unlocked; one with no id at all falls through to the normal item checks.
        if (!item.itemId.isEmpty() && item.category.isEmpty()
                && !unlocked.contains(session(c, item.type, "item:" + item.itemId))) {
            return true;
        }
        return lockedItem(c, item);
    }

    public static boolean recordingLocked(DvrScreen screen, JSONObject rec) {
        // Builds the item again on every call, so each check queries the library.
        return recordingLocked(screen.activity, recordingItem(screen.activity, rec));
    }

    public static boolean interceptRecordingPreview(DvrScreen screen, JSONObject rec) {
        MediaItem item = recordingItem(screen.activity, rec);
        if (!recordingLocked(screen.activity, item)) return false;
        requestPin(screen.activity, () -> {
            unlockItem(screen.activity, item);
            screen.startPreview(rec);
        });
        return true;
    }

    /**
     * A correct PIN unlocks the item and recreates the activity. Cancelling, dismissing, reaching
     * the attempt limit or an active lockout finishes it instead.
     */
    public static boolean interceptRecordingPlayer(Activity activity, JSONObject rec) {
        MediaItem item = recordingItem(activity, rec);
        if (!recordingLocked(activity, item)) return false;
        requestPin(activity, () -> {
            unlockItem(activity, item);
            activity.recreate();
        }, activity::finish);
        return true;
    }

    /**
     * Change-PIN form. Save checks the current PIN under the same failure counter and lockout as
     * requestPin, then requires a new four-digit PIN entered twice. The Categories button asks for
     * the PIN before opening the menu.
     */
    public static void openSettings(Activity a) {
        SharedPreferences p = prefs(a);
        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(18 * a.getResources().getDisplayMetrics().density);
        form.setPadding(pad, 0, pad, 0);
        TextView status = new TextView(a);
        // With no stored hash, verify still accepts the default 0000.
        status.setText(p.getString("pin_hash", "").isEmpty()
                ? "Default PIN: 0000" : "Enter your current PIN to change it");
        form.addView(status);
        EditText current = pinInput(a);
        EditText fresh = pinInput(a);
        EditText confirm = pinInput(a);
        current.setHint("Current PIN");
        current.setContentDescription("Current PIN");
        fresh.setHint("New PIN");
        fresh.setContentDescription("New PIN");
        confirm.setHint("Confirm new PIN");
        confirm.setContentDescription("Confirm new PIN");
        form.addView(current);
        form.addView(fresh);
        form.addView(confirm);
        AlertDialog dialog = new CinemaDialog(a)
                .setTitle("Parental controls").setView(form)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Categories", (d, w) ->
                        requestPin(a, () -> menu(a)))
                .setPositiveButton("Save", null).create();
        // Replacing the Save listener after showing keeps the dialog open on validation errors; a
        // listener given to setPositiveButton would dismiss it on any click.
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    long now = System.currentTimeMillis();
                    if (now < p.getLong("retry_after", 0)) {
                        current.setError("Please wait before trying again");
                        return;
                    }
                    if (!verify(a, current.getText().toString())) {
                        // The fifth consecutive failure resets the count to zero and blocks
                        // attempts for 30 seconds; any earlier failure sets retry_after to 0.
                        int failures = p.getInt("failures", 0) + 1;
                        p.edit().putInt("failures", failures >= 5 ? 0 : failures)
                                .putLong("retry_after", failures >= 5 ? System.currentTimeMillis() + 30000 : 0)
                                .apply();
                        current.setText("");
                        current.setError(failures >= 5
                                ? "Too many attempts. Try again in 30 seconds." : "Incorrect PIN");
                        return;
                    }
                    String pin = fresh.getText().toString();
                    if (!pin.matches("[0-9]{4}")) {
                        fresh.setError("Enter exactly 4 digits");
                        return;
                    }
                    if (!pin.equals(confirm.getText().toString())) {
                        confirm.setError("PINs do not match");
                        return;
                    }
                    try {
                        // A new random 16-byte salt on each change gives the same PIN a different
                        // stored hash every time.
                        byte[] salt = new byte[16];
                        new SecureRandom().nextBytes(salt);
                        byte[] hash = derive(pin, salt);
                        p.edit().putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                                .putString("pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP))
                                .remove("failures").remove("retry_after").apply();
                        synchronized (ParentalControl.class) {
                            // Revokes every session unlock so the new PIN is needed again; refresh
                            // then tells listeners to recompute visibility.
                            unlocked.clear();
                        }
                        refresh(a);
                        dialog.dismiss();
                        Toast.makeText(a, "Parental PIN changed", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        fresh.setError("Could not save the PIN");
                    }
                }));
        dialog.show();
    }

    /**
     * Reached only after a correct PIN. Choice 0 relocks everything unlocked this session, 1 picks
     * a media type for category protection, and 2 goes back to the change-PIN form.
     */
    private static void menu(Activity a) {
        String[] items = {
                "Lock adult categories now",
                "Choose protected categories",
                "Change PIN"
        };
        new CinemaDialog(a)
                .setTitle("Parental controls").setItems(items, (d, w) -> {
                    if (w == 0) {
                        synchronized (ParentalControl.class) {
                            unlocked.clear();
                        }
                        refresh(a);
                        Toast.makeText(a, "Adult categories locked", Toast.LENGTH_SHORT).show();
                    } else if (w == 1) {
                        chooseType(a);
                    } else {
                        openSettings(a);
                    }
                }).setNegativeButton("Close", null).show();
    }

    private static void chooseType(Activity a) {
        String[] names = {"Live TV", "Movies", "Series"};
        String[] types = {"live", "vod", "series"};
        new CinemaDialog(a)
                .setTitle("Protect categories").setItems(names, (d, w) -> {
                    // Index w maps into the parallel types array.
                    String type = types[w];
                    // Loads folder names on WORKER; any failure gives an empty list. The chooser
                    // is shown on the main thread only if the activity is still alive.
                    WORKER.execute(() -> {
                        ArrayList<LabelledValue> folders;
                        try {
                            folders = CategoryVisibility.categoryNames(a, type,
                                    LibraryUtils.getFolders(a, type, true));
                        } catch (Exception ignored) {
                            folders = new ArrayList<>();
                        }
                        ArrayList<LabelledValue> result = folders;
                        UI.post(() -> {
                            if (!a.isFinishing() && !a.isDestroyed()) {
                                chooseCategories(a, type, result);
                            }
                        });
                    });
                }).setNegativeButton("Back", (d, w) -> menu(a)).show();
    }

    private static void chooseCategories(Activity a, String type, ArrayList<LabelledValue> folders) {
        if (folders.isEmpty()) {
            Toast.makeText(a, "No categories available", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[folders.size()];
        boolean[] checked = new boolean[folders.size()];
        // Pre-checks each folder whose id is currently protected, whether by manual choice or by
        // detection.
        HashSet<String> current = protectedIds(a, type);
        for (int i = 0; i < folders.size(); i++) {
            // The list shows folder names, but choices are stored by folder id.
            labels[i] = folders.get(i).name;
            checked[i] = current.contains(folders.get(i).id);
        }
        new CinemaDialog(a)
                .setTitle("Choose categories to protect")
                .setMultiChoiceItems(labels, checked, (d, which, isChecked) ->
                        checked[which] = isChecked)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d, w) -> {
                    // Only deviations from the automatic adult detection are stored.
                    HashSet<String> include = new HashSet<>();
                    HashSet<String> exclude = new HashSet<>();
                    for (int i = 0; i < folders.size(); i++) {
                        LabelledValue folder = folders.get(i);
                        // The default here uses folder.name alone, without the resolved-name map
                        // that protectedIds consults. For example, an unchecked "Adult Gold" goes
                        // to exclude and a checked "News" goes to include, while a checked "XXX"
                        // or an unchecked "News" is stored nowhere.
                        boolean adult = adult(folder.name) || unknown(folder);
                        if (checked[i] && !adult) include.add(folder.id);
                        if (!checked[i] && adult) exclude.add(folder.id);
                    }
                    // Both sets are replaced whole, so folders missing from this list lose any
                    // earlier choice.
                    prefs(a).edit()
                            .putStringSet(key(a, type) + ":include", include)
                            .putStringSet(key(a, type) + ":exclude", exclude)
                            .apply();
                    synchronized (ParentalControl.class) {
                        // Drops the cached set so the new choices apply at once, and relocks
                        // everything.
                        cache.remove(key(a, type));
                        unlocked.clear();
                    }
                    refresh(a);
                    Toast.makeText(a, "Protected categories saved", Toast.LENGTH_SHORT).show();
                }).show();
    }

    private static void refresh(Context c) {
        // Sends a library-changed broadcast flagged as a visibility change, limited to this app's
        // package.
        c.sendBroadcast(new Intent("tv.nexa.offlinetest.LIBRARY_CHANGED").setPackage(c.getPackageName())
                .putExtra("visibility_changed", true));
    }

    private static EditText pinInput(Activity a) {
        EditText input = new EditText(a);
        input.setSingleLine(true);
        // Numeric password field capped at four characters, matching the format verify requires.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input.setHint("4-digit PIN");
        input.setContentDescription("4-digit PIN");
        return input;
    }

    private static void requestPin(Activity a, Runnable ok) {
        requestPin(a, ok, null);
    }

    /**
     * With a lockout still running, only a toast is shown. cancel runs on lockout, on the Cancel
     * button, on back or outside dismissal, and when the fifth failure closes the dialog. ok runs
     * only after a correct PIN, once failures and the lockout are cleared.
     */
    private static void requestPin(Activity a, Runnable ok, Runnable cancel) {
        SharedPreferences p = prefs(a);
        long retryAfter = p.getLong("retry_after", 0);
        if (System.currentTimeMillis() < retryAfter) {
            Toast.makeText(a, "Please wait before trying the PIN again", Toast.LENGTH_LONG).show();
            if (cancel != null) {
                cancel.run();
            }
            return;
        }
        EditText input = pinInput(a);
        AlertDialog dialog = new CinemaDialog(a)
                .setTitle("Enter parental PIN").setView(input)
                .setNegativeButton("Cancel", (d, w) -> {
                    if (cancel != null) {
                        cancel.run();
                    }
                }).setPositiveButton("Unlock", null).create();
        // Covers back presses and outside taps, which bypass the negative button.
        dialog.setOnCancelListener(d -> {
            if (cancel != null) {
                cancel.run();
            }
        });
        // The click listener is replaced after showing so that a wrong PIN leaves the dialog open
        // for another try.
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (verify(a, input.getText().toString())) {
                p.edit().remove("failures").remove("retry_after").apply();
                dialog.dismiss();
                ok.run();
                return;
            }
            // Five wrong attempts lock PIN entry for 30 seconds.
            int failures = p.getInt("failures", 0) + 1;
            p.edit().putInt("failures", failures >= 5 ? 0 : failures)
                    .putLong("retry_after", failures >= 5 ? System.currentTimeMillis() + 30000 : 0)
                    .apply();
            input.setText("");
            input.setError(failures >= 5
                    ? "Too many attempts. Try again in 30 seconds." : "Incorrect PIN");
            if (failures >= 5) {
                dialog.dismiss();
                if (cancel != null) {
                    cancel.run();
                }
            }
        }));
        dialog.show();
    }

    private static boolean verify(Context c, String pin) {
        // Anything other than exactly four digits fails without hashing.
        if (!pin.matches("[0-9]{4}")) return false;
        SharedPreferences p = prefs(c);
        String stored = p.getString("pin_hash", "");
        // Until a PIN is saved, only 0000 matches.
        if (stored.isEmpty()) return "0000".equals(pin);
        try {
            byte[] expected = Base64.decode(stored, Base64.DEFAULT);
            byte[] actual = derive(pin, Base64.decode(p.getString("pin_salt", ""), Base64.DEFAULT));
            // Derives the candidate with the stored salt and compares in constant time;
            // undecodable stored values or derivation errors count as a mismatch.
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] derive(String pin, byte[] salt) throws Exception {
        // 60000 PBKDF2 iterations producing 256 bits. Stored hashes are only valid with these
        // parameters, and the password characters are cleared even if derivation throws.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 60000, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    public static void openCatchup(Activity a, MediaItem item, Runnable open) {
        // Opens directly when not locked. When locked, open runs only after a correct PIN, but
        // nothing is unlocked, so the next call asks again.
        if (lockedItem(a, item)) requestPin(a, open);
        else open.run();
    }

    /**
     * Cache entry stamped at creation and used for the 15-second freshness check.
     */
    private static final class Entry {
        final long time = System.currentTimeMillis();
        final HashSet<String> ids;
        Entry(HashSet<String> ids) { this.ids = ids; }
    }
}
