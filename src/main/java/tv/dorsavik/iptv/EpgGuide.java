/*
 * Shows a full-screen TV guide dialog over HomeActivity. It has a category list, a paged channel
 * list and a four-column, two-hour timeline of programs for one of five days. Categories and
 * channel pages load on a single-thread executor. Per-channel schedules are fetched lazily, as
 * rows are drawn, on a two-thread pool and cached by channel id. Every result is posted back to
 * the main-thread handler and dropped once the dialog is closed or a newer group load has bumped
 * the generation counter. In timeline mode the D-pad moves between programs, and confirm or the
 * record dot hands the program to DvrUi. On dismiss, a category the user chose is parked
 * statically for takeCategory.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.MediaItem;
import app.ui.LabelledValue;
import app.ui.LibraryUtils;
import app.ui.LiveNames;
import app.ui.LivePreview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each open creates a fresh instance whose executors are shut down on dismiss, so an instance is
 * never reused after its dialog closes.
 */
public final class EpgGuide {
    private static final int BG = 0xff0e1725, PANEL = 0xff172434, LINE = 0xff304a5c, TEXT = 0xffe9f0f6, MUTED = 0xffa6b7c6, BLUE = 0xff2f7fa1;
    /**
     * pendingLiveCategory is static and therefore shared across instances; only the dismiss
     * listener writes it and takeCategory consumes it once.
     */
    private static final int PAGE = 60, PERIODS = 4; private static final long HALF_HOUR = 1_800_000L; private static String pendingLiveCategory;
    private final HomeActivity home; private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService database = Executors.newSingleThreadExecutor(), guideWorkers = Executors.newFixedThreadPool(2);
    private final Dialog dialog; private final ArrayList<LabelledValue> groups = new ArrayList<>();
    /**
     * schedules caches the sorted program list per channel itemId, and an empty list means fetched
     * but nothing usable. pending holds ids whose fetch is in flight. Both are touched only on the
     * main thread: from getView and from results posted through ui.
     */
    private final ArrayList<MediaItem> channels = new ArrayList<>(); private final HashMap<String, ArrayList<Program>> schedules = new HashMap<>(); private final HashSet<String> pending = new HashSet<>();
    private final ArrayList<TextView> dateButtons = new ArrayList<>();
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.getDefault()), dayFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
    private ListView categoryList, channelList; private CategoryAdapter categoryAdapter; private ChannelAdapter channelAdapter; private LinearLayout hours;
    private TextView title, subtitle, description, empty; private LivePreview preview; private Runnable previewTask;
    /**
     * generation is captured by each page request and compared when the result arrives, so pages
     * for an abandoned group are ignored. selectedProgramIndex is -1 when no program is selected.
     * windowStart is always dayStart plus a whole number of half hours.
     */
    private String category = ""; private int generation, nextOffset, dayOffset, selectedGroup, selectedChannel, selectedProgramIndex = -1; private long dayStart, dayEnd, windowStart;
    /**
     * handledBackDown and handledConfirmDown remember that a DOWN event was consumed here, so the
     * matching UP is swallowed too and not acted on by the dialog or list.
     */
    private boolean loadingPage, hasMore, closed, timelineMode, handledBackDown, handledConfirmDown, categoryChosen, focusChannelAfterLoad; private long timelineAnchor;
    private int timelineStep, highlightedCategory = -1; private EpgGuide(HomeActivity home) { this.home = home; dialog = new Dialog(home, android.R.style.Theme_Black_NoTitleBar_Fullscreen); }
    /**
     * Returns the pending category and clears it, so a second call returns null until another
     * dismiss stores a value.
     */
    public static String takeCategory() { String value = pendingLiveCategory; pendingLiveCategory = null; return value; }
    /**
     * Outside HomeActivity, the guide cannot be shown directly. Instead HomeActivity is brought to
     * the front with CLEAR_TOP and SINGLE_TOP plus the open_epg extra, which openFromIntent later
     * acts on.
     */
    public static void open(Activity activity) { if (activity instanceof HomeActivity) new EpgGuide((HomeActivity) activity).show(); else {
        Intent intent = new Intent(activity, HomeActivity.class); intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); intent.putExtra("open_epg", true); activity.startActivity(intent);
    } }
    /**
     * Removing the extra keeps a re-delivered intent from opening the guide twice. Posting to the
     * decor view delays the dialog until the window is attached, and the finishing and destroyed
     * checks skip it if the activity is going away meanwhile.
     */
    public static void openFromIntent(HomeActivity home, Intent intent) { if (intent == null || !intent.getBooleanExtra("open_epg", false)) return;
        intent.removeExtra("open_epg"); home.getWindow().getDecorView().post(() -> { if (!home.isFinishing() && !home.isDestroyed()) open(home); });
    }
    private static final class Program {
        final long start, end; final String title, description; Program(long start, long end, String title, String description) { this.start = start; this.end = end; this.title = title; this.description = description; }
    }
    /**
     * Converts dp to pixels with rounding; for example, at density 2.0, px(8) is 16 and px(1.3f)
     * rounds 2.6 to 3.
     */
    private int px(float dp) { return Math.round(dp * home.getResources().getDisplayMetrics().density); }
    /**
     * A stroke colour of 0 means no border is drawn.
     */
    private GradientDrawable round(int c, int stroke) { GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(px(8)); if (stroke != 0) d.setStroke(px(1), stroke); return d; }
    private TextView text(String s,float size,int color){TextView t=new TextView(home);Translation.setText(t,s);t.setTextSize(size);t.setTextColor(color);t.setGravity(Gravity.CENTER_VERTICAL);t.setSingleLine(true);t.setEllipsize(TextUtils.TruncateAt.END);return t;}
    private LinearLayout vertical(){LinearLayout l=new LinearLayout(home);l.setOrientation(LinearLayout.VERTICAL);return l;}

    /**
     * selectDay(0) runs before dialog.show so the hour header and window are set before the first
     * draw. Categories then arrive asynchronously and trigger loadGroup(0).
     */
    private void show(){
        LinearLayout root=vertical();root.setBackgroundColor(BG);root.setPadding(px(18),px(12),px(18),px(12));dialog.setContentView(root);
        android.view.Window window=dialog.getWindow();if(window!=null){window.setBackgroundDrawable(new ColorDrawable(BG));window.setLayout(-1,-1);window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}
        LinearLayout top=new LinearLayout(home);top.setOrientation(LinearLayout.HORIZONTAL);root.addView(top,new LinearLayout.LayoutParams(-1,px(150)));
        LinearLayout info=vertical();info.setPadding(px(12),px(6),px(16),0);top.addView(info,new LinearLayout.LayoutParams(0,-1,1));
        info.addView(text("TV GUIDE",12,MUTED),new LinearLayout.LayoutParams(-1,px(25)));title=text("TV guide",22,TEXT);title.setTypeface(null,android.graphics.Typeface.BOLD);info.addView(title,new LinearLayout.LayoutParams(-1,px(38)));subtitle=text("Choose a channel",14,MUTED);info.addView(subtitle,new LinearLayout.LayoutParams(-1,px(28)));description=text("",12,MUTED);description.setSingleLine(false);description.setMaxLines(2);info.addView(description,new LinearLayout.LayoutParams(-1,0,1));
        preview=new LivePreview(home);preview.widePreview=true;
        android.view.ViewOutlineProvider outline=new android.view.ViewOutlineProvider(){@Override public void getOutline(View view,android.graphics.Outline outline){outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),px(12));}}; preview.setOutlineProvider(outline); preview.setClipToOutline(true);
        // Any second child of the preview panel is hidden, and the first child is forced to the
        // 150dp strip height with the same rounded clip as the panel.
        if (preview.getChildCount()>1) preview.getChildAt(1).setVisibility(View.GONE);
        View initialPreview=preview.getChildAt(0); if(initialPreview!=null){android.view.ViewGroup.LayoutParams params=initialPreview.getLayoutParams();params.height=px(150);initialPreview.setLayoutParams(params);initialPreview.setOutlineProvider(outline);initialPreview.setClipToOutline(true);}
        top.addView(preview,new LinearLayout.LayoutParams(px(307),px(150)));
        LinearLayout dates=new LinearLayout(home);dates.setGravity(Gravity.CENTER_VERTICAL);LinearLayout.LayoutParams dp=new LinearLayout.LayoutParams(-1,px(46));dp.topMargin=px(8);root.addView(dates,dp);
        TextView label=text("DATES",11,MUTED);dates.addView(label,new LinearLayout.LayoutParams(px(76),-1));
        // Five buttons cover offsets -2 to +2, so a button's index in dateButtons is offset+2; the
        // key handlers use dayOffset+2 to return focus to the selected day. DPAD_DOWN falls back
        // to the category list while no channels are loaded.
        for(int offset=-2;offset<=2;offset++){Calendar c=Calendar.getInstance();c.add(Calendar.DATE,offset);TextView button=text((offset==0?"Today · ":"")+dayFormat.format(c.getTime()),13,TEXT);button.setGravity(Gravity.CENTER);button.setFocusable(true);button.setPadding(px(10),0,px(10),0);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(px(145),px(38));lp.rightMargin=px(4);dates.addView(button,lp);dateButtons.add(button);final int day=offset;button.setOnClickListener(v->selectDay(day));button.setOnFocusChangeListener((v,f)->updateDateButtons());button.setOnKeyListener((v,key,e)->{if(e.getAction()!=KeyEvent.ACTION_DOWN)return false;if(key==KeyEvent.KEYCODE_DPAD_DOWN){(channels.isEmpty()?categoryList:channelList).requestFocus();return true;}return false;});}
        LinearLayout timeRow=new LinearLayout(home);timeRow.setGravity(Gravity.CENTER_VERTICAL);root.addView(timeRow,new LinearLayout.LayoutParams(-1,px(34)));
        TextView categoryHeader=text("CATEGORIES",11,MUTED);categoryHeader.setPadding(px(10),0,0,0);timeRow.addView(categoryHeader,new LinearLayout.LayoutParams(px(165),-1));
        TextView channel=text("CHANNELS",11,MUTED);channel.setPadding(px(10),0,0,0);timeRow.addView(channel,new LinearLayout.LayoutParams(px(180),-1));
        hours=new LinearLayout(home);timeRow.addView(hours,new LinearLayout.LayoutParams(0,-1,1));
        LinearLayout content=new LinearLayout(home);root.addView(content,new LinearLayout.LayoutParams(-1,0,1));
        categoryList=new ListView(home);categoryList.setDivider(new ColorDrawable(LINE));categoryList.setDividerHeight(px(1));categoryList.setSelector(new ColorDrawable(Color.TRANSPARENT));categoryAdapter=new CategoryAdapter();categoryList.setAdapter(categoryAdapter);content.addView(categoryList,new LinearLayout.LayoutParams(px(165),-1));
        FrameLayout center=new FrameLayout(home);content.addView(center,new LinearLayout.LayoutParams(0,-1,1));
        channelList=new ListView(home);channelList.setDivider(new ColorDrawable(LINE));channelList.setDividerHeight(px(1));channelList.setSelector(new ColorDrawable(Color.TRANSPARENT));channelAdapter=new ChannelAdapter();channelList.setAdapter(channelAdapter);center.addView(channelList,new FrameLayout.LayoutParams(-1,-1));
        empty=text("Loading channels…",14,MUTED);empty.setGravity(Gravity.CENTER);center.addView(empty,new FrameLayout.LayoutParams(-1,-1));
        categoryList.setOnFocusChangeListener((v,f)->categoryAdapter.notifyDataSetChanged());
        channelList.setOnFocusChangeListener((v,f)->channelAdapter.notifyDataSetChanged());
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onNothingSelected(AdapterView<?> p){}@Override public void onItemSelected(AdapterView<?> p,View v,int pos,long id){if(highlightedCategory!=pos){highlightedCategory=pos;categoryAdapter.notifyDataSetChanged();}}});
        categoryList.setOnItemClickListener((p,v,pos,id)->openGroup(pos));
        // RIGHT opens the highlighted category. UP on the first row (or with nothing selected,
        // position -1) jumps to the selected date button.
        categoryList.setOnKeyListener((v,key,e)->{if(e.getAction()!=KeyEvent.ACTION_DOWN)return false;if(key==KeyEvent.KEYCODE_DPAD_RIGHT){openGroup(categoryList.getSelectedItemPosition());return true;}
            if(key==KeyEvent.KEYCODE_DPAD_UP&&categoryList.getSelectedItemPosition()<=0){dateButtons.get(dayOffset+2).requestFocus();return true;}return false;});
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onNothingSelected(AdapterView<?> p){}@Override public void onItemSelected(AdapterView<?> p,View v,int pos,long id){selectChannel(pos);}});
        // The player receives a copy of the channels loaded so far, so later paging does not alter
        // the list it was given. The preview is stopped first.
        channelList.setOnItemClickListener((p,v,pos,id)->{if(pos>=0&&pos<channels.size()){preview.setActive(false);PlayerActivity.openItemInFolder(home,channels.get(pos),new ArrayList<>(channels),"");}});
        channelList.setOnKeyListener((v,key,e)->{
            // Confirm keys do double duty: in timeline mode they record the selected program, and
            // otherwise they fall through to the list's normal item click, which opens the player.
            boolean select=key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_NUMPAD_ENTER;
            if(select&&e.getAction()==KeyEvent.ACTION_UP&&handledConfirmDown){handledConfirmDown=false;return true;}
            if(e.getAction()!=KeyEvent.ACTION_DOWN)return false;
            // Only the first DOWN (repeat count 0) records, so holding the key does not open the
            // DVR options repeatedly, and the flag makes the later UP get swallowed.
            if(select&&timelineMode){handledConfirmDown=true;if(e.getRepeatCount()==0){Program program=selectedProgram();if(program!=null)recordProgram(program);}return true;}
            if(key==KeyEvent.KEYCODE_DPAD_UP&&channelList.getSelectedItemPosition()<=0){dateButtons.get(dayOffset+2).requestFocus();return true;}
            // RIGHT either enters timeline mode or steps one program forward. LEFT outside
            // timeline mode returns focus to the category list at the loaded group.
            if(key==KeyEvent.KEYCODE_DPAD_RIGHT){moveProgram(1);return true;}
            if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(timelineMode)moveProgram(-1);else{categoryList.setSelection(selectedGroup);categoryList.requestFocus();}return true;}
            // Page keys move four programs at once; from outside timeline mode they only enter it,
            // since moveProgram ignores the step count on entry.
            if(key==KeyEvent.KEYCODE_PAGE_DOWN){moveProgram(PERIODS);return true;}
            if(key==KeyEvent.KEYCODE_PAGE_UP){moveProgram(-PERIODS);return true;}
            return false;
        });
        // Fetches the next page once the last visible row is within three of the end; loadPage
        // itself ignores calls while a load runs or when no more rows exist.
        channelList.setOnScrollListener(new AbsListView.OnScrollListener(){@Override public void onScrollStateChanged(AbsListView v,int s){}@Override public void onScroll(AbsListView v,int f,int c,int t){if(t>0&&f+c>=t-3)loadPage();}});
        // In timeline mode, BACK leaves the timeline instead of closing the dialog.
        dialog.setOnKeyListener((d,key,e)->{
            if(key!=KeyEvent.KEYCODE_BACK)return false;
            if(e.getAction()==KeyEvent.ACTION_DOWN&&timelineMode){timelineMode=false;handledBackDown=true;channelAdapter.notifyDataSetChanged();updateDetails();return true;}
            if(e.getAction()==KeyEvent.ACTION_UP&&handledBackDown){handledBackDown=false;return true;}
            return false;
        });
        // closed and the generation bump make every late executor or handler callback a no-op.
        // shutdownNow interrupts running work, and the category is only handed to takeCategory if
        // the user actually opened one.
        dialog.setOnDismissListener(d->{if(categoryChosen)pendingLiveCategory=category;closed=true;generation++;ui.removeCallbacksAndMessages(null);preview.setActive(false);database.shutdownNow();guideWorkers.shutdownNow();});
        dialog.setOnShowListener(d->categoryList.requestFocus());
        // Regaining window focus, for example after returning from the player, restarts the
        // preview when channels are present.
        if(window!=null)window.getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(focused->{if(focused&&!closed&&!channels.isEmpty())preview.setActive(true);});
        selectDay(0);dialog.show();
        // Any failure reading folders yields an empty list, so the guide still shows the "All
        // channels" entry. That entry is always inserted at index 0 ahead of the loaded folders.
        database.execute(()->{ArrayList<LabelledValue> folders;try{folders=LibraryUtils.getFolders(home,"live",false);}catch(Exception e){folders=new ArrayList<>();}final ArrayList<LabelledValue> loaded=folders;ui.post(()->{if(closed)return;groups.clear();groups.add(new LabelledValue(0,"","All channels"));groups.addAll(loaded);categoryAdapter.notifyDataSetChanged();categoryList.setSelection(0);categoryList.setFocusableInTouchMode(true);categoryList.requestFocus();loadGroup(0);});});
    }

    /**
     * Computes midnight of the chosen day and the next midnight, then floors the cursor to a half
     * hour. Today at 14:47 gives 53,220,000 ms past midnight; divided by 1,800,000 that is 29, so
     * the window starts at 14:30. Other days start at 00:00, and any timeline selection is
     * dropped.
     */
    private void selectDay(int offset){dayOffset=offset;timelineMode=false;timelineStep=0;selectedProgramIndex=-1;Calendar c=Calendar.getInstance();c.add(Calendar.DATE,offset);c.set(Calendar.HOUR_OF_DAY,0);c.set(Calendar.MINUTE,0);c.set(Calendar.SECOND,0);c.set(Calendar.MILLISECOND,0);dayStart=c.getTimeInMillis();c.add(Calendar.DATE,1);dayEnd=c.getTimeInMillis();long cursor=offset==0?System.currentTimeMillis():dayStart;windowStart=dayStart+((cursor-dayStart)/HALF_HOUR)*HALF_HOUR;updateDateButtons();updateHours();if(channelAdapter!=null)channelAdapter.notifyDataSetChanged();updateDetails();}
    /**
     * Focus outranks selection: a focused button is light with dark text, the selected day is
     * blue, and the rest use the panel colour.
     */
    private void updateDateButtons(){for(int i=0;i<dateButtons.size();i++){TextView b=dateButtons.get(i);boolean selected=i==dayOffset+2;b.setBackground(round(b.hasFocus()?0xffe1e8ef:selected?BLUE:PANEL,b.hasFocus()?0xfff2ffff:0));b.setTextColor(b.hasFocus()?BG:TEXT);}}
    /**
     * Labels the four columns windowStart, +30, +60 and +90 minutes.
     */
    private void updateHours(){hours.removeAllViews();for(int i=0;i<PERIODS;i++){TextView t=text(clock.format(new Date(windowStart+i*HALF_HOUR)),12,MUTED);t.setPadding(px(8),0,0,0);hours.addView(t,new LinearLayout.LayoutParams(0,-1,1));}}
    /**
     * Returns null when there are no channels, the selected channel's schedule has not arrived, or
     * no program index is set.
     */
    private Program selectedProgram(){if(channels.isEmpty()||selectedChannel>=channels.size())return null;ArrayList<Program> values=schedules.get(channels.get(selectedChannel).itemId);return values==null||selectedProgramIndex<0||selectedProgramIndex>=values.size()?null:values.get(selectedProgramIndex);}
    /**
     * Outside timeline mode this enters it on the current program. Inside it steps up to |steps|
     * programs, stopping at either end of the list or at a program outside the day. Running off
     * the start while going backwards leaves timeline mode, and a backward step with nothing
     * selected also exits.
     */
    private void moveProgram(int steps){if(channels.isEmpty()||selectedChannel>=channels.size())return;MediaItem current=channels.get(selectedChannel);ArrayList<Program> values=schedules.get(current.itemId);if(steps<0&&timelineMode&&selectedProgramIndex<0){timelineMode=false;channelAdapter.notifyDataSetChanged();updateDetails();return;}if(values==null||values.isEmpty()){Toast.makeText(home,"Program information is not available",Toast.LENGTH_SHORT).show();return;}
        // Entry ignores the step count and picks the first program that ends after the cursor (now
        // for today, midnight for other days) and starts before the day ends.
        if(!timelineMode){long cursor=dayOffset==0?System.currentTimeMillis():dayStart;selectedProgramIndex=-1;for(int i=0;i<values.size();i++)if(values.get(i).end>cursor&&values.get(i).start<dayEnd){selectedProgramIndex=i;break;}if(selectedProgramIndex<0){Toast.makeText(home,"No programs for this day",Toast.LENGTH_SHORT).show();return;}timelineMode=true;}
        else for(int direction=steps<0?-1:1,destination=selectedProgramIndex,stepsLeft=Math.abs(steps);stepsLeft>0;stepsLeft--){destination+=direction;if(destination<0||destination>=values.size()||values.get(destination).end<=dayStart||values.get(destination).start>=dayEnd){if(steps<0){timelineMode=false;selectedProgramIndex=-1;}break;}selectedProgramIndex=destination;}
        // The anchor is start plus the lesser of 15 minutes or half the duration: 20:00–21:00
        // gives 20:15 and 20:00–20:10 gives 20:05. Moving to another channel then selects the
        // program airing at that point.
        Program selected=selectedProgram();if(timelineMode&&selected!=null)timelineAnchor=selected.start+Math.min(15*60_000L,(selected.end-selected.start)/2L);
        // When the selected program starts outside the visible two hours, the window jumps to the
        // half hour containing its start, clamped to dayStart. A program at 17:05 moves the window
        // to 17:00, and one that began the previous evening moves it to 00:00.
        if(timelineMode&&selected!=null&&(selected.start<windowStart||selected.start>=windowStart+PERIODS*HALF_HOUR)){long s=Math.max(dayStart,selected.start);windowStart=dayStart+((s-dayStart)/HALF_HOUR)*HALF_HOUR;}
        updateHours();channelAdapter.notifyDataSetChanged();updateDetails();}
    /**
     * Hands the channel id, cleaned channel name and program title and times to DvrUi.
     */
    private void recordProgram(Program program){if(selectedChannel<0||selectedChannel>=channels.size())return;MediaItem channel=channels.get(selectedChannel);DvrUi.options(home,channel.itemId,LiveNames.clean(channel.name),program.title,program.start,program.end);}
    /**
     * Reopening the already-loaded group just moves focus to its current channel. Otherwise the
     * group reloads and focusChannelAfterLoad defers the focus move until the first non-empty page
     * arrives.
     */
    private void openGroup(int position){if(position<0||position>=groups.size())return;categoryChosen=true;if(position==selectedGroup&&!channels.isEmpty()&&!loadingPage){channelList.setSelection(selectedChannel);channelList.requestFocus();}else{focusChannelAfterLoad=true;loadGroup(position);}}
    /**
     * Resets all per-group paging and selection state and bumps generation so an in-flight page
     * for the previous group is discarded. The schedule cache is kept across groups.
     */
    private void loadGroup(int position){if(position<0||position>=groups.size())return;selectedGroup=position;category=groups.get(position).id;generation++;loadingPage=false;hasMore=true;selectedChannel=0;nextOffset=0;timelineMode=false;selectedProgramIndex=-1;channels.clear();channelAdapter.notifyDataSetChanged();categoryAdapter.notifyDataSetChanged();Translation.setText(empty,"Loading channels…");empty.setVisibility(View.VISIBLE);preview.setActive(false);preview.setChannel(null);loadPage();}
    /**
     * The generation, offset and group are captured before leaving the main thread. A full page of
     * 60 means more may exist. nextOffset advances by the raw page size even though names starting
     * with "###" (after trimming) are filtered out, so the next query offset still lines up.
     */
    private void loadPage(){if(loadingPage||!hasMore||closed)return;loadingPage=true;final int requested=generation,offset=nextOffset;final String group=category;database.execute(()->{ArrayList<MediaItem> page;try{page=LibraryUtils.queryItems(home,"live",group,"",PAGE,offset);}catch(Exception e){page=new ArrayList<>();}final ArrayList<MediaItem> next=page;ui.post(()->{if(closed||requested!=generation)return;loadingPage=false;hasMore=next.size()==PAGE;nextOffset+=next.size();boolean first=channels.isEmpty();for(MediaItem channel:next)if(channel.name==null||!channel.name.trim().startsWith("###"))channels.add(channel);
        // If a whole page was filtered out and more rows exist, the next page is requested
        // immediately, because an empty list never scrolls to trigger the scroll listener.
        channelAdapter.notifyDataSetChanged();empty.setVisibility(channels.isEmpty()?View.VISIBLE:View.GONE);if(channels.isEmpty())Translation.setText(empty,hasMore?"Loading channels…":"No channels in this category");if(first&&!channels.isEmpty()){channelList.setSelection(0);selectChannel(0);if(focusChannelAfterLoad){focusChannelAfterLoad=false;channelList.requestFocus();}}else if(channels.isEmpty()&&!hasMore)focusChannelAfterLoad=false;if(channels.isEmpty()&&hasMore)loadPage();});});}

    /**
     * A channel change inside timeline mode re-selects by the time anchor. The preview is
     * debounced by 350 ms, and the posted task checks the same Channel object is still selected,
     * so fast scrolling only starts the last channel.
     */
    private void selectChannel(int position){if(position<0||position>=channels.size())return;boolean changed=selectedChannel!=position;selectedChannel=position;if(changed){selectedProgramIndex=-1;if(timelineMode)selectProgramAtAnchor();}if(changed)channelAdapter.notifyDataSetChanged();final MediaItem displayed=channels.get(position);updateDetails();if(previewTask!=null)ui.removeCallbacks(previewTask);previewTask=()->{if(!closed&&selectedChannel<channels.size()&&channels.get(selectedChannel)==displayed){preview.setChannel(displayed);preview.setActive(true);}};ui.postDelayed(previewTask,350);}
    /**
     * Picks the first program ending after the anchor that overlaps the day, or leaves -1 when
     * none matches or the schedule is not loaded.
     */
    private void selectProgramAtAnchor(){if(!timelineMode||selectedChannel<0||selectedChannel>=channels.size())return;ArrayList<Program> values=schedules.get(channels.get(selectedChannel).itemId);selectedProgramIndex=-1;if(values!=null)for(int i=0;i<values.size();i++)if(values.get(i).end>timelineAnchor&&values.get(i).start<dayEnd&&values.get(i).end>dayStart){selectedProgramIndex=i;break;}}
    /**
     * Outside timeline mode the header shows the program airing at "now": real time for today,
     * windowStart for other days. An absent schedule shows the loading text instead of the
     * no-information text.
     */
    private void updateDetails(){
        if(title==null)return;
        if(channels.isEmpty()||selectedChannel>=channels.size()){Translation.setText(title,"TV guide");Translation.setText(subtitle,"Choose a channel");Translation.setText(description,"");return;}
        MediaItem channel=channels.get(selectedChannel);Translation.setText(title,LiveNames.clean(channel.name));ArrayList<Program> values=schedules.get(channel.itemId);Program shown=null;long now=dayOffset==0?System.currentTimeMillis():windowStart;
        if(timelineMode)shown=selectedProgram();
        else if(values!=null)for(Program program:values)if(program.start<=now&&program.end>now){shown=program;break;}
        if(shown!=null){Translation.setText(subtitle,clock.format(new Date(shown.start))+" \u2013 "+clock.format(new Date(shown.end))+"  ·  "+shown.title);Translation.setText(description,shown.description);}
        else{Translation.setText(subtitle,values==null?"Loading program information…":"No program information at this time");Translation.setText(description,"");}
    }
    /**
     * Called from getView, so only schedules for drawn rows are fetched. Cached ids, in-flight
     * ids, and any request beyond 32 concurrent ones are skipped. A skipped row is retried the
     * next time it is redrawn, which each finished fetch forces via notifyDataSetChanged.
     */
    private void requestGuide(final MediaItem channel){final String id=channel.itemId;if(id==null||schedules.containsKey(id)||pending.contains(id)||pending.size()>=32||closed)return;pending.add(id);guideWorkers.execute(()->{ArrayList<Program> values=new ArrayList<>();try{
        Account account=Account.current(home); if(account!=null){
            // The full table is tried first, and the short guide is added only when fewer than
            // three programs are still to come. Failures are swallowed, so at worst an empty list
            // is cached, which renders as "No information" instead of "Loading…".
            try{JSONObject self=account.request("get_simple_data_table","stream_id",id); if(self!=null)addPrograms(values,self.optJSONArray("epg_listings"));}catch(Exception ignored){}
            long now=System.currentTimeMillis();int futures=0;for(Program program:values)if(program.end>now)futures++;
            if(futures<3)try{JSONObject shortGuide=account.request("get_short_epg","stream_id",id);if(shortGuide!=null)addPrograms(values,shortGuide.optJSONArray("epg_listings"));}catch(Exception ignored){}
        } Collections.sort(values,java.util.Comparator.comparingLong(value->value.start));}catch(Exception ignored){}ui.post(()->{if(closed)return;pending.remove(id);schedules.put(id,values);if(timelineMode&&selectedChannel<channels.size()&&id.equals(channels.get(selectedChannel).itemId))selectProgramAtAnchor();channelAdapter.notifyDataSetChanged();updateDetails();});});}
    /**
     * Timestamps are read as seconds and scaled to milliseconds (3600 becomes 3,600,000). The end
     * comes from stop_timestamp, falling back to end_timestamp. Entries without a positive start
     * or with end not after start are skipped, and an entry with the same start and end as one
     * already collected is treated as a duplicate.
     */
    private static void addPrograms(ArrayList<Program> output,JSONArray listings){if(listings==null)return;for(int i=0;i<listings.length();i++){JSONObject item=listings.optJSONObject(i);if(item==null)continue;long start=item.optLong("start_timestamp",0)*1000L;long end=item.optLong("stop_timestamp",item.optLong("end_timestamp",0))*1000L;if(start>0&&end>start){boolean duplicate=false;for(Program existing:output)if(existing.start==start&&existing.end==end){duplicate=true;break;}if(!duplicate)output.add(new Program(start,end,LivePreview.decodeBase64Text(item.optString("title","Program")),LivePreview.decodeBase64Text(item.optString("description",""))));}}}

    /**
     * Builds a new row on every call. The focused list's selected row is drawn light, the loaded
     * group is drawn dark blue, and the rest use the default panel colour.
     */
    private final class CategoryAdapter extends BaseAdapter{@Override public int getCount(){return groups.size();}@Override public Object getItem(int p){return groups.get(p);}@Override public long getItemId(int p){return p;}@Override public View getView(int position,View old,ViewGroup parent){TextView row=text(groups.get(position).name,13,TEXT);row.setPadding(px(10),0,px(6),0);row.setHeight(px(48));boolean active=categoryList.hasFocus()&&categoryList.getSelectedItemPosition()==position;GradientDrawable background=round(active?0xffdce7ef:position==selectedGroup?0xff315c71:0xff142131,active?0xfff2ffff:LINE);row.setBackground(new InsetDrawable(background,px(2),px(2),px(2),px(2)));row.setPadding(px(10),0,px(6),0);row.setTextColor(active?BG:TEXT);return row;}}
    /**
     * Each row is a 180dp name cell plus cells whose layout weight is their duration in ms within
     * the window, capped at dayEnd. For a 14:30–16:30 window with programs 14:00–15:00 and
     * 15:15–17:00, position2 walks 14:30→15:00→16:30, giving weights of 30, 15 ("No information")
     * and 75 minutes. Time past dayEnd gets a blank filler so columns stay aligned. addCell
     * highlights a cell only when its Program is the very object returned by selectedProgram, and
     * tapping the record dot selects that row's channel before recording.
     */
    private final class ChannelAdapter extends BaseAdapter{@Override public int getCount(){return channels.size();}@Override public Object getItem(int p){return channels.get(p);}@Override public long getItemId(int p){return p;}@Override public View getView(int position,View old,ViewGroup parent){final MediaItem channel=channels.get(position);requestGuide(channel);LinearLayout row=new LinearLayout(home);row.setOrientation(LinearLayout.HORIZONTAL);row.setLayoutParams(new AbsListView.LayoutParams(-1,px(48)));TextView name=text(LiveNames.clean(channel.name),13,TEXT);name.setPadding(px(10),0,px(8),0);boolean active=position==selectedChannel&&channelList.hasFocus()&&!timelineMode;GradientDrawable background=round(active?BLUE:PANEL,active?0xffe2ffff:LINE);name.setBackground(new InsetDrawable(background,px(2),px(2),px(2),px(2)));name.setPadding(px(10),0,px(8),0);row.addView(name,new LinearLayout.LayoutParams(px(180),-1));LinearLayout cells=new LinearLayout(home);cells.setOrientation(LinearLayout.HORIZONTAL);row.addView(cells,new LinearLayout.LayoutParams(0,-1,1));ArrayList<Program> values=schedules.get(channel.itemId);long end=Math.min(dayEnd,windowStart+PERIODS*HALF_HOUR);long position2=windowStart;if(values!=null)for(Program program:values){if(program.end<=position2||program.start>=end)continue;long start=Math.max(position2,Math.max(windowStart,program.start));long finish=Math.min(end,program.end);if(start>position2)addCell(cells,"No information",start-position2,position,null);if(finish>start){addCell(cells,program.title,finish-start,position,program);position2=finish;}}if(position2<end)addCell(cells,values==null?"Loading…":"No information",end-position2,position,null);if(end<windowStart+PERIODS*HALF_HOUR)addCell(cells,"",windowStart+PERIODS*HALF_HOUR-end,position,null);return row;}private void addCell(LinearLayout row,String value,long duration,int position,final Program program){FrameLayout cell=new FrameLayout(home);boolean selected=channelList.hasFocus()&&position==selectedChannel&&timelineMode&&program!=null&&program==selectedProgram();GradientDrawable background=round(selected?BLUE:0xff1d2d3b,selected?0xffe2ffff:LINE);cell.setBackground(new InsetDrawable(background,px(2),px(2),px(2),px(2)));TextView label=text(value,12,TEXT);label.setPadding(px(8),0,program==null?px(6):px(28),0);cell.addView(label,new FrameLayout.LayoutParams(-1,-1));if(program!=null){TextView record=text("●",13,0xff78b6d9);record.setGravity(Gravity.CENTER);record.setContentDescription("Record "+program.title);cell.addView(record,new FrameLayout.LayoutParams(px(28),-1,Gravity.RIGHT));record.setOnClickListener(v->{selectedChannel=position;recordProgram(program);});}row.addView(cell,new LinearLayout.LayoutParams(0,-1,duration));}
    }
}
