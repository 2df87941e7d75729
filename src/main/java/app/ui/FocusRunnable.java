package app.ui;

// Runnable koji vraca fokus na polje za pretragu ili na listu kanala.
public final class FocusRunnable implements Runnable {
   public final LiveTvLayout owner;
   // Bira granu u run().
   public final int action;

   public FocusRunnable(LiveTvLayout owner, int action) {
      this.action = action;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch (this.action) {
      case 0: // Fokusira polje za pretragu u toolbaru.
         this.owner.toolbarSearch.requestFocus();
         break;
      default: // Fokusira listu kanala ako je otvorena i nije prazna.
         LiveTvLayout liveTvLayout = this.owner;
         // Focus moves only if the channel list is open and favoriteList has items. Otherwise
         // focus stays where it is.
         if (liveTvLayout.channelsOpen && !liveTvLayout.favoriteList.isEmpty()) {
            liveTvLayout.channelList.requestFocus();
         }
      }

   }
}
