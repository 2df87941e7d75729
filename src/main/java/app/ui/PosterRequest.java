/*
 * Holds the inputs for one artwork request: the application context rather than the caller's
 * context, the URL, a size flag and a list of listeners. The cache key adds ":large-v2" or
 * ":poster", so one URL at both sizes produces two separate keys.
 */
package app.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public final class PosterRequest {
    public final boolean largeImage;
    public final String cacheKey;
    public final String imageUrl;
    public final Context appContext;
    public final ArrayList listeners = new ArrayList();
    public PosterRequest(Context context, String imageUrl, boolean largeImage) {
        this.appContext = context.getApplicationContext();
        this.imageUrl = imageUrl;
        this.largeImage = largeImage;
        this.cacheKey = imageUrl + (largeImage ? ":large-v2" : ":poster");
        ExecutorService executorService = ArtworkCache.decodeExecutor;
    }

}
