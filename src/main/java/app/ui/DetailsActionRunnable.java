package app.ui;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import tv.dorsavik.iptv.DetailsActivity;
import tv.dorsavik.iptv.PlayerActivity;

// Runnable za akcije na DetailsActivity ekranu.
public final class DetailsActionRunnable implements Runnable {
   // Bira koju akciju run() izvrsava.
   public final int action;
   public final DetailsActivity activity;

   /**
    * The action code is fixed at construction. Codes 0 to 3 pick a case in run(), and any other
    * value toggles the favorite.
    */
   public DetailsActionRunnable(DetailsActivity compatActivity, int primaryAction) {
      this.action = primaryAction;
      this.activity = compatActivity;
   }

   @Override
   public final void run() {
      int primaryAction = this.action;
      DetailsActivity infoActivity = this.activity;
      switch (primaryAction) {
      case 0: // Pokrece item u playeru; za seriju otvara odabranu epizodu ili listu epizoda.
         // For a series with no episode chosen yet, the episode list opens instead of playback.
         // Once an episode is chosen, it plays with the selected season's source list.
         if (!infoActivity.item.type.equals("series")) {
            PlayerActivity.openItem(infoActivity, infoActivity.item, (List)null);
         } else if (infoActivity.playlistItem == null) {
            infoActivity.showEpisodes();
         } else {
            PlayerActivity.openItem(infoActivity, infoActivity.playlistItem, (List)infoActivity.sourceCache.get(infoActivity.statusText));
         }
         break;
      case 1: // Ako je trailer vec aktivan, zatvara ga; u suprotnom dodaje trailer overlay i suzava kolone detalja.
         if (infoActivity.trailerPlayer != null) {
            infoActivity.stopTrailer(true);
         } else {
            // If parsing yields null, nothing is added and the screen stays as it was.
            YoutubeTrailer itemTrailerActivity = YoutubeTrailer.parse(DetailsActivity.findTrailerUrl(infoActivity.detailsJson));
            if (itemTrailerActivity != null) {
               // The trailer view's callback is action 2, so closing from inside the player goes
               // through stopTrailer(true), the same as pressing the button again.
               infoActivity.trailerPlayer = new TrailerPlayerView(infoActivity, itemTrailerActivity, new DetailsActionRunnable(infoActivity, 2));
               // The overlay is 64% of the screen width. For example, 1920 px gives round(1228.8)
               // = 1229 px.
               int trailer_w = Math.round(infoActivity.getResources().getDisplayMetrics().widthPixels * 0.64F);
               ViewGroup.MarginLayoutParams trailerLayout = new FrameLayout.LayoutParams(trailer_w, -2, 53);
               trailerLayout.setMargins(0, DisplayUtil.dpToPx(infoActivity, 26.0F), 0, 0);
               // Index 0 makes the overlay the first child, so later children of the content frame draw
               // over it.
               infoActivity.content.addView(infoActivity.trailerPlayer, 0, trailerLayout);
               DisplayUtil.setFullscreen(true);
               DisplayUtil.setDimmed(true);
               infoActivity.contentColumn.getLayoutParams().width = DisplayUtil.dpToPx(infoActivity, 320.0F);
               infoActivity.textColumn.getLayoutParams().width = DisplayUtil.dpToPx(infoActivity, 320.0F);
               // The widths were changed directly on the existing layout params, so a new layout
               // pass must be requested.
               infoActivity.contentColumn.requestLayout();
               infoActivity.textColumn.requestLayout();
            }
         }
         break;
      case 2: // Zatvara trailer.
         infoActivity.stopTrailer(true);
         break;
      case 3: // Prikazuje epizode.
         infoActivity.showEpisodes();
         break;
      default: // Mijenja favorit status i osvjezava dugme.
         LibraryUtils.toggleFavorite(infoActivity, infoActivity.item);
         infoActivity.refreshFavoriteButton();
      }

   }

}
