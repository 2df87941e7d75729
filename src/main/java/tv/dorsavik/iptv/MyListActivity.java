/*
 * Runs the favourites screen, and most of its lifecycle is passed on to a FavoritesScreen built in
 * onCreate. Public fields hold the list, its adapter and the remote-navigation state: the rows of
 * ChannelGroups and the selected row, column and item key. focusItem and nextRow read and update
 * this state so focus can move between cards and rows. Back is offered to the navigator first, and
 * otherwise returns to HomeActivity.
 */
package tv.dorsavik.iptv;

import app.ui.BaseActivity2;
import app.ui.ListLoaderTask;
import app.ui.ChannelGroup;
import app.ui.MediaItem;
import app.ui.MultiListAdapter;
import app.ui.MyListLayout;
import app.ui.PosterCardView;
import app.ui.DisplayUtil;
import app.ui.UiHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class MyListActivity extends BaseActivity2 {
  public static final int STABLE = 0;
  /**
   * Each entry's channels list holds MediaItems, and the entry's index is its position in the
   * ListView.
   */
  public final ArrayList<ChannelGroup> rows = new ArrayList<>();
  private FavoritesScreen favoritesScreen;

  public ListView list;
  public MultiListAdapter adapter;
  public TextView titleView;

	  public boolean restoring;

    /**
     * Holds a key in itemKey's "type:itemId" format, or empty before anything is focused.
     */
    public String selectedKey = "";

  public String previousKey = "";
  public int selectedRow = 1;
  public int selectedColumn;
  public int previousColumn;
  /**
   * The id of the newest rows request; an older answer is dropped.
   */
  public int pendingIndex;

  /**
   * Type "vod" with id 42 gives "vod:42".
   */
  public static String itemKey(MediaItem item) {
    return item.type + ":" + item.itemId;
  }

  // Focuses a card; when its row is not laid out yet, scrolls there and retries after layout.
  public final void focusItem(int row, int column) {
    if (row >= 0) {
      ArrayList rows = this.rows;
      if (row < rows.size() && ((ChannelGroup) rows.get(row)).channels != null) {
        // The column is clamped to the row's last index, so column 7 in a row of 3 items becomes
        // 2.
        int max = Math.max(0, Math.min(column, ((ChannelGroup) rows.get(row)).channels.size() - 1));
        selectedRow = row;
        selectedColumn = max;
        selectedKey = itemKey((MediaItem) ((ChannelGroup) rows.get(row)).channels.get(max));
        ListView list = this.list;
        // Child views are indexed relative to the first visible position, because the ListView
        // only holds views for visible rows.
        View childAt = list.getChildAt(row - list.getFirstVisiblePosition());
        if (childAt instanceof MyListLayout) {
          MyListLayout layout = (MyListLayout) childAt;
          // selectedIndex must equal the row, because a recycled view may still be showing another
          // row.
          if (layout.selectedIndex == row) {
            ((PosterCardView) layout.items.get(max)).requestFocus();
            return;
          }
        }
        AbsListView listView = this.list;
        ExecutorService executor = UiHelper.loaderPool;
        // Scrolls the row to 8dp below the top. The posted ListLoaderTask then runs on a later
        // pass of the UI thread, once the new position has been laid out.
        listView.setSelectionFromTop(row, DisplayUtil.dpToPx(this, 8.0F));
        this.list.post(new ListLoaderTask(this, row, max, 1));
      }
    }
  }

  // Returns the next non-empty row in the given direction, or -1.
  public final int nextRow(int index, int step) {
    // Rows whose channels are null or empty are skipped. With rows 0 to 3 and row 2 empty,
    // nextRow(1, 1) returns 3 and nextRow(3, 1) returns -1.
    while (true) {
      index += step;
      if (index < 0) {
        return -1;
      }
      ArrayList rows = this.rows;
      if (index >= rows.size()) {
        break;
      }
      if (((ChannelGroup) rows.get(index)).channels != null && !((ChannelGroup) rows.get(index)).channels.isEmpty()) {
        return index;
      }
    }
    return -1;
  }

      @Override
    public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The base content is set up before the FavoritesScreen is built.
      setupContent();
      
      favoritesScreen = new FavoritesScreen(this);
      favoritesScreen.build();
      ZivoraFavorites.attach(this);
    }
    
    @Override
public final void onResume() {
    super.onResume();
    if (favoritesScreen != null) {
        favoritesScreen.resume();
    }
}

@Override
public final void onPause() {
    if (favoritesScreen != null) {
        // The screen is paused before super.onPause, and in onDestroy it is destroyed before
        // super.onDestroy, so it stops while the activity is still active.
        favoritesScreen.pause();
    }
    super.onPause();
}

@Override
public final void onDestroy() {
    if (favoritesScreen != null) {
        favoritesScreen.destroy();
    }
    super.onDestroy();
}
    @Override
public final void handleBack() {
    // When the navigator returns true it has consumed the back press.
    if (navigator != null && navigator.handleBack()) return;

    Intent intent = new Intent(this, HomeActivity.class);
	        intent.putExtra("restore_home", true);
    // CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and drops the activities above it,
    // and the restore_home extra is passed with it.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
}
/**
 * Shows the favourites of one type ("live", "vod" or "series") as its tab does.
 */
public final void selectType(String type) {
    if (favoritesScreen != null) favoritesScreen.selectType(type);
}

@Override
public final String getPageTitle() {
    return "Favorites";
}
 
}
