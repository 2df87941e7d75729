package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.PlayerActivity;

// Click listener koji otvara stavku u playeru ili u detaljima.
public final class ItemClickListener2 implements View.OnClickListener {
   public final Object extra;
   public final MediaItem item;
   public final KeyEvent.Callback target;
   // Bira granu u onClick().
   public final int kind;

   /**
    * With kind 0 the target must be a MobileActivity. With any kind other than 0 or 1 it must be a
    * SeriesEpisodesView, and the list goes to the player.
    */
   public ItemClickListener2(KeyEvent.Callback target, MediaItem item, ArrayList<MediaItem> list, int type) {
      this.kind = type;
      this.target = target;
      this.item = item;
      this.extra = list;
   }

   /**
    * Kind 1 is fixed here, and extra holds the poster image view.
    */
   public ItemClickListener2(MobileActivity target, ImageView extra, MediaItem item) {
      this.kind = 1;
      this.target = target;
      this.extra = extra;
      this.item = item;
   }

   @SuppressWarnings("unchecked")
   @Override
   public final void onClick(View view) {
      int type = this.kind;
      Object extra = this.extra;
      MediaItem item = this.item;
      KeyEvent.Callback go = this.target;
      switch (type) {
      case 0: // Pokrece item u playeru s pripadajucom listom.
         PlayerActivity.openItem((MobileActivity)go, item, (ArrayList<MediaItem>)extra);
         break;
      case 1: // Live kanal ide direktno u player, ostalo otvara detalje.
         {
            MobileActivity activity = (MobileActivity) go;
            ImageView image = (ImageView) extra;
            // The poster image is passed to cacheDisplayed before leaving the screen.
            ArtworkCache.cacheDisplayed(image);
            // Live items skip the detail screen and go straight to the player with no list.
            if (item.type.equals("live")) {
               PlayerActivity.openItem(activity, item, null);
            } else {
               activity.showDetail(item);
            }
            break;
         }
      default: // Pokrece epizodu iz liste epizoda.
         PlayerActivity.openItem(((SeriesEpisodesView)go).activity, this.item, (ArrayList<MediaItem>)this.extra);
      }

   }
}
