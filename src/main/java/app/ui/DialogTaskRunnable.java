/*
 * Each task carries a request token that run() compares with the activity's current token, so a
 * task posted for an older request does nothing. For job 0, the folder list becomes three parallel
 * lists: row 0 is an "All folders" row, followed by one row per folder. An adapter, an ItemFilter
 * and a click listener then share those lists and one list of filtered positions. Only one folder
 * sheet is built at a time. For job 1, the load result goes to a SeriesInfoCallback that carries
 * the same token and item.
 */
package app.ui;

import android.view.Gravity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.PlayerActivity;

/**
 * taskType selects the job, and the types of context and data depend on it. 0 shows the folder
 * sheet on a MobileActivity. 1 loads series episodes on a PlayerActivity. (The library listener
 * dispatch is left out.)
 */
public final class DialogTaskRunnable implements Runnable {
    public final Object context;
    /**
     * Checked against MobileActivity.generation for job 0 and PlayerActivity.requestToken for job
     * 1. A mismatch means a newer request replaced this one.
     */
    public final int requestId;
    public final Object data;
    

    public final int taskType;

    public DialogTaskRunnable(Object context, int requestId, Object data, int taskType) { this.taskType = taskType; this.context = context; this.requestId = requestId; this.data = data; }

    @Override
    public final void run() {
        int taskType = this.taskType;
        Object data = this.data;
        int requestId = this.requestId;
        Object context = this.context;
        switch (taskType) {
            case 0: {
                MobileActivity activity = (MobileActivity) context;
                ArrayList folders = (ArrayList) data;
                // A finishing activity also stops the job, so no dialog is built for a closing
                // screen.
                if (requestId != activity.generation || activity.isFinishing()) return;
                  // Index i in names, values and counts describes the same row. The adapter, the
                  // filter and the click listener all rely on that alignment.
                  final ArrayList names = new ArrayList();
                  final ArrayList values = new ArrayList();
                  final ArrayList counts = new ArrayList();
                int total = 0;
                // The "All folders" count is the sum over every folder, so folders with counts 3
                // and 5 give 8.
                for (Object folderObject : folders) total += ((LabelledValue) folderObject).count;
                counts.add(Integer.valueOf(total));
        names.add("All folders");
        values.add("");
        for (Object folderObject : folders) {
          LabelledValue item = (LabelledValue) folderObject;
          // The size check comes before each add, and names already holds the "All folders" row.
          // The list therefore stops at 1001 entries: "All folders" plus 1000 folders. The total
          // above and the kicker count still cover every folder, including those past the cap.
          if (names.size() > 1000) break;
          names.add(item.name);
          values.add(item.id);
          counts.add(Integer.valueOf(item.count));
                }

                // If a sheet is already showing, the request is ignored. Otherwise activity.dialog
                // is replaced with a new Dialog.
                if (!(activity.dialog != null && activity.dialog.isShowing())) {
          activity.dialog = new Dialog(activity);
          activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          activity.dialog.setCanceledOnTouchOutside(true);
          LinearLayout panel = UiHelper.createColumn(activity);
          panel.setBackground(UiHelper.createSolidBackground(activity, 24, 0xff191c21));
          panel.setPadding(DisplayUtil.dpToPx(activity, 16), DisplayUtil.dpToPx(activity, 16), DisplayUtil.dpToPx(activity, 16), DisplayUtil.dpToPx(activity, 16));
          LinearLayout drawerHead = new LinearLayout(activity);
          drawerHead.setGravity(16);
          // The layout params are width 0, WRAP_CONTENT height and weight 1, so the title takes
          // all the width the 48dp close button leaves free.
          drawerHead.addView(activity.createTitleView(20, "Folders"), new LinearLayout.LayoutParams(0, -2, 1.0F));
          drawerHead.addView(activity.createIconButton("close", "Close folders", new ActivityClickListener(activity, 14)), new LinearLayout.LayoutParams(DisplayUtil.dpToPx(activity, 48), DisplayUtil.dpToPx(activity, 48)));
          panel.addView(drawerHead);
          // Any section other than "series" or "live" is labelled "Movies".
          String sectionLabel = activity.section.equals("series") ? "Series" : (activity.section.equals("live") ? "Live TV" : "Movies");
          // The label is singular only for exactly one folder, for example "Live TV · 1 folder"
          // but "Movies · 4 folders".
          TextView kicker = UiHelper.createTextView(activity, sectionLabel + " · " + folders.size() + (folders.size() == 1 ? " folder" : " folders"), 12, 0xffb5bbc4);
          kicker.setPadding(DisplayUtil.dpToPx(activity, 4), 0, 0, DisplayUtil.dpToPx(activity, 18));
          panel.addView(kicker);
          LinearLayout searchRow = new LinearLayout(activity);
          searchRow.setGravity(16);
          searchRow.setPadding(DisplayUtil.dpToPx(activity, 14), 0, 0, 0);
          searchRow.setBackground(UiHelper.createSolidBackground(activity, 14, 0xff2b2f36));
          IconView searchIcon = new IconView(activity, "search");
          searchIcon.setColor(0xffb5bbc4);
          searchRow.addView(searchIcon, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(activity, 18), DisplayUtil.dpToPx(activity, 18)));
          EditText folderSearch = new EditText(activity);
          folderSearch.setHint("Search folders");
          folderSearch.setContentDescription("Search folders"); folderSearch.setTextSize(15);
          folderSearch.setTextColor(0xfff4f5f7); folderSearch.setHintTextColor(0xffb5bbc4);
          folderSearch.setSingleLine(true); folderSearch.setBackgroundColor(0); folderSearch.setPadding(DisplayUtil.dpToPx(activity, 10), 0, 0, 0); folderSearch.setInputType(InputType.TYPE_CLASS_TEXT);
          searchRow.addView(folderSearch, new LinearLayout.LayoutParams(0, DisplayUtil.dpToPx(activity, 48), 1.0F));
          FrameLayout clear = activity.createIconButton("close", "Clear folder search", new EditTextTask(folderSearch, 0));
          // INVISIBLE rather than GONE keeps the button's 48dp slot reserved, so the search
          // field's width does not change when the button appears. The filter receives this
          // button.
          clear.setVisibility(View.INVISIBLE);
          searchRow.addView(clear, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(activity, 48), DisplayUtil.dpToPx(activity, 48)));
          panel.addView(searchRow, new LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(activity, 48)));
          UiHelper.addSpacer(panel, 16);
          FrameLayout list = new FrameLayout(activity);
          panel.addView(list, new LinearLayout.LayoutParams(-1, 0, 1.0F));
          TextView emptyView = UiHelper.createTextView(activity, "No matching folders", 14, 0xffb5bbc4);
          // 17 is Gravity.CENTER for the text, and 48 is Gravity.TOP for the view's place inside
          // the frame.
          emptyView.setGravity(17); list.addView(emptyView, new FrameLayout.LayoutParams(-1, DisplayUtil.dpToPx(activity, 80), 48));
          ListView folderList = new ListView(activity);
          folderList.setDivider(null); folderList.setVerticalScrollBarEnabled(false); folderList.setSelector(new ColorDrawable(0));
                  // The adapter, the filter and the click listener hold this one list, so all
                  // three work from the same set of visible rows.
                  final ArrayList filteredPositions = new ArrayList();
          ProviderGroupAdapter adapter = new ProviderGroupAdapter(activity, filteredPositions, names, values, counts);
          ItemFilter filter = new ItemFilter(filteredPositions, names, clear, adapter);
          // The filter runs once with an empty query before the adapter is attached. The list's
          // first contents therefore come through the same path that later typing uses.
          filter.accept("");
          folderList.setAdapter(adapter);
          folderList.setEmptyView(emptyView);
          folderList.setOnItemClickListener(new MobileItemClickListener(activity, values, filteredPositions, names));
          folderSearch.addTextChangedListener(new TextWatcherAdapter(2, filter));
          list.addView(folderList, new FrameLayout.LayoutParams(-1, -1));
          // Row values are cast to String. Each match calls setSelection, so if several rows match
          // activity.folder, the last one is selected.
          for(int selected = 0; selected < values.size(); ++selected) {
            if (((String)values.get(selected)).equals(activity.folder)) folderList.setSelection(selected);
          }

          activity.dialog.setContentView(panel);
          Window sheetWindow = activity.dialog.getWindow();
          sheetWindow.setBackgroundDrawable(new ColorDrawable(0));
          // The keyboard stays closed on open, and the window resizes when it appears.
          sheetWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
          activity.dialog.setOnDismissListener(new DismissHandler(activity, 2));
          // Width is min(312dp, screen width minus 48dp), so a
          // 300dp-wide screen gets 252dp. Height fills the screen, and the area behind is dimmed
          // to 0.52.
          activity.dialog.show(); sheetWindow.setGravity(Gravity.START | Gravity.TOP); sheetWindow.setLayout(Math.min(DisplayUtil.dpToPx(activity, 312), activity.getResources().getDisplayMetrics().widthPixels - DisplayUtil.dpToPx(activity, 48)), -1); sheetWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams params = sheetWindow.getAttributes(); params.dimAmount = .52F; sheetWindow.setAttributes(params);
          // The panel starts 24dp toward the start edge and slides to its place over 180ms, after
          // the window has been shown and sized.
          panel.setTranslationX(-DisplayUtil.dpToPx(activity, 24)); panel.animate().translationX(0).setDuration(180).start();
        }
        break;
        }
        case 1: {
            PlayerActivity activity = (PlayerActivity) context;
            MediaItem playing = (MediaItem) data;
            // The job is dropped if the token moved on or the activity no longer wants episodes.
            if (requestId != activity.requestToken || !activity.episodesLoading) return;
            ResponseCache.load(activity, playing, true, new SeriesInfoCallback(activity, playing, requestId));
            break;
        }
        
    }
}
}
