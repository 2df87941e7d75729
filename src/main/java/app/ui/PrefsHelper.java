/*
 * Keeps the list of local profiles and maps each profile to its own preference files, scoped by a
 * server choice. Reads go through loadProfiles, which parses and filters the stored JSON, caches
 * the result under the raw string, and writes a single default profile when nothing valid is
 * stored. Writes go through saveProfiles, which commits synchronously and then refreshes that
 * cache. Each method that changes the list holds one shared lock around the whole load-change-save
 * sequence. Java monitors are reentrant, so these methods can call other locked methods while
 * holding it.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores up to six profiles as a JSON array under "items" in the "dorsavik_profiles" preferences,
 * with the selected id under "active". Each profile gets its own preference files, named from a
 * base name, the profile id and a server scope.
 */
public abstract class PrefsHelper {
    /**
     * Guards the two cache fields and every load-change-save of the stored list, so two threads
     * cannot interleave and lose an update.
     */
    public static final Object lock = new Object();
    /**
     * Starts as an immutable empty list. Callers only ever receive copies of it.
     */
    public static List cachedProfiles = Collections.EMPTY_LIST;
    /**
     * The raw JSON the cache was built from. A cache hit needs the stored string to equal it and
     * be non-empty, so the initial value never matches.
     */
    public static String cachedItems = "";

    /**
     * Resolves the active id first, so a stale stored id is replaced by the first profile before
     * the file name is built.
     */
    public static SharedPreferences getActivePrefs(Context context, String name) {
        return getProfilePrefs(context, name, getActiveId(context));
    }

    public static SharedPreferences getProfilePrefs(Context context, String basename, String profileId) {
        // The id becomes part of a file name, so only the literal default or 32 lowercase hex
        // digits pass; an uppercase id throws before any file is opened.
        if (!profileId.matches("default|[a-f0-9]{32}")) throw new IllegalArgumentException("Invalid profile");
        // With base nabawy_history, a hex id and scope x, the file is
        // nabawy_history_profile_<id>_server_x; the default id with the default scope gives just
        // nabawy_history.
        String profileName = "default".equals(profileId) ? basename : basename + "_profile_" + profileId;
        // A ScopedContext supplies its scope name directly; any other context looks up the
        // profile's saved server choice.
        String scope = context instanceof ScopedContext ? ((ScopedContext) context).scopeName : LibraryUtils.getProviderChoice(context, profileId);
        return context.getSharedPreferences(profileName + ("default".equals(scope) ? "" : "_server_" + scope), Context.MODE_PRIVATE);
    }

    public static void clearServerData(ScopedContext context) {
        synchronized (lock) {
            // The list is loaded inside the lock so it cannot change while files are being
            // cleared, and each commit finishes before the next clear starts.
            for (KeyedEntry p : loadProfiles(context))
                // Only profiles mapped to the active server are cleared.
                if (LibraryUtils.getActiveProvider(context).equals(LibraryUtils.getProviderChoice(context, p.id))) {
                    getProfilePrefs(context, "nabawy_history", p.id).edit().clear().commit();
                    getProfilePrefs(context, "nabawy_favorites", p.id).edit().clear().commit();
                    getProfilePrefs(context, "hidden_folders", p.id).edit().clear().commit();
                }
        }
    }

    public static String getActiveId(Context context) {
        // Falls back to the literal default when nothing is stored, which matches only if the list
        // still holds a profile with that id.
        String stored = context.getSharedPreferences("dorsavik_profiles", Context.MODE_PRIVATE).getString("active", "default");
        ArrayList<KeyedEntry> profiles = loadProfiles(context);
        for (KeyedEntry profile : profiles)
            if (profile.id.equals(stored)) return stored;
        // loadProfiles never returns an empty list, so index 0 exists. An unknown stored id
        // resolves to the first profile without rewriting the stored value.
        return profiles.get(0).id;
    }

    public static KeyedEntry getActiveProfile(Context context) {
        String activeId = getActiveId(context);
        for (KeyedEntry profile : loadProfiles(context))
            if (profile.id.equals(activeId)) return profile;
        // Reached only if the list changes between the load inside getActiveId and the load here.
        throw new IllegalStateException("No local profile");
    }

    public static ArrayList<KeyedEntry> loadProfiles(Context context) {
        synchronized (lock) {
            String serialized = context.getSharedPreferences("dorsavik_profiles", Context.MODE_PRIVATE).getString("items", "");
            // A hit returns a copy, so callers may add, remove or set entries without touching the
            // cache.
            if (!serialized.isEmpty() && serialized.equals(cachedItems)) return new ArrayList(cachedProfiles);
            ArrayList<KeyedEntry> profiles = new ArrayList<>();
            HashSet ids = new HashSet();
            try {
                // An empty or malformed string throws here and is caught below, which leaves the
                // list empty so the default profile gets created.
                JSONArray array = new JSONArray(serialized);
                // Stops at six accepted profiles; skipped entries do not count toward the limit.
                for (int i = 0; i < array.length() && profiles.size() < 6; i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object == null) continue;
                    String id = object.optString("id");
                    String name = object.optString("name").trim();
                    // An entry is kept only with a valid id, a non-blank trimmed name and an id
                    // not already seen, so a later duplicate is dropped. The avatar is clamped to
                    // 0 through 5: 9 becomes 5, and -2 or a missing value becomes 0.
                    if (id.matches("default|[a-f0-9]{32}") && !name.isEmpty() && ids.add(id))
                        profiles.add(new KeyedEntry(Math.max(0, Math.min(5, object.optInt("avatar"))), id, name));
                }
            } catch (JSONException ignored) {}
            // The default profile is written back, and saveProfiles fills the cache itself, so the
            // else branch only covers the parsed case.
            if (profiles.isEmpty()) {
                profiles.add(new KeyedEntry(0, "default", "My profile"));
                saveProfiles(context, profiles);
            } else {
                cachedItems = serialized;
                cachedProfiles = profiles;
            }
            return new ArrayList<>(profiles);
        }
    }

    /**
     * Checks the id against the stored list before writing. commit turns a failed write into an
     * exception instead of silently keeping the old active id.
     */
    public static void setActiveProfile(Context context, String id) {
        synchronized (lock) {
            boolean found = false;
            for (KeyedEntry profile : loadProfiles(context))
                found |= profile.id.equals(id);
            if (!found) throw new IllegalArgumentException("Profile no longer exists");
            if (!context.getSharedPreferences("dorsavik_profiles", Context.MODE_PRIVATE).edit().putString("active", id).commit())
                throw new IllegalStateException("Could not save profile");
        }
    }

    public static KeyedEntry createProfile(Context context, String name, int avatar) {
        synchronized (lock) {
            ArrayList<KeyedEntry> profiles = loadProfiles(context);
            // The limit is checked before the name, so a seventh profile fails with the limit
            // message even when its name is also invalid.
            if (profiles.size() >= 6) throw new IllegalArgumentException("You can have up to six profiles");
            String cleanName = validateName(name, null, profiles);
            // A random UUID without dashes is 32 lowercase hex digits, exactly the id format
            // getProfilePrefs accepts.
            String id = UUID.randomUUID().toString().replace("-", "");
            // Checked after the name, so a bad name is reported before a bad avatar. Nothing has
            // been saved at this point.
            if (avatar < 0 || avatar >= 6) throw new IllegalArgumentException("Choose a character");
            KeyedEntry profile = new KeyedEntry(avatar, id, cleanName);
            profiles.add(profile);
            saveProfiles(context, profiles);
            // Map the new profile to the active server.
            LibraryUtils.saveProviderChoice(context, id, LibraryUtils.getActiveProvider(context));
            return profile;
        }
    }

    public static void updateProfile(Context context, String id, String name, int avatar) {
        synchronized (lock) {
            ArrayList<KeyedEntry> profiles = loadProfiles(context);
            // Passing the profile's own id lets it keep its name, or change only its letter case,
            // without failing the duplicate check.
            String cleanName = validateName(name, id, profiles);
            for (int i = 0; i < profiles.size(); i++)
                if (profiles.get(i).id.equals(id)) {
                    if (avatar < 0 || avatar >= 6) throw new IllegalArgumentException("Choose a character");
                    profiles.set(i, new KeyedEntry(avatar, id, cleanName));
                    saveProfiles(context, profiles);
                    return;
                }
            // An unknown id reaches this throw only after the name has passed validation.
            throw new IllegalArgumentException("Profile no longer exists");
        }
    }

    public static void deleteProfile(Context context, String id) {
        synchronized (lock) {
            ArrayList<KeyedEntry> profiles = loadProfiles(context);
            // Removes from the loaded copy only; nothing is written until saveProfiles below.
            if (!profiles.removeIf(p -> p.id.equals(id))) throw new IllegalArgumentException("Profile no longer exists");
            // Read before saving, while the stored list still contains the id, so deleting the
            // active profile is detected.
            boolean wasActive = getActiveId(context).equals(id);
            // Read now, before the provider key is removed at the end, so a replacement profile
            // can inherit the deleted profile's server.
            String activeServer = LibraryUtils.getProviderChoice(context, id);
            // Deleting the last profile creates a new one with a fresh random id rather than
            // default.
            if (profiles.isEmpty()) {
                String replacementId = UUID.randomUUID().toString().replace("-", "");
                profiles.add(new KeyedEntry(0, replacementId, "My profile"));
                LibraryUtils.saveProviderChoice(context, replacementId, activeServer);
            }
            saveProfiles(context, profiles);
            // setActiveProfile reloads the list just saved, so it finds the first remaining
            // profile or the replacement.
            if (wasActive) setActiveProfile(context, profiles.get(0).id);
            // Cleared before the provider key is removed, so getProfilePrefs still resolves the
            // deleted profile's server scope. apply writes in the background and reports no
            // failure.
            getProfilePrefs(context, "nabawy_history", id).edit().clear().apply();
            getProfilePrefs(context, "nabawy_favorites", id).edit().clear().apply();
            getProfilePrefs(context, "hidden_folders", id).edit().clear().apply();
            context.getSharedPreferences("dorsavik_profiles", Context.MODE_PRIVATE).edit().remove("provider_" + id).apply();
        }
    }

    public static String validateName(String raw, String currentId, ArrayList<KeyedEntry> profiles) {
        // Null becomes empty, and whitespace is trimmed and collapsed: '  Ana   Maria ' becomes
        // 'Ana Maria'.
        String name = raw == null ? "" : raw.trim().replaceAll("\\s+", " ");
        if (name.isEmpty()) throw new IllegalArgumentException("Enter a profile name");
        // Counts code points, not chars, so an emoji stored as a surrogate pair counts as one of
        // the 24.
        if (name.codePointCount(0, name.length()) > 24)
            throw new IllegalArgumentException("Use 24 characters or fewer");
        for (KeyedEntry profile : profiles)
            if (!profile.id.equals(currentId) && profile.name.equalsIgnoreCase(name))
                throw new IllegalArgumentException("Choose a different name");
        return name;
    }

    public static void saveProfiles(Context context, ArrayList<KeyedEntry> profiles) {
        JSONArray array = new JSONArray();
        try {
            for (KeyedEntry profile : profiles)
                array.put(new JSONObject().put("id", profile.id).put("name", profile.name).put("avatar", profile.avatar));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String serialized = array.toString();
        // commit blocks until the write finishes and returns false on failure. Throwing here keeps
        // the cache from being set to a list that was never stored.
        if (!context.getSharedPreferences("dorsavik_profiles", Context.MODE_PRIVATE).edit().putString("items", serialized).commit())
            throw new IllegalStateException("Could not save profiles");
        cachedItems = serialized;
        cachedProfiles = new ArrayList<>(profiles);
    }
}
