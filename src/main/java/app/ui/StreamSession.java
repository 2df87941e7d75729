package app.ui;

import android.content.Context;

import java.util.ArrayList;

public final class StreamSession {
  public final Context appContext;
  public final Account source;
  public final String serverName;
  public final String cacheKey;
  public final String requestUrl;
  public final long timeoutMillis;
  public boolean active;
  public DetailsLoadTask session;
  public final ArrayList pending = new ArrayList<>();

  /**
   * Holds the application context rather than the caller's. active starts as autoplay, and
   * timeoutMillis copies PlaybackStarter.generation at construction.
   */
  public StreamSession(Context context, Account source, MediaItem item, boolean autoplay) {
    this.appContext = context.getApplicationContext();
    this.source = source;
    this.serverName = item.type;
    this.cacheKey = PlaybackStarter.pickTitleKey(item);
    this.requestUrl = PlaybackStarter.buildKey(source, item);
    this.active = autoplay;
    this.timeoutMillis = PlaybackStarter.generation;
  }
}
