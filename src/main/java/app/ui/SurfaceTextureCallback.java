package app.ui;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

/**
 * The startup intro's video surface. When the surface is ready the intro video plays on it: it
 * fades in over the logo once prepared, its end dismisses the intro (CompletionHandler 1), and an
 * error dismisses it too. The app names no intro video; a raw resource "dorsavik_intro" is played
 * when the build carries one, else the logo stays alone until the 8 s timer or a key.
 */
public final class SurfaceTextureCallback implements TextureView.SurfaceTextureListener {
    public final StartupIntro intro;

    public SurfaceTextureCallback(StartupIntro intro) {
        this.intro = intro;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (intro.finished || intro.dismissing) return;
        int video = intro.activity.getResources().getIdentifier("dorsavik_intro", "raw", intro.activity.getPackageName());
        if (video == 0) return;
        intro.surface = new Surface(texture);
        intro.mediaPlayer = new MediaPlayer();
        try {
            intro.mediaPlayer.setSurface(intro.surface);
            intro.mediaPlayer.setDataSource(intro.activity,
                Uri.parse("android.resource://" + intro.activity.getPackageName() + "/" + video));
            intro.mediaPlayer.setOnCompletionListener(new CompletionHandler(1, intro));
            intro.mediaPlayer.setOnInfoListener(new MediaInfoListener(1, intro));
            intro.mediaPlayer.setOnErrorListener((player, what, extra) -> {
                intro.requestDismiss(true);
                return true;
            });
            intro.mediaPlayer.setOnPreparedListener(player -> {
                if (intro.finished || intro.dismissing) return;
                intro.videoView.animate().alpha(1f).setDuration(350).start();
                player.start();
            });
            intro.mediaPlayer.prepareAsync();
        } catch (Exception error) {
            intro.requestDismiss(true);
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    /** The player goes with its surface; returning true lets the view release the texture. */
    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        intro.releasePlayer();
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
