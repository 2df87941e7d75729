package app.ui;

import android.os.SystemClock;

import h.a0_2;
import h.k_2;

// Prati HTTP prijenos i azurira statistiku PreviewPlayer-a.
public final class StreamProgressListener implements a0_2 {
   public final PreviewPlayer owner;

   public StreamProgressListener(PreviewPlayer owner) {
      this.owner = owner;
   }

   @Override
   public final void a(k_2 dataSpec, boolean isNetwork) {
      PreviewPlayer.logStats(owner, "HTTP segment complete");
   }

   @Override
   public final void d(k_2 dataSpec, boolean isNetwork) {
      PreviewPlayer.logStats(owner, "HTTP headers");
   }

   // Dodaje prenesene bajtove i biljezi vrijeme zadnjeg prijenosa.
   @Override
   public final void e(k_2 dataSpec, boolean isNetwork, int bytesTransferred) {
      // Bytes accumulate over every transfer. elapsedRealtime is monotonic, so wall-clock changes
      // do not skew the timing.
      owner.bytesRead += (long)bytesTransferred;
      owner.lastUpdateMs = SystemClock.elapsedRealtime();
   }

   @Override
   public final void g() {
      // Counts one connection for each opening, before the stats are logged.
      owner.connections++;
      PreviewPlayer.logStats(owner, "HTTP opening");
   }
}
