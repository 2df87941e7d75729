/*
 * Thin static wrappers around the platform's media-metrics event builders and the
 * picture-in-picture parameter builder. Each method reaches exactly one builder call. The three
 * creators return fresh builders. withPlayerVersion, withPlayerName and disableAutoEnter return
 * the builder they were given so calls can chain, while the remaining setters return nothing and
 * change the builder passed in. The player name and version stamped on playback metrics are fixed
 * strings, not read from the running player.
 */
package app.ui;

import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.TrackChangeEvent;

public abstract class MetricsBuilders {

    public static android.media.metrics.NetworkEvent.Builder newNetworkEvent() {
        return new NetworkEvent.Builder();
    }

    /**
     * The int millisecond offset is widened to the long the builder takes.
     */
    public static android.media.metrics.TrackChangeEvent.Builder newTrackChangeEvent(int timeSinceCreatedMillis) {
        return new TrackChangeEvent.Builder(timeSinceCreatedMillis);
    }

    public static android.media.metrics.PlaybackErrorEvent.Builder newPlaybackErrorEvent() {
        return new PlaybackErrorEvent.Builder();
    }

    public static android.media.metrics.PlaybackMetrics.Builder withPlayerVersion(android.media.metrics.PlaybackMetrics.Builder builder) {
        return builder.setPlayerVersion("1.11.1");
    }

    public static android.media.metrics.PlaybackMetrics.Builder withPlayerName(android.media.metrics.PlaybackMetrics.Builder builder) {
        return builder.setPlayerName("AndroidXMedia3");
    }

    public static void setDrmType(android.media.metrics.PlaybackMetrics.Builder builder, int drmType) {
        // drmType is passed through unchecked and is expected to be one of the PlaybackMetrics
        // DRM_TYPE constants.
        builder.setDrmType(drmType);
    }

    public static void setVideoFrameRate(android.media.metrics.TrackChangeEvent.Builder builder, float videoFrameRate) {
        builder.setVideoFrameRate(videoFrameRate);
    }

    public static void setTrackStateNone(android.media.metrics.TrackChangeEvent.Builder builder) {
        // Despite the method name, this sets TRACK_STATE_OFF, the state for a track that is turned
        // off.
        builder.setTrackState(TrackChangeEvent.TRACK_STATE_OFF);
    }

    public static void setContainerMimeType(android.media.metrics.TrackChangeEvent.Builder builder, String mimeType) {
        builder.setContainerMimeType(mimeType);
    }

    public static void setHeight(android.media.metrics.TrackChangeEvent.Builder builder, int height) {
        builder.setHeight(height);
    }

    public static void setCodecName(android.media.metrics.TrackChangeEvent.Builder builder, String codecName) {
        builder.setCodecName(codecName);
    }

    public static void setChannelCount(android.media.metrics.TrackChangeEvent.Builder builder, int channelCount) {
        builder.setChannelCount(channelCount);
    }

    public static void setWidth(android.media.metrics.TrackChangeEvent.Builder builder, int width) {
        builder.setWidth(width);
    }

    public static void setSampleMimeType(android.media.metrics.TrackChangeEvent.Builder builder, String sampleMimeType) {
        builder.setSampleMimeType(sampleMimeType);
    }

    public static void setTrackStateActive(android.media.metrics.TrackChangeEvent.Builder builder) {
        // Counterpart of setTrackStateNone, marking the track as on.
        builder.setTrackState(TrackChangeEvent.TRACK_STATE_ON);
    }

    public static void setBitrate(android.media.metrics.TrackChangeEvent.Builder builder, int bitrate) {
        builder.setBitrate(bitrate);
    }

    public static void setTrackChangeReason(android.media.metrics.TrackChangeEvent.Builder builder, int trackChangeReason) {
        // trackChangeReason is expected to be one of the TrackChangeEvent TRACK_CHANGE_REASON
        // constants.
        builder.setTrackChangeReason(trackChangeReason);
    }

    public static android.app.PictureInPictureParams.Builder disableAutoEnter(android.app.PictureInPictureParams.Builder builder) {
        // With auto-enter off, the system does not switch the activity into picture-in-picture by
        // itself when the user leaves it.
        return builder.setAutoEnterEnabled(false);
    }

    public static void enableSeamlessResize(android.app.PictureInPictureParams.Builder builder) {
        // Seamless resize lets the system resize the picture-in-picture window without a
        // crossfade.
        builder.setSeamlessResizeEnabled(true);
    }
}
