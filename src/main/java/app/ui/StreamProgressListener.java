/*
 * Media3 TransferListener that feeds network transfer events into one PlaybackController. The
 * initializing, start and end phases each call PlaybackController.logStats with a label. Byte
 * callbacks add to the running byte total and record when data last arrived.
 */
package app.ui;

import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

// Prati HTTP prijenos i azurira statistiku PreviewPlayer-a.
public final class StreamProgressListener implements TransferListener {
   public final PlaybackController owner;

   public StreamProgressListener(PlaybackController owner) {
      this.owner = owner;
   }

   @Override
   public final void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
      PlaybackController.logStats(owner, "HTTP segment complete");
   }

   @Override
   public final void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
      PlaybackController.logStats(owner, "HTTP headers");
   }

   // Dodaje prenesene bajtove i biljezi vrijeme zadnjeg prijenosa.
   @Override
   public final void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
      // Cumulative across every transfer this listener sees; nothing here resets it, and the long
      // total holds long sessions without overflowing an int.
      owner.bytesRead += (long)bytesTransferred;
      // elapsedRealtime is monotonic, so the stamp is unaffected by wall-clock changes.
      owner.lastUpdateMs = SystemClock.elapsedRealtime();
   }

   @Override
   public final void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
      // The connection is counted before the log call, so the open being logged is already
      // included.
      owner.connections++;
      PlaybackController.logStats(owner, "HTTP opening");
   }
}
