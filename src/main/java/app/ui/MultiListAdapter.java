/*
 * Feeds five different lists from one adapter, picked by mode: a browse grid, a category
 * visibility list, a folder picker, a sectioned list and a tools list. Each BaseAdapter method
 * switches on mode and reads rows from a list field of the owner, so the owner must notify the
 * adapter after it changes that list. Mode 3 mixes two row kinds: headers with null channels and
 * horizontal rows of poster cards. getItemViewType, getViewTypeCount, areAllItemsEnabled and
 * isEnabled work together so that headers and empty rows are not selectable and each kind reuses
 * only its own views.
 */
package app.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.dorsavik.iptv.BrowseActivity;
import tv.dorsavik.iptv.CategoryVisibility;
import tv.dorsavik.iptv.FolderVisibilityActivity;
import tv.dorsavik.iptv.MyListActivity;
import tv.dorsavik.iptv.ToolsActivity;
import tv.dorsavik.iptv.Translation;

public final class MultiListAdapter extends BaseAdapter
{
  /**
   * Fixed per instance; any value other than 0 to 3 takes the default branches, where owner must
   * be a ToolsActivity.
   */
  public final int mode;
  public final Object owner;
  public MultiListAdapter(int mode, Object owner)
  {
    super();
    this.mode = mode;
    this.owner = owner;
  }
  @Override
  public boolean areAllItemsEnabled()
  {
    switch(mode)
    {
      // Must be false because isEnabled turns off header and empty rows in this mode.
      case 3:
        return false;
      default:
        return super.areAllItemsEnabled();
    }
  }
  @Override
  public final int getCount()
  {
    switch(mode)
    {
      case 0:
        return ((BrowseActivity)owner).items.size();
      case 1:
        return ((FolderVisibilityActivity)owner).entries.size();
      case 2:
        return ((FolderPicker)owner).pendingFolders.size();
      case 3:
        return ((MyListActivity)owner).rows.size();
      default:
        return ((ToolsActivity)owner).pendingItems.size();
    }
  }
  @Override
  public final Object getItem(int position)
  {
    switch(mode)
    {
      case 0:
        return ((BrowseActivity)owner).items.get(position);
      case 1:
        return ((FolderVisibilityActivity)owner).entries.get(position);
      case 2:
        return ((FolderPicker)owner).pendingFolders.get(position);
      case 3:
        return ((MyListActivity)owner).rows.get(position);
      default:
        return ((ToolsActivity)owner).pendingItems.get(position);
    }
  }
  @Override
  public final long getItemId(int position)
  {
    switch(mode)
    {
      case 0:
        return position;
      case 1:
        return position;
      case 2:
        // The row id is the folder id's hashCode. Because hasStableIds is true only in this mode, the id
        // follows a folder when the list is reordered. Two labels with equal hashes share an id.
        return (((LabelledValue)((FolderPicker)owner).pendingFolders.get(position)).id).hashCode();
      case 3:
        return position;
      default:
        return position;
    }
  }
  @Override
  public int getItemViewType(int position)
  {
    switch(mode)
    {
      case 3:
        // 0 = section header, 1 = horizontal row of items
        return ((ChannelGroup)((MyListActivity)owner).rows.get(position)).channels == null ? 0 : 1;
      default:
        return super.getItemViewType(position);
    }
  }
  @Override
  public final View getView(int position, View view, ViewGroup parent)
  {
    switch(mode)
    {
      case 0:
        BrowseActivity browse = (BrowseActivity)owner;
        ArrayList<MediaItem> items = browse.items;
        PosterCardView row;
        // in global search, a cell is only reused for an item of the same type
        if(view instanceof PosterCardView && (!browse.globalSearch || (((PosterCardView)view).item.type).equals(items.get(position).type)))
        {
          row = (PosterCardView)view;
        }
        else
        {
          // The card's live flag comes from the item's own type, not from the browse type.
          row = new PosterCardView(browse, items.get(position).type.equals("live"));
        }
        View frame = row.posterFrame;
        TextView category = row.titleView;
        row.bind(items.get(position));
        if(browse.globalSearch)
        {
          MediaItem item = items.get(position);
          category.setVisibility(View.VISIBLE);
          // The label takes the form "Series · name", with the name passed through stripYear.
          Translation.setText(category, (item.type.equals("live") ? "Live TV" : item.type.equals("series") ? "Series" : "Movie") + " \u00b7 " + UiHelper.stripYear(item.name));
        }
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        // The poster frame is a fixed 72 dp tall for live browsing, and otherwise as tall as
        // tileWidth.
        params.height = browse.type.equals("live") ? DisplayUtil.dpToPx(browse, 72) : browse.tileWidth;
        frame.setLayoutParams(params);
        row.setHighlighted(browse.grid.hasFocus() && position == browse.grid.getSelectedItemPosition());
        return row;
      case 1:
        FolderVisibilityActivity visibility = (FolderVisibilityActivity)owner;
        LabelledValue entry = (LabelledValue) visibility.entries.get(position);
        // CategoryVisibility.row is given no recycled view; the hidden flag is whether
        // hiddenCategories holds the entry's id.
        return CategoryVisibility.row(visibility, entry, visibility.hiddenCategories.contains(entry.id));
      case 2:
        FolderPicker picker = (FolderPicker)owner;
        FocusListView list = picker.folderGrid;
        SelectableRow row1 = view instanceof SelectableRow ? (SelectableRow)view : new SelectableRow(picker);
        row1.bind(picker.pendingFolders.get(position));
        // Highlight only while the folder grid has focus and this position is its selection.
        row1.applyHighlight(list.hasFocus() && position == list.getSelectedItemPosition());
        return row1;
      case 3:
        MyListActivity myList = (MyListActivity)owner;
        ChannelGroup row2 = myList.rows.get(position);
        View view1;
        if(row2.channels == null)
        {
          final TextView verticalLayout;
          if(view instanceof TextView)
          {
            verticalLayout = (TextView)view;
            view1 = verticalLayout;
          }
          else
          {
            verticalLayout = UiHelper.createTextView(myList, "", 14, -854277);
            view1 = verticalLayout;
          }
          Translation.setText(verticalLayout, row2.name);
          boolean firstHeader = position == 0;
          // The first header gets 4 dp of top padding and later ones get 17 dp, to set sections
          // apart; bottom padding is always 12 dp.
          final float padding = firstHeader ? 4 : 17;
          verticalLayout.setPadding(0, DisplayUtil.dpToPx(myList, padding), 0, DisplayUtil.dpToPx(myList, 12));
          // Headers cannot take focus; isEnabled also reports them disabled, so the keys skip
          // them.
          view1.setFocusable(false);
        }
        else
        {
          MyListLayout horizontalScrollView = view instanceof MyListLayout ? (MyListLayout)view : new MyListLayout(myList);
          view1 = horizontalScrollView;
          MyListActivity rowActivity = horizontalScrollView.activity;
          ArrayList<View> arrayList = horizontalScrollView.items;
          // The row's selectedIndex field receives this row's list position.
          horizontalScrollView.selectedIndex = position;
          String string = row2.key;
          List<MediaItem> list1 = row2.channels;
          boolean live1 = string.equals("live");
          // Cells per screen width: 5 for live rows, 8 otherwise.
          int remove = live1 ? 5 : 8;
          // drop surplus cells left over from a longer row
          for(;;)
          {
            int actualWidth = arrayList.size();
            if(actualWidth <= list1.size())
                break;
            horizontalScrollView.removeView((View)arrayList.remove(arrayList.size() - 1));
          }
          // Cells that already exist are rebound in place, and new cells are added only past the
          // end of the kept ones.
          for(int index = 0; index < list1.size(); index = index + 1)
          {
            MediaItem item1 = list1.get(index);
            PosterCardView cell;
            if(index < arrayList.size())
            {
              cell = (PosterCardView)arrayList.get(index);
            }
            else
            {
              cell = new PosterCardView(rowActivity, string.equals("live"));
              arrayList.add(cell);
              horizontalScrollView.addView(cell);
            }
            cell.setFocusable(true);
            cell.setClickable(true);
            cell.bind(item1);
            cell.setHighlighted(false);
            cell.poster.setScaleType(string.equals("live") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            ViewGroup.LayoutParams params1 = cell.posterFrame.getLayoutParams();
            params1.height = DisplayUtil.dpToPx(rowActivity, string.equals("live") ? 78 : 136);
            // Width is (screen width − 143 dp) / cells per screen − 12 dp, e.g. at 1 px per dp,
            // 1920 px wide and 8 cells: 1777 / 8 = 222 (integer division), minus 12 gives 210 px,
            // plus a 12 dp right margin.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((horizontalScrollView.getResources().getDisplayMetrics().widthPixels - DisplayUtil.dpToPx(rowActivity, 143)) / remove - DisplayUtil.dpToPx(rowActivity, 12), -2);
            params2.rightMargin = DisplayUtil.dpToPx(rowActivity, 12);
            cell.setLayoutParams(params2);
            // Click, focus and key listeners are replaced on each bind so they hold the current
            // item and index, not those of a row the view last showed.
            ClickDispatcher clickListener = new ClickDispatcher(view1, item1, 5);
            cell.setOnClickListener(clickListener);
            cell.setOnFocusChangeListener(new FavoriteFocusListener(horizontalScrollView, cell, index, item1));
            cell.setOnKeyListener(new KeyListener(view1, index, 0));
          }
        }
        return view1;
      default:
        ToolsActivity tools = (ToolsActivity)owner;
        // Reuses any recycled TextView; each bind sets its text, layout and padding again.
        TextView textView = view instanceof TextView ? (TextView)view : UiHelper.createTextView(tools, "", 14, -854277);
        Translation.setText(textView, ((MediaItem) tools.pendingItems.get(position)).name);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(DisplayUtil.dpToPx(tools, 12), 0, DisplayUtil.dpToPx(tools, 12), 0);
        // Rows are full width and 43 dp tall.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, DisplayUtil.dpToPx(tools, 43));
        textView.setLayoutParams(layoutParams);
        return textView;
    }
  }
  @Override
  public int getViewTypeCount()
  {
    switch(mode)
    {
      case 3:
        // Two view types, matching the 0 (header) and 1 (card row) that getItemViewType returns,
        // so a header view is never handed to a card row.
        return 2;
      default:
        return super.getViewTypeCount();
    }
  }
  @Override
  public boolean hasStableIds()
  {
    switch(mode)
    {
      case 2:
        return true;
      default:
        return super.hasStableIds();
    }
  }
  @Override
  public boolean isEnabled(int position)
  {
    switch(mode)
    {
      case 3:
        MyListActivity myList = (MyListActivity)owner;
        // Only rows with at least one channel are enabled, so headers (null channels) and empty
        // rows cannot be selected.
        return myList.rows.get(position).channels != null && !myList.rows.get(position).channels.isEmpty();
      default:
        return super.isEnabled(position);
    }
  }
}
