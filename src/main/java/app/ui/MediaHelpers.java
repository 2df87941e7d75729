/*
 * Static one-call wrappers for Android media APIs: they build codec performance points and set
 * options on AudioAttributes and AudioTrack builders.
 */
package app.ui;

import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;

public abstract class MediaHelpers {
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint defaultPerformancePoint() {
        // The default point is 1280 by 720 at 60 frames per second.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static void noOp() {
    }

    public static void setHapticMuted(AudioAttributes.Builder builder) {
        // With haptic channels muted, audio that carries haptic channels does not drive the device
        // vibrator.
        builder.setHapticChannelsMuted(true);
    }

    public static void setOffloadPlayback(AudioTrack.Builder builder, boolean enabled) {
        builder.setOffloadedPlayback(enabled);
    }

    public static void allowCapture(AudioAttributes.Builder builder) {
        // ALLOW_CAPTURE_BY_ALL lets any app capture audio played with these attributes.
        builder.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL);
    }
}
