/*
 * On start, it registers ActivationGate tracking and an activity lifecycle tracker, restores DVR
 * state, detects the installation and starts the remote playlist. On memory pressure it empties
 * the response cache and trims the artwork cache.
 */
package tv.dorsavik.iptv;

import app.ui.ActivityLifecycleTracker;
import app.ui.ArtworkCache;
import app.ui.ResponseCache;

import android.app.Application;

import java.lang.ref.WeakReference;

public class NabawyApplication extends Application {
  public static WeakReference instance = new WeakReference(null);

  @Override
  public final void onCreate() {
    super.onCreate();

    ActivationGate.track(this);

    registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
	    DvrStore.restore(this);
    ActivationGate.detectInstallation(this);

    RemotePlaylist.start(this);
  }

  @Override
  public final void onLowMemory() {
    super.onLowMemory();
    ArtworkCache.trimMemory(true);
    ResponseCache.memoryCache.evictAll();
  }

  @Override
  public final void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Levels below RUNNING_LOW are ignored. For the artwork flag, RUNNING_CRITICAL (15) and
    // BACKGROUND (40) or higher give true, while UI_HIDDEN (20) gives false.
    if (level >= TRIM_MEMORY_RUNNING_LOW) {
      ResponseCache.memoryCache.evictAll();
    }
    if (level >= TRIM_MEMORY_RUNNING_LOW) {
      ArtworkCache.trimMemory(level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_BACKGROUND);
    }
  }
}
