/*
 * Gathers artwork candidates for a PageLoader: first a list of paths, then a bitmap for each one,
 * keeping the best-scoring bitmap and ending early once a wide, large enough image is found.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.List;

public final class ArtworkCandidateListener implements ResultCallback, BitmapCallback {
  public final PageLoader collector; public ArtworkCandidateListener(PageLoader loader) { collector = loader; }
  @Override
  public void accept(Object value) { PageLoader loader = collector; if (loader.cancelled) return; loader.paths = (List<String>) value; loader.loadNext(); }
  @Override
  public void onBitmapLoaded(Bitmap candidate) { PageLoader loader = collector; if (loader.cancelled) return;
    if (Log.isLoggable("SampleArtwork", Log.DEBUG)) Log.d("SampleArtwork", "Candidate " + loader.index + "/" + loader.paths.size() + "=" + (candidate == null ? "missing" : candidate.getWidth() + "x" + candidate.getHeight()));
    if (PageLoader.scoreOf(candidate) > PageLoader.scoreOf(loader.current)) loader.current = candidate;
    // At least 1.25 width per unit of height publishes the current best. For example, 1600x1200
    // publishes and keeps searching, while 1920x1080 publishes, clears and stops.
    if (loader.current != null && loader.current.getWidth() >= loader.current.getHeight() * 1.25f) { loader.publish(); if (loader.current.getWidth() >= 1920) { loader.clear(); return; } }
    loader.loadNext(); }
}
