/*
 * Keeps a list of provider account ids in a preferences file and lets the active profile switch
 * between, add, edit and remove accounts. Each account's data is reached through a ScopedContext
 * built from its id, and an id counts as configured only when Account.current returns non-null for
 * that scope. The methods that change the list are synchronized on the class and check against
 * accounts, which merges the stored set with every profile's current choice.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.KeyedEntry;
import app.ui.LibraryUtils;
import app.ui.PrefsHelper;
import app.ui.ScopedContext;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public final class AdditionalAccount {
  private static SharedPreferences registry(Context context) {
    return context.getSharedPreferences("voltex_provider_catalog", Context.MODE_PRIVATE);
  }

  /**
   * Appends the id while LinkedHashSet keeps insertion order; an id already present is not added
   * twice. Throws if the commit fails.
   */
  private static void remember(Context context, String account) throws Exception {
    Set<String> ids = new LinkedHashSet<>(registry(context).getStringSet("accounts", new LinkedHashSet<>()));
    ids.add(account);
    if (!registry(context).edit().putStringSet("accounts", ids).commit()) {
      throw new Exception("Could not save the account list");
    }
  }

  /**
   * Merges the stored ids with each profile's chosen id and writes the merged set back,
   * unconfigured ids included. It returns only the configured ids, stored ones first, in insertion
   * order.
   */
  public static ArrayList<String> accounts(Context context) {
    LinkedHashSet<String> ids = new LinkedHashSet<>(
        registry(context).getStringSet("accounts", new LinkedHashSet<>()));

    ArrayList<KeyedEntry> profiles = PrefsHelper.loadProfiles(context);
    for (KeyedEntry profile : profiles) {
      ids.add(LibraryUtils.getProviderChoice(context, profile.id));
    }

    ArrayList<String> configured = new ArrayList<>();
    for (String id : ids) {
      if (Account.current(new ScopedContext(context.getApplicationContext(), id)) != null) {
        configured.add(id);
      }
    }
    registry(context).edit().putStringSet("accounts", new LinkedHashSet<>(ids)).commit();
    return configured;
  }

  public static String name(Context context, String account) {
    String name = LibraryUtils.getProviderPrefs(new ScopedContext(
        context.getApplicationContext(), account), "nabawy_account")
        .getString("name", "Playlist");
    if (name == null || name.trim().isEmpty()) name = "Playlist";
    // Rewrites one fixed prefix of the stored name: "Dorsavik " (9 characters) becomes "Nexa TV ".
    return name.startsWith("Dorsavik ") ? "Nexa TV " + name.substring(9) : name;
  }

  public static synchronized void connect(Context context, String account) throws Exception {
    String profile = PrefsHelper.getActiveId(context);
    String previous = LibraryUtils.getProviderChoice(context, profile);
    if (!accounts(context).contains(account)) {
      throw new IllegalArgumentException("Account no longer exists");
    }
    // The previous account stays listed, if still configured, before the profile is pointed at the
    // new one.
    if (Account.current(new ScopedContext(context.getApplicationContext(), previous)) != null) {
      remember(context, previous);
    }
    remember(context, account);
    LibraryUtils.saveProviderChoice(context, profile, account);
  }

  /**
   * Without the add_provider_account intent flag, this simply delegates to authentication.save.
   * With the flag it either edits an existing account, when edit_provider_id is given, or adds a
   * new one.
   */
  public static synchronized void save(Account authentication, Context context,
                                       String baseUrl, JSONObject user, boolean setupRequired) throws Exception {
    boolean adding = context instanceof Activity
        && ((Activity) context).getIntent().getBooleanExtra("add_provider_account", false);
    if (!adding) {
      authentication.save(context, baseUrl, user, setupRequired);
      return;
    }

    Activity activity = (Activity) context;
    String profile = PrefsHelper.getActiveId(context);
    String previous = LibraryUtils.getProviderChoice(context, profile);
    String editAccount = activity.getIntent().getStringExtra("edit_provider_id");
    if (Account.current(new ScopedContext(context.getApplicationContext(), previous)) != null) {
      remember(context, previous);
    }

    if (editAccount != null && !editAccount.isEmpty()) {
      if (!accounts(context).contains(editAccount)) {
        throw new IllegalArgumentException("Account no longer exists");
      }
      remember(context, editAccount);
      // Points the active profile at the edited account for the duration of the save, so
      // authentication.save writes into that account's scope; finally restores the previous choice
      // even if the save throws.
      try {
        LibraryUtils.saveProviderChoice(context, profile, editAccount);
        authentication.save(context, baseUrl, user, false);
      } finally {
        LibraryUtils.saveProviderChoice(context, profile, previous);
      }
      return;
    }

    authentication.save(context, baseUrl, user, true);
    // The choice is read back after saving, so whichever account authentication.save left selected
    // for the profile is the one recorded.
    remember(context, LibraryUtils.getProviderChoice(context, profile));
  }

  /**
   * Returns true when no accounts remain. The first remaining account replaces the removed one in
   * every profile that had chosen it: removing a from [a, b, c] moves those profiles to b.
   */
  public static synchronized boolean remove(Context context, String account) throws Exception {
    ArrayList<String> accounts = accounts(context);
    if (!accounts.remove(account)) {
      throw new IllegalArgumentException("Account no longer exists");
    }
    String replacement = accounts.isEmpty() ? null : accounts.get(0);
    if (replacement != null) {
      remember(context, replacement);
      ArrayList<KeyedEntry> profiles = PrefsHelper.loadProfiles(context);
      for (KeyedEntry profile : profiles) {
        if (account.equals(LibraryUtils.getProviderChoice(context, profile.id))) {
          LibraryUtils.saveProviderChoice(context, profile.id, replacement);
        }
      }
    }
    // If clearing the credentials fails, this throws before the stored list is updated, so the id
    // stays in the registry.
    if (!LibraryUtils.getProviderPrefs(new ScopedContext(
        context.getApplicationContext(), account), "dorsavik_secure_account").edit().clear().commit()) {
      throw new Exception("Could not remove credentials");
    }
    // Re-reads the stored set instead of using the filtered list, so unconfigured ids are kept.
    Set<String> ids = new LinkedHashSet<>(registry(context).getStringSet("accounts", new LinkedHashSet<>()));
    ids.remove(account);
    registry(context).edit().putStringSet("accounts", ids).commit();
    return replacement == null;
  }
}
