/*
 * Keeps one latest-items snapshot, which is only valid for a context key. begin records the key on
 * the loading thread. store, called later on that same thread, compares it with the current key,
 * clears the thread-local and keeps the list only when the two match. get returns the snapshot
 * only while the current key equals the one saved with it.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PrefsHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/*
 * Caches the latest-items list. A snapshot is only stored and returned while the
 * account, profile, library and hidden keys match those seen when loading began.
 */
public final class NexaLatestCache {
  /**
   * Thread-local, so loads running on different threads each compare against their own starting
   * key.
   */
  private static final ThreadLocal<String> loading = new ThreadLocal<>();
  private static String identity;
  private static Snapshot snapshot;

  public static final class Snapshot {
    public final ArrayList<MediaItem> items;
    public final boolean demo;
    public final String fingerprint;
    Snapshot(ArrayList<MediaItem> latest, boolean preview) {
      // The list is copied, so later changes to the caller's list do not alter the snapshot.
      items = new ArrayList<>(latest); demo = preview;
      // Builds a content signature, e.g. "ok|demo|vod:7:Film:img|" for one item, so two snapshots
      // can be compared by string.
      StringBuilder signature = new StringBuilder(preview ? "ok|demo|" : "ok|account|");
      for (MediaItem item : latest) signature.append(item.type).append(':').append(item.itemId).append(':').append(item.name).append(':').append(item.image).append('|');
      fingerprint = signature.toString();
    }
  }

  private static String key(Context context) {
    try {
      Account account = Account.current(context);
      SQLiteDatabase library = LibraryUtils.openLibrary(context);
      if (account == null || library == null) return null;
      ArrayList vod = new ArrayList(LibraryUtils.getHiddenFolderKeys(context, "vod"));
      ArrayList series = new ArrayList(LibraryUtils.getHiddenFolderKeys(context, "series"));
      Collections.sort(vod); Collections.sort(series);
      // The hidden keys are sorted so their order does not change the key. The year is included,
      // so the key changes each new year. A missing account or library, or any exception, gives
      // null, which never matches.
      return String.valueOf(account.id)+"|"+account.server+"|"+account.username+"|"+PrefsHelper.getActiveId(context)+"|"+library.getPath()+"|"+vod+"|"+series+"|"+Calendar.getInstance().get(Calendar.YEAR);
    } catch (Exception ignored) { return null; }
  }

  public static void begin(Context context) { loading.set(key(context)); }

  public static synchronized void store(Context context, ArrayList<MediaItem> latest, boolean preview) {
    String started = loading.get(); String current = key(context); loading.remove();
    // A null start key means begin was not called on this thread or the key could not be built, so
    // the result is dropped.
    if (started == null || !started.equals(current)) return;
    identity = current; snapshot = new Snapshot(latest, preview);
  }

  public static synchronized Snapshot get(Context context) {
    String current = key(context);
    return current != null && current.equals(identity) ? snapshot : null;
  }
}
