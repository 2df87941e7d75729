package app.ui;

import android.content.Context;

import java.util.ArrayList;

public final class StreamSession {
  public final Context context;
  public final Account source;
  public final String kind;
  public final String itemId;
  public final String key;
  public final long generation;
  public boolean active;
  public DetailsLoadTask task;
  public final ArrayList waiters = new ArrayList<>();

  /**
   * Holds the application context rather than the caller's. active starts as autoplay, and
   * generation copies PlaybackStarter.generation at construction.
   */
  public StreamSession(Context context, Account source, MediaItem item, boolean autoplay) {
    this.context = context.getApplicationContext();
    this.source = source;
    this.kind = item.type;
    this.itemId = ResponseCache.pickTitleKey(item);
    this.key = ResponseCache.buildKey(source, item);
    this.active = autoplay;
    this.generation = ResponseCache.generation;
  }
}
