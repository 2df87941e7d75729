package app.ui;

import android.media.AudioManager;

import app.audio.AudioRouteState;
import app.log.Log2;
import app.playback.PlaybackController;
import tv.dorsavik.iptv.PlayerActivity;

/**
 * Kind 0 serves a PlayerActivity; every other kind serves a PlaybackController.
 */
public final class FocusListener2 implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final Object owner;

    public FocusListener2(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAudioFocusChange(int focusState) {
        switch (kind) {
            case 0: {
                PlayerActivity host = (PlayerActivity) owner;
                PlaybackPosition seek = host.seekState;
                if (focusState == AudioManager.AUDIOFOCUS_GAIN) {
                    host.hasAudioFocus = true;
                    // Resumes only when the earlier loss set audioFocusGranted and the player is
                    // started and ready. The flag is cleared so a later gain does not resume a
                    // second time.
                    if (host.audioFocusGranted && host.started && host.playerReady) {
                        host.audioFocusGranted = false;
                        host.playWhenReady = true;
                        if (host.player != null) {
                            host.player.play();
                        }
                        host.updatePlayState(true);
                    }
                } else {
                    host.hasAudioFocus = false;
                    // This must run before playWhenReady is cleared below. Playback resumes on
                    // regain only after a transient loss that hit while playing; a permanent loss
                    // never resumes.
                    host.audioFocusGranted = focusState != AudioManager.AUDIOFOCUS_LOSS && host.playWhenReady;
                    if (seek.isBusy()) {
                        seek.flag = false;
                    }
                    if (host.playerReady) {
                        host.pausePlayback();
                    }
                    host.playWhenReady = false;
                    host.updatePlayState(false);
                }
                return;
            }
            default: {
                PlaybackController controller = (PlaybackController) owner;
                switch (focusState) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        controller.setState(2);
                        controller.setVolumeLevel(1);
                        return;
                    // Volume and release are applied before the state changes to 1.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        controller.setVolumeLevel(-1);
                        controller.release();
                        controller.setState(1);
                        return;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // A duck request lowers nothing and sets state 4, unless the route has
                        // type 1. In that case it is handled like a transient loss.
                        if (focusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            AudioRouteState route = controller.audioRoute;
                            if (route == null || route.type != 1) {
                                controller.setState(4);
                                return;
                            }
                        }
                        controller.setVolumeLevel(0);
                        controller.setState(3);
                        return;
                    default:
                        // Focus values not listed above change nothing and are only logged.
                        Log2.warn(focusState, "Unknown focus change type: ", "AudioFocusManager");
                }
            }
        }
    }
}
