/*
 * Builds and starts the request for an HLS playlist that carries pathway and throughput query
 * parameters, and turns a finished load into metrics. loadPlaylist requires prepared to be true,
 * playlistUri, session and loader to be set, and the tracker held by session to be started. It
 * appends the tracker's pathway id and throughput estimate to the URI, wraps the URI in a request
 * with a fresh source from the allocator, and starts loading with holder. buildPlaybackInfo copies
 * the URI, headers and byte count seen by the request's source into the metrics.
 */
package app.details;

import app.ui.ActivityHost;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import checks.StateChecks;

import collect.EntryChecks;
import collect.ScrollListener;

import datasource.CountingSource;
import datasource.RequestSpec;

import events.ArtworkDelivery;
import events.LoadMetrics;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import loading.LoadRequest;
import loading.TaskLoader;

import platform.HandlerRunner;
import platform.LooperProvider;

import steering.PathwayTracker;

import timing.PlaybackTimer;

public final class HlsSource {
    public final ActivityHost allocator;
    public final ProviderSource holder;
    public final HandlerRunner eventHandler;
    public EpgSource listener;
    public ProviderSource session;
    public HandlerRunner callbackHandler;
    public TaskLoader loader;
    public boolean prepared;
    public Uri playlistUri;
    public PlaybackTimer timer;

    public HlsSource(ActivityHost allocator) {
        this.allocator = allocator;
        this.holder = new ProviderSource(this);
        Looper looper = LooperProvider.getLooper();
        // Events go to a handler on the looper supplied by LooperProvider.
        this.eventHandler = new HandlerRunner(new Handler(looper, null));
    }

    public static ArtworkDelivery buildPlaybackInfo(LoadRequest request, long bytesLoaded, long elapsedMs) {
        LoadMetrics metrics = new LoadMetrics(request.taskId, request.spec, bytesLoaded);
        CountingSource headers = request.source;
        // The URI, headers and byteCount are taken from the source's recorded values, while
        // bytesLoaded is the value passed in.
        metrics.uri = headers.lastUri;
        metrics.headers = headers.lastHeaders;
        metrics.elapsedMs = elapsedMs;
        metrics.byteCount = headers.bytesRead;
        return new ArtworkDelivery(metrics);
    }

    public final void loadPlaylist() {
        StateChecks.checkState(prepared);
        Uri baseUri = playlistUri;
        // getClass() on null throws NullPointerException, so this call and the later ones fail
        // fast when playlistUri, session or loader is unset.
        baseUri.getClass();
        Uri.Builder builder = baseUri.buildUpon();
        Object[] obj = new Object[4];
        obj[0] = "_HLS_pathway";
        ProviderSource state = session;
        state.getClass();
        // session's target must be a PathwayTracker, or this cast throws ClassCastException.
        PathwayTracker playlist = (PathwayTracker) state.target;
        StateChecks.checkState(playlist.started);
        obj[1] = playlist.pathwayId;
        obj[2] = "_HLS_throughput";
        obj[3] = String.valueOf(playlist.throughputMeter.estimate());
        EntryChecks.checkEntry("_HLS_pathway", (String) obj[1]);
        EntryChecks.checkEntry("_HLS_throughput", (String) obj[3]);
        ScrollListener params = ScrollListener.create(2, obj, null);
        // Query parameters are appended in key order.
        Map sorted = new TreeMap(params);
        Iterator entries = sorted.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            builder.appendQueryParameter((String) entry.getKey(), (String) entry.getValue());
        }
        Map requestHeaders = Collections.EMPTY_MAP;
        Uri uri = builder.build();
        uri.getClass();
        RequestSpec dataSpec = new RequestSpec(uri, 1, null, requestHeaders, 0L, -1L, null, 0);
        PrivacyClickListener parser = new PrivacyClickListener(0);
        LoadRequest request = new LoadRequest(allocator.createSource(), dataSpec, 8, parser);
        TaskLoader loader2 = loader;
        loader2.getClass();
        loader2.startLoading(request, holder, 0);
    }
}
