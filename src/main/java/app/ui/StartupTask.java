/*
 * Runs one of two startup jobs by mode: mode 0 starts a library sync now, any other mode decodes a
 * bundled image and posts it to the main thread.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

public final class StartupTask implements Runnable {
    public final int mode;
    public final Context context;

    public StartupTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override public void run() {
        switch (mode) {
            case 0:
                LibrarySync.startSyncNow(context, true);
                break;
            default:
                Bitmap bitmap = null;
                try (InputStream input = context.getAssets().open("profiles/characters.png")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 halves width and height, so a 1000x800 asset decodes to
                    // 500x400, a quarter of the pixels.
                    options.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                } catch (IOException | OutOfMemoryError ignored) {
                }
                // The post happens even when decoding fails, in which case bitmap is null.
                new Handler(Looper.getMainLooper()).post(new DispatchRunnable(11, bitmap));
                break;
        }
    }
}
