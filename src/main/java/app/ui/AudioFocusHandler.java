/*
 * Pauses a PlayerActivity when it loses audio focus and resumes it when focus returns. Resuming
 * only happens when the loss interrupted active playback. audioFocusGranted carries that state
 * from the loss branch to the gain branch.
 */
package app.ui;

import android.media.AudioManager;

import tv.dorsavik.iptv.PlayerActivity;

/**
 * Kind 0 serves a PlayerActivity. (The other kinds, a library audio focus manager, are left out.)
 */
public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final Object owner;

    public AudioFocusHandler(int kind, Object owner) {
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
                    // Resume needs three things: an earlier transient loss during playback, a
                    // started activity and a ready player. The flag is cleared first, so a later
                    // GAIN with no loss in between does nothing.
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
                    // Only a transient loss (anything other than AUDIOFOCUS_LOSS) during playback
                    // arms auto-resume. AUDIOFOCUS_LOSS_TRANSIENT while playing sets true; a
                    // permanent AUDIOFOCUS_LOSS sets false.
                    host.audioFocusGranted = focusState != AudioManager.AUDIOFOCUS_LOSS && host.playWhenReady;
                    if (seek.isBusy()) {
                        seek.flag = false;
                    }
                    if (host.playerReady) {
                        host.pausePlayback();
                    }
                    // playWhenReady is cleared only after the check above has read it.
                    host.playWhenReady = false;
                    host.updatePlayState(false);
                }
                return;
            }
        }
    }
}
