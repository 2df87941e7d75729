/*
 * Builds and wraps a Media3 ExoPlayer whose HTTP traffic goes through a resolving data source and
 * a transfer listener tied back to this controller. The constructor fixes the HTTP policy from the
 * current account. load validates the URI scheme and sets the media item and repeat mode, but it
 * does not prepare. restartPlayback prepares only an idle player. connections and bytesRead feed
 * logStats, which reports them with the time since construction.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;

/** Owns Media3 playback; sources must be HTTPS, asset or content URIs, plain HTTP only where the account allows it. */
public final class PlaybackController {
  public final ExoPlayer player;
  public final boolean httpAllowed;
  public final long startTimeMs = SystemClock.elapsedRealtime();
  public volatile long lastUpdateMs = SystemClock.elapsedRealtime();

  public boolean prepared;
  public int connections;
  public int retryCount;
  public long bytesRead;

  public PlaybackController(Context c, PlaybackState sink, boolean fast) {
    Account account = Account.current(c);
    // With no current account, plain HTTP is refused. Cross-protocol redirects are allowed under
    // the same condition.
    httpAllowed = account != null && !account.httpsOnly;
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent("MediaClient/1.0 (Android)")
        .setConnectTimeoutMs(15000).setReadTimeoutMs(15000).setAllowCrossProtocolRedirects(httpAllowed)
        .setTransferListener(new StreamProgressListener(this));
    DefaultDataSource.Factory source = new DefaultDataSource.Factory(c,
        new ResolvingDataSource.Factory(http, new CallbackAdapter(4, this)));
    player = new ExoPlayer.Builder(c)
        .setRenderersFactory(new DefaultRenderersFactory(c).setEnableDecoderFallback(true))
        .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(fast ? 15000 : 30000, 60000, 1000, 5000).build())
        .setMediaSourceFactory(new DefaultMediaSourceFactory(source, new DefaultExtractorsFactory())
            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(6)))
        .build();
    AudioAttributes audio = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
    // Passing false leaves audio focus unmanaged by the player. The next line pauses playback when
    // output becomes noisy, such as when headphones are unplugged.
    player.setAudioAttributes(audio, false);
    player.setHandleAudioBecomingNoisy(true);
    if (sink != null) player.addListener(new PlayerEventListener(this, sink));
  }

  public static void logStats(PlaybackController preview, String label) {
    if (Log.isLoggable("SamplePlayback", Log.DEBUG)) { long elapsed = SystemClock.elapsedRealtime() - preview.startTimeMs;
      Log.d("SamplePlayback", label + " elapsed_ms=" + elapsed + " connections=" + preview.connections + " bytes=" + preview.bytesRead); }
  }
  /**
   * Width is scaled by the pixel aspect ratio, and a missing or non-finite ratio counts as 1. For
   * example, 1920x1080 at ratio 1 gives about 1.78. An unknown size yields 16/9, and the result is
   * clamped to [0.1, 10].
   */
  public double getVideoAspectRatio() { VideoSize size = player.getVideoSize(); double video = size.width > 0 && size.height > 0 ? size.width * (Float.isFinite(size.pixelWidthHeightRatio) && size.pixelWidthHeightRatio > 0 ? size.pixelWidthHeightRatio : 1.0) / (double) size.height : 16d / 9; return Math.max(0.1, Math.min(10, video)); }
  public void restartPlayback() { if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare(); }
  public void release() { player.release(); }
  public void seekTo(long ms) { player.seekTo(ms); }
  public void setVideoSurfaceHolder(SurfaceHolder h) { if (h == null) player.clearVideoSurface(); else player.setVideoSurfaceHolder(h); }
  public void load(long start, String stream, boolean reset) {
    prepared = false;
    Uri uri = Uri.parse(stream); String scheme = uri.getScheme();
    if (!"https".equalsIgnoreCase(scheme) && !(httpAllowed && "http".equalsIgnoreCase(scheme))
        && !"asset".equals(scheme) && !"content".equals(scheme))
      throw new IllegalArgumentException("Unsupported or insecure media source");
    if (player.getRepeatMode() != (reset ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF)) player.setRepeatMode(reset ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    // A positive start becomes the initial position of the new item. Zero or negative starts from
    // the default position.
    if (start > 0) { player.setMediaItem(MediaItem.fromUri(uri), start); return; }
    player.setMediaItem(MediaItem.fromUri(uri));
  }
  public void setPlaybackSpeed(float speed) { player.setPlaybackParameters(player.getPlaybackParameters().withSpeed(speed)); }
  public void play() { player.play(); }
  public void addPreviewListener(Player.Listener l) { player.addListener(l); }
}
