/*
 * Serves six different lists through one adapter, picked by the mode given at construction. Each
 * BaseAdapter method switches on that mode and reads rows live from a field of the owner (modes 0
 * to 4) or from data as a list (any other mode). The meaning of data depends on the mode: a
 * BaseActivity in mode 0, a map of episode JSON keyed by item id in mode 1, a Context in mode 2, a
 * HomeActivity in mode 3, a PlayerActivity in mode 4, and the row list itself otherwise. Highlight
 * state is worked out from list focus and selection at bind time, so rows change only when they
 * are rebound.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import tv.dorsavik.iptv.DetailsActivity;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.LiveLayout;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.Translation;
import tv.dorsavik.iptv.ZivoraLive;

public final class ChannelAdapter extends BaseAdapter
{
  /**
   * Fixed per instance; any value other than 0 to 4 falls to the default branches, where owner
   * must be a ChannelDrawer and data an ArrayList.
   */
  public final int mode;
  public final Object owner;
  /**
   * Not copied: in the default mode, changes to this list show up on the next getCount or getView
   * call.
   */
  public final Object data;
  public ChannelAdapter(Object owner, Object data, int mode)
  {
    super();
    this.mode = mode;
    this.owner = owner;
    this.data = data;
  }
  @Override
  public final int getCount()
  {
    // Each count is read from the same collection that getItem and getView index, so those must
    // not change between a count and the binds that follow it.
    switch(mode)
    {
      case 0:
        return ((ArrayList<String>)((SeasonEpisodeDialog)owner).seasonKeys).size();
      case 1:
        return ((ArrayList<MediaItem>)((SeasonEpisodeDialog)owner).currentEpisodes).size();
      case 2:
        return ((FolderListView)owner).folders.size();
      case 3:
        return ((LiveTvLayout)owner).favoriteList.size();
      case 4:
        return ((ChannelDrawer)owner).channels.size();
      default:
        return ((ArrayList<?>)data).size();
    }
  }
  @Override
  public final Object getItem(int position)
  {
    switch(mode)
    {
      case 0:
        return ((ArrayList<String>)((SeasonEpisodeDialog)owner).seasonKeys).get(position);
      case 1:
        return ((ArrayList<MediaItem>)((SeasonEpisodeDialog)owner).currentEpisodes).get(position);
      case 2:
        return ((FolderListView)owner).folders.get(position);
      case 3:
        return ((LiveTvLayout)owner).favoriteList.get(position);
      case 4:
        return ((ChannelDrawer)owner).channels.get(position);
      default:
        return ((ArrayList<?>)data).get(position);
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
        // Modes 1, 2 and 3 use the hashCode of the row's id string, so two rows whose ids hash
        // alike share an id; modes 0, 4 and the default use the position.
        return (((ArrayList<MediaItem>)((SeasonEpisodeDialog)owner).currentEpisodes).get(position).itemId).hashCode();
      case 2:
        return (((LabelledValue)((FolderListView)owner).folders.get(position)).id).hashCode();
      case 3:
        return (((MediaItem)((LiveTvLayout)owner).favoriteList.get(position)).itemId).hashCode();
      case 4:
        return position;
      default:
        return position;
    }
  }
  @Override
  public final View getView(int position, View view, ViewGroup parent)
  {
    switch(mode)
    {
      case 0:
        SeasonEpisodeDialog seasonDialog = (SeasonEpisodeDialog)owner;
        ArrayList<String> arrayList = (ArrayList<String>)seasonDialog.seasonKeys;
        // Reuses any recycled TextView, whatever row last used it; only a new view takes data as
        // the activity.
        final TextView popup = view instanceof TextView ? (TextView)view : UiHelper.createTextView((BaseActivity)data, "", 12, -854277);
        // The check mark is added only when the key equals selectedSeason exactly, so keys "1" and
        // "01" do not match.
        Translation.setText(popup, "Season " + arrayList.get(position) + (arrayList.get(position).equals(seasonDialog.selectedSeason) ? "  \u2713" : ""));
        popup.setGravity(Gravity.CENTER_VERTICAL);
        popup.setPadding(seasonDialog.dp(12), 0, seasonDialog.dp(8), 0);
        // Full width (-1) and a fixed 40 dp height, set again on each bind because a recycled view
        // keeps its old params.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, seasonDialog.dp(40));
        popup.setLayoutParams(layoutParams);
        seasonDialog.bindSeasonItem(popup, position);
        return popup;
      case 1:
        SeasonEpisodeDialog episodeDialog = (SeasonEpisodeDialog)owner;
        FocusListView list = (FocusListView)episodeDialog.episodeList;
        ArrayList<MediaItem> list1 = (ArrayList<MediaItem>)episodeDialog.currentEpisodes;
        ShowTileView box = view instanceof ShowTileView ? (ShowTileView)view : new ShowTileView(episodeDialog);
        MediaItem item2 = list1.get(position);
        // A missing map entry becomes an empty JSONObject just below, so every opt call falls back
        // to its default.
        JSONObject obj = (JSONObject)((Map)data).get(list1.get(position).itemId);
        TextView description = box.detailView;
        TextView titleLabel = box.titleView;
        TextView subtitleLabel = box.subtitleView;
        SeasonEpisodeDialog tileHost = box.host;
        if(obj == null) obj = new JSONObject();
        JSONObject info = obj.optJSONObject("info");
        String duration = info == null ? "" : info.optString("duration", "");
        // Without episode_num the number comes from the position, so the first row (position 0)
        // reads "Episode 1".
        String string = obj.optString("episode_num", String.valueOf(position + 1));
        String string1 = DetailsActivity.stripMarkup(obj.optString("title", ""));
        String episodeLabel = "Episode " + string;
        // titles that look like release file names (SxxEyy or many dots) are replaced by the episode label
        if(!string1.isEmpty() && !string1.matches("(?i).*s[0-9]{1,3}e[0-9]{1,3}.*"))
        {
          // Counts dots; a title such as "Show.720p.WEB.x264.mkv" has 4, which is over the limit
          // of 3, so only "Episode N" is shown.
          int counter = 0;
          for(int idx = 0; idx < string1.length(); idx = idx + 1)
          {
            if(string1.charAt(idx) == '.') counter = counter + 1;
          }
          if(counter <= 3)
          {
            // A short title like "Pilot" at episode 2 becomes "Episode 2  ·  Pilot"; one already
            // starting with "episode " (any case) is kept as is.
            if(!string1.toLowerCase(Locale.ROOT).startsWith("episode "))
              string1 = episodeLabel + "  \u00b7  " + string1;
          }
          else
          {
            string1 = episodeLabel;
          }
        }
        else
        {
          string1 = episodeLabel;
        }
        Translation.setText(subtitleLabel, string1);
        try
        {
          // Only an h:m:s value is rewritten: "01:05:30" gives "1 hr 5 min" and "00:42:10" gives
          // "42 min", with seconds dropped. Other forms keep their raw text, and a parse error
          // leaves duration unchanged because it is assigned only after both numbers parse.
          String[] split = duration.split(":");
          if(split.length == 3)
          {
            final int n1 = Integer.parseInt(split[0]);
            final int remaining = Integer.parseInt(split[1]);
            String str = "";
            if(n1 > 0) str = n1 + " hr ";
            str = str + remaining + " min";
            duration = str;
          }
        }
        catch(Exception err)
        {
        }
        BaseActivity activity = (BaseActivity)tileHost.context;
        // Positions are read as milliseconds: 754000 shows as "Resume 12:34", and anything up to
        // 30000 (30 s) shows no progress text.
        final long position2 = LibraryUtils.getSavedPosition(activity, item2, PrefsHelper.getActiveId(activity));
        final long totalDur = LibraryUtils.getSavedDuration(activity, item2);
        String progressLabel;
        if(position2 > 30000L)
        {
          // Watched means within 30 s of the end, e.g. total 2700000 and position 2680000; with an
          // unknown total (0) a position over 30 s always reads as Resume.
          if(totalDur > 0L && position2 >= totalDur - 30000L)
            progressLabel = "Watched";
          else
            progressLabel = "Resume " + String.format(Locale.US, "%d:%02d", position2 / 60000L, (position2 / 1000L) % 60L);
        }
        else
        {
          progressLabel = "";
        }
        // The " · " separator is added only when both duration and progress text are non-empty.
        Translation.setText(titleLabel, duration + (duration.isEmpty() || progressLabel.isEmpty() ? "" : "  \u00b7  ") + progressLabel);
        subtitleLabel.setTypeface(UiHelper.pickTypeface(subtitleLabel, 500));
        Translation.setText(description, info != null ? DetailsActivity.stripMarkup(info.optString("plot", "")) : "");
        description.setTypeface(UiHelper.pickTypeface(description, 400));
        ArtworkCache.load(activity, item2.image, box.thumbnail, false, item2.name, false);
        // watch progress in thousandths of the saved duration
        box.progressBar.setProgress(totalDur > 0L ? (int)Math.min(1000L, LibraryUtils.getSavedPosition(activity, item2, PrefsHelper.getActiveId(activity)) * 1000L / totalDur) : 0);
        // Built from the texts just set, so it must come after both setText calls.
        box.setContentDescription(titleLabel.getText() + " \u00b7 " + subtitleLabel.getText());
        // Highlighted only while the episode list itself has focus, so a row that stays selected
        // while focus is elsewhere is drawn plain.
        box.setSelectedState(list.hasFocus() && position == list.getSelectedItemPosition());
        return box;
      case 2:
        FolderListView folderList = (FolderListView)owner;
        boolean live = "live".equals(folderList.type);
        LabelledValue folder = (LabelledValue) folderList.folders.get(position);
        // A new row is built on every call, and the recycled view is ignored, because the prefix,
        // colours and height all vary per bind.
        LinearLayout linearLayout = new LinearLayout((Context)data);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setPadding(DisplayUtil.dpToPx((Context)data, 11), DisplayUtil.dpToPx((Context)data, 4), DisplayUtil.dpToPx((Context)data, 9), DisplayUtil.dpToPx((Context)data, 4));
        // An up-down arrow marks the selected folder while reordering is on; live folders use
        // larger text.
        TextView nameView = UiHelper.createTextView((Context)data, (folderList.reordering && position == folderList.getSelectedItemPosition() ? "\u2195  " : "") + folder.name, live ? 14 : 12, -854277);
        nameView.setMaxLines(2);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the name all the space left over by the 39 dp count
        // column.
        linearLayout.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1));
        // Name and count colours both switch only for the selected row of a focused list, matching
        // the highlight rule of the other modes.
        nameView.setTextColor(folderList.hasFocus() && position == folderList.getSelectedItemPosition() ? -15390921 : -854277);
        TextView countView = UiHelper.createTextView((Context)data, String.valueOf(folder.count), 10, -5586995);
        countView.setGravity(Gravity.RIGHT);
        countView.setTextColor(folderList.hasFocus() && position == folderList.getSelectedItemPosition() ? -13612709 : -5586995);
        linearLayout.addView(countView, new LinearLayout.LayoutParams(DisplayUtil.dpToPx((Context)data, 39), -2));
        ZivoraLive.categoryCounts(linearLayout);
        // Live folder rows are 54 dp tall, others 48 dp.
        linearLayout.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayUtil.dpToPx((Context)data, live ? 54 : 48)));
        return linearLayout;
      case 3:
        LiveTvLayout layout = (LiveTvLayout)owner;
        ChannelRowView row = view instanceof ChannelRowView ? (ChannelRowView)view : new ChannelRowView((HomeActivity)data, 12);
        row.bind((MediaItem) layout.favoriteList.get(position), false);
        LiveHeart.bind(row, layout, position);
        // Uses the layout's own selectedPosition, not the ListView's selection, to decide the
        // highlight.
        boolean highlighted = layout.channelList.hasFocus() && position == layout.selectedPosition;
        row.setHighlighted(highlighted);
        LiveLayout.channel(row, layout, position);
        LiveLayout.highlight(row, highlighted);
        return row;
      case 4:
        ChannelDrawer drawer = (ChannelDrawer)owner;
        ListView listView = drawer.channelList;
        ChannelRowView view1 = view instanceof ChannelRowView ? (ChannelRowView)view : new ChannelRowView((PlayerActivity)data, 14);
        MediaItem item = (MediaItem) drawer.channels.get(position);
        // The playing channel is flagged by comparing item ids; sourceId must be non-null or this
        // throws.
        view1.bind(item, drawer.sourceId.equals(item.itemId));
        view1.setHighlighted(listView.hasFocus() && listView.getSelectedItemPosition() == position);
        return view1;
      default:
        // In the default mode the owner is still a ChannelDrawer, whose host supplies the Context,
        // while data holds the CharSequence labels.
        PlayerActivity activity2 = ((ChannelDrawer)owner).host;
        TextView textView;
        if(view instanceof TextView)
          textView = (TextView)view;
        else
          textView = UiHelper.createTextView(activity2, "", 13, -854277);
        Translation.setText(textView, (CharSequence)((ArrayList<?>)data).get(position));
        textView.setTypeface(UiHelper.pickTypeface(textView, 500));
        // A ColorStateList uses the first colour when the view's state matches the first state
        // set, and the second colour otherwise, since an empty set matches any state.
        textView.setTextColor(new ColorStateList(new int[][]{new int[]{16842913}, new int[0]}, new int[]{-15457229, -1}));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding(DisplayUtil.dpToPx(activity2, 10), 0, DisplayUtil.dpToPx(activity2, 10), 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        AbsListView.LayoutParams layoutParams2 = new AbsListView.LayoutParams(-1, DisplayUtil.dpToPx(activity2, 44));
        textView.setLayoutParams(layoutParams2);
        return textView;
    }
  }
  @Override
  public boolean hasStableIds()
  {
    // Reports stable ids only in modes 1 and 2, whose ids come from item ids; mode 3 also hashes
    // ids but keeps the default answer.
    switch(mode)
    {
      case 2:
        return true;
      case 1:
        return true;
      default:
        return super.hasStableIds();
    }
  }
}
