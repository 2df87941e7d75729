/*
 * Shows a five-day programme list for one live channel and lets the user pick a programme to
 * record. The static entry points, keyed by a LivePreview, defer first to CatchupGuide and
 * LiveNowGuide and then to the registered panel, which for a preview hands every call to a
 * LiveTimeline. The favorites view builds its own panel and gets the vertical list instead.
 * Listings passed in by the caller are merged at once, then a background account request adds
 * more; its result reaches the main thread only if the generation counter and channel still match.
 * Each change redraws the date row and a three-row page from scratch.
 */
package app.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.dorsavik.iptv.DvrUi;

/** Compact programme listing for a live channel, used by the preview and the favorites view. */
public final class LiveEpgPanel {
    /**
     * One listing entry with start and end in epoch milliseconds; add only creates entries whose
     * end is after their start.
     */
    static final class Program {
        final long start, end; final String title;
        Program(long s,long e,String t){start=s;end=e;title=t;}
    }
    /**
     * Maps each preview to its panel without keeping either alive; the constructor's attach
     * listener re-registers the panel whenever its root is attached and removes it on detach.
     */
    private static final WeakHashMap<LivePreview, WeakReference<LiveEpgPanel>> PANELS = new WeakHashMap<>();
    private static LiveEpgPanel panel(LivePreview preview){WeakReference<LiveEpgPanel> r=PANELS.get(preview);return r==null?null:r.get();}
    /**
     * Two shared background threads serve listing fetches for every panel.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2);
    private final LivePreview preview; private final Activity activity; private final LinearLayout root, dates, programs; private final ScrollView scroll;
    private final LiveTimeline timeline;
    private final Handler ui=new Handler(Looper.getMainLooper());
    private final ArrayList<Program> all=new ArrayList<>(), visible=new ArrayList<>();
    private final SimpleDateFormat time=new SimpleDateFormat("HH:mm",Locale.getDefault()), date=new SimpleDateFormat("EEE d",Locale.getDefault());
    /**
     * channel is the item id whose listings are held, empty when none; day is an offset from today
     * clamped to -2..2; selected indexes visible, with -1 meaning the date row holds the key
     * focus; generation is bumped on each channel change, fetch and detach so that stale fetch
     * results are dropped.
     */
    private String channel=""; private int day=0, selected=0, generation=0; private boolean loading, focused;
    private MediaItem favoriteItem;

    private LiveEpgPanel(final LivePreview preview, Activity activity, LinearLayout root, ScrollView scroll){
        this.preview=preview;this.activity=activity;this.root=root;this.scroll=scroll;
        root.removeAllViews();root.setPadding(dp(6),dp(4),dp(6),dp(4));
        // A preview uses the timeline; otherwise the vertical listing is drawn.
        timeline = preview == null ? null : new LiveTimeline(preview, activity, root, scroll);
        TextView heading = text("PROGRAM GUIDE", 10, 0xffa6b7c6);
        if (timeline == null) {
            root.addView(heading,new LinearLayout.LayoutParams(-1,dp(15)));
        }
        dates=new LinearLayout(activity);dates.setOrientation(LinearLayout.HORIZONTAL);
        programs=new LinearLayout(activity);programs.setOrientation(LinearLayout.VERTICAL);
        if (timeline == null) {
            root.addView(dates,new LinearLayout.LayoutParams(-1,dp(26)));
            root.addView(programs,new LinearLayout.LayoutParams(-1,-2));render();
        }
        // Detaching bumps generation, so a fetch still running for this panel never renders into
        // the detached views.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){if(preview!=null)PANELS.put(preview,new WeakReference<>(LiveEpgPanel.this));}public void onViewDetachedFromWindow(View v){generation++;if(preview!=null)PANELS.remove(preview);}});
    }
    /**
     * CatchupGuide and LiveNowGuide get the first claim on the preview; a LiveEpgPanel is built
     * only when neither of them attaches.
     */
    public static void attach(LivePreview preview, LinearLayout root, ScrollView scroll){
        if(CatchupGuide.attach(preview,root,scroll))return;
        if(LiveNowGuide.attach(preview,root,scroll))return;
        PANELS.put(preview,new WeakReference<>(new LiveEpgPanel(preview,preview.host,root,scroll)));}
    /**
     * Each static entry point uses the same precedence: a guide that owns the preview gets the
     * call, otherwise the registered panel does, and a missing panel makes the call a no-op.
     */
    public static void begin(LivePreview preview, MediaItem item){if(CatchupGuide.owns(preview)){CatchupGuide.begin(preview,item);return;}if(LiveNowGuide.owns(preview)){LiveNowGuide.begin(preview,item);return;}LiveEpgPanel p=panel(preview);if(p!=null)p.beginChannel(item);}
    public static void update(LivePreview preview, JSONArray direct){if(CatchupGuide.owns(preview))return;if(LiveNowGuide.owns(preview)){LiveNowGuide.update(preview,direct);return;}LiveEpgPanel p=panel(preview);if(p!=null)p.updateChannel(direct);}
    /**
     * Without a timeline, focus only toggles the list highlighting and redraws.
     */
    public static void focus(LivePreview preview,boolean on){if(CatchupGuide.owns(preview)){CatchupGuide.focus(preview,on);return;}if(LiveNowGuide.owns(preview)){LiveNowGuide.focus(preview,on);return;}LiveEpgPanel p=panel(preview);if(p!=null){if(p.timeline!=null)p.timeline.focus(on);else{p.focused=on;p.render();}}}
    /**
     * Returns false when no panel is registered, so the caller's own key handling runs.
     */
    public static boolean handle(LivePreview preview,int key,android.view.KeyEvent event){if(CatchupGuide.owns(preview))return CatchupGuide.handle(preview,key,event);if(LiveNowGuide.owns(preview))return LiveNowGuide.handle(preview,key,event);LiveEpgPanel p=panel(preview);return p!=null&&(p.timeline!=null?p.timeline.handle(key,event):p.onKey(key,event));}

    public static LiveEpgPanel forFavorites(Activity activity, LinearLayout root, ScrollView scroll) {
        return new LiveEpgPanel(null, activity, root, scroll);
    }
    public void selectFavorite(MediaItem item) {
        // The null argument makes updateChannel merge nothing up front and go straight to the
        // background fetch; a null item only resets the list to empty.
        favoriteItem = item; beginChannel(item); if (item != null) updateChannel(null);
    }
    public void focusFavorite(boolean on) { focused = on; render(); }
    public boolean handleFavorite(int key, android.view.KeyEvent event) { return onKey(key, event); }

    /**
     * The favorites panel has no preview, so its channel comes from the last selectFavorite call.
     */
    private MediaItem item(){ return preview == null ? favoriteItem : preview.channel; }
    private int dp(float v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
    private TextView text(String s,int sp,int color){TextView t=new TextView(activity);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setGravity(Gravity.CENTER_VERTICAL);return t;}
    /**
     * In list mode, both the requested colour and the focus colour are replaced by the two list
     * shades, and the stroke is blue instead of yellow.
     */
    private GradientDrawable shape(int color,boolean focus){GradientDrawable d=new GradientDrawable();if(focus)color=0xff273c4e;if(timeline==null)color=focus?0xff20212a:0xff1b1d26;d.setColor(color);d.setCornerRadius(dp(8));d.setStroke(dp(1),timeline==null?0xff4ba1d0:0xffffd600);return d;}
    /**
     * Selecting the channel that is already loaded keeps its listings and selection. A new id
     * wipes them and shows the loading text unless the id is empty.
     */
    private void beginChannel(MediaItem item){if(timeline!=null){timeline.begin(item);return;}String next=item==null||item.itemId==null?"":item.itemId;if(next.equals(channel))return;channel=next;generation++;all.clear();visible.clear();selected=0;loading=!next.isEmpty();render();}
    private void updateChannel(JSONArray direct){
        if(timeline!=null){timeline.update(direct);return;}
        // Switching channels here resets the panel before the new listings are merged.
        MediaItem item=item(); if(item==null||item.itemId==null)return; if(!item.itemId.equals(channel))beginChannel(item);
        // Listings passed in are shown at once, with their titles taken as they are, before the
        // slower fetch.
        ArrayList<Program> quick=new ArrayList<>();add(quick,direct,false);merge(all,quick);render();
        // g captures the generation for this fetch; if another fetch, a channel change or a detach
        // bumps it first, the result is discarded and loading stays as the newer request left it.
        // If the account lookup fails, s stays null, so fetch returns an empty list and the
        // loading text then clears.
        final String id=channel;final int g=++generation;loading=true;render();WORKERS.execute(()->{Account s=null;try{s=Account.current(activity);}catch(Exception ignored){}final ArrayList<Program> fetched=fetch(s,id);ui.post(()->{if(g==generation&&id.equals(channel)){merge(all,fetched);loading=false;render();}});});
    }
    /**
     * Queries get_simple_data_table first, then also get_short_epg when fewer than three of the
     * returned entries have not yet ended; for example, two entries ending after now trigger the
     * second request. Request errors are swallowed, so the result may be partial or empty, and
     * overlaps between the two replies are left for merge to remove.
     */
    static ArrayList<Program> fetch(Account s,String id){ArrayList<Program> l=new ArrayList<>();if(s==null)return l;try{JSONObject o=s.request("get_simple_data_table","stream_id",id);if(o!=null)add(l,o.optJSONArray("epg_listings"),true);}catch(Exception ignored){}long now=System.currentTimeMillis();int current=0;for(Program p:l)if(p.end>now)current++;if(current<3)try{JSONObject o=s.request("get_short_epg","stream_id",id);if(o!=null)add(l,o.optJSONArray("epg_listings"),true);}catch(Exception ignored){}return l;}
    /**
     * Timestamps are read as seconds and scaled to milliseconds, and the stop time falls back to
     * end_timestamp. Entries with a zero start, or with a stop not after the start, are skipped.
     * When xs is true, the title goes through LivePreview.decodeBase64Text.
     */
    static void add(ArrayList<Program> l,JSONArray arr,boolean xs){if(arr==null)return;for(int i=0;i<arr.length();i++){JSONObject p=arr.optJSONObject(i);if(p==null)continue;long a=p.optLong("start_timestamp",0)*1000L,b=p.optLong("stop_timestamp",p.optLong("end_timestamp",0))*1000L;if(a>0&&b>a){String t=p.optString("title","Program");if(xs)t=LivePreview.decodeBase64Text(t);l.add(new Program(a,b,t));}}}
    /**
     * A fresh entry counts as a duplicate when its start and end match exactly, or when both lie
     * within a minute of an existing entry whose title matches ignoring case; for example,
     * 20:00:30–21:00:20 "news" is dropped against 20:00–21:00 "News". The list is then sorted by
     * start time.
     */
    static void merge(ArrayList<Program> old,ArrayList<Program> fresh){for(Program p:fresh){boolean d=false;for(Program e:old)if(e.start==p.start&&e.end==p.end||Math.abs(e.start-p.start)<60000L&&Math.abs(e.end-p.end)<60000L&&e.title.equalsIgnoreCase(p.title)){d=true;break;}if(!d)old.add(p);}Collections.sort(old,Comparator.comparingLong(p->p.start));}
    private void render(){
     // The labels cover today and two days on either side; clicking one selects that day and
     // resets the selection to its first row.
     dates.removeAllViews(); for(int i=-2;i<=2;i++){Calendar c=Calendar.getInstance();c.add(Calendar.DATE,i);TextView label=text(i==0?"Today":date.format(c.getTime()),11,0xffe9f0f6);label.setGravity(Gravity.CENTER);boolean active=i==day;label.setTextColor(0xffe9f0f6);label.setBackground(shape(0xff172434,focused&&selected<0&&active||active));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(23),1);lp.rightMargin=dp(3);dates.addView(label,lp);final int target=i;label.setOnClickListener(v->{day=target;selected=0;render();});label.setFocusable(false);} 
     // A programme is kept when it overlaps the chosen local day from midnight to midnight, and
     // for today, programmes that have already ended are hidden as well. If the list shrank, the
     // selection is pulled back onto the last row, while -1 for the date row is left alone.
     Calendar start=Calendar.getInstance();start.add(Calendar.DATE,day);start.set(Calendar.HOUR_OF_DAY,0);start.set(Calendar.MINUTE,0);start.set(Calendar.SECOND,0);start.set(Calendar.MILLISECOND,0);long a=start.getTimeInMillis();start.add(Calendar.DATE,1);long b=start.getTimeInMillis();long now=System.currentTimeMillis();visible.clear();for(Program p:all)if(p.end>a&&p.start<b&&(day!=0||p.end>now))visible.add(p);if(selected>=visible.size())selected=visible.isEmpty()?0:visible.size()-1;
     // With nothing to show, the text depends on whether a fetch is still pending.
     programs.removeAllViews();if(visible.isEmpty()){TextView t=text(loading?"Loading programme information…":"No programme information for this day",13,0xffa6b7c6);t.setPadding(dp(8),0,0,0);programs.addView(t,new LinearLayout.LayoutParams(-1,dp(42)));return;}
     // Rows are paged three at a time around the selection: selected 4 gives page 3 and shows rows
     // 3 to 5, while the date row (-1) shows the first page. Clicking a row selects it and opens
     // the recording options.
     int page=selected<0?0:selected/3*3;for(int i=page;i<Math.min(page+3,visible.size());i++){Program p=visible.get(i);boolean focus=focused&&selected==i;LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(9),0,dp(7),0);row.setBackground(shape(0xff1d2d3b,focus));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(28));lp.topMargin=dp(2);programs.addView(row,lp);TextView content=text(time.format(new Date(p.start))+"  ·  "+p.title,12,0xffe9f0f6);content.setSingleLine(true);content.setEllipsize(TextUtils.TruncateAt.END);row.addView(content,new LinearLayout.LayoutParams(0,-1,1));TextView icon=text("●",14,0xffffffff);icon.setGravity(Gravity.CENTER);icon.setContentDescription("Record "+p.title);row.addView(icon,new LinearLayout.LayoutParams(dp(28),-1));final int target=i;row.setOnClickListener(v->{selected=target;render();record(p);});row.setFocusable(false);} }
    /**
     * Does nothing if the current item no longer matches the loaded channel, so a stale row cannot
     * record on another channel.
     */
    private void record(Program p){MediaItem c=item();if(c==null||!channel.equals(c.itemId))return;DvrUi.options(activity,c.itemId,LiveNames.clean(c.name),p.title,p.start,p.end);}
    /**
     * Navigation keys are consumed on both down and up but act only on down, and Enter acts only
     * on its first press. Up from row 0 moves the selection to -1, the date row, where left and
     * right change the day. Up from the date row is not handled and falls to the caller. Down
     * steps toward the last row, and from the date row it goes to row 0.
     */
    private boolean onKey(int key,android.view.KeyEvent e){boolean enter=key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_NUMPAD_ENTER;boolean nav=enter||key==KeyEvent.KEYCODE_DPAD_DOWN||(selected<0&&(key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT))||(selected>0&&key==KeyEvent.KEYCODE_DPAD_UP)||(selected==0&&key==KeyEvent.KEYCODE_DPAD_UP);if(!nav)return false;if(e.getAction()!=KeyEvent.ACTION_DOWN)return true;if(enter){if(e.getRepeatCount()==0&&selected>=0&&selected<visible.size())record(visible.get(selected));return true;}if(selected<0&&(key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT)){day=Math.max(-2,Math.min(2,day+(key==KeyEvent.KEYCODE_DPAD_LEFT?-1:1)));render();scroll.smoothScrollTo(0,0);return true;}if(key==KeyEvent.KEYCODE_DPAD_DOWN){selected=Math.min(Math.max(0,visible.size()-1),selected+1);render();scroll.scrollTo(0,0);return true;}if(key==KeyEvent.KEYCODE_DPAD_UP){selected--;render();scroll.scrollTo(0,0);return true;}return false;}
}
