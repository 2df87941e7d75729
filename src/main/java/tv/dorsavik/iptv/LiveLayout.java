/*
 * Builds and restyles the live TV screen on top of an existing LiveTvLayout, then keeps its panels
 * positioned as the screen or sidebar resizes. apply() adds a header row, rebuilds the toolbar,
 * and adds a "Playing Now" summary card, a footer, a clock and an outer border. It then stores a
 * State object as the preview's tag. The static select, update and channel hooks find that State,
 * or the row views channel() creates, so they do little or nothing until apply() or channel() has
 * run. State.position splits the width into sidebar, guide and preview columns as absolute
 * FrameLayout margins, and State.tick refreshes the clock every 30 seconds while attached.
 */
package tv.dorsavik.iptv;

import app.ui.CatchupLayout;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.ChannelRowView;
import app.ui.LiveTvLayout;
import app.ui.LivePreview;
import app.ui.DisplayUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nexa.offlinetest.R;

/** Live TV screen layout and styling. */
public final class LiveLayout {
    /**
     * Fill colour shared by the sidebar, folder panel and summary card backgrounds.
     */
    private static final int PANEL = 0xFF242830;
    private static final int SELECTED = 0xFF273146;
    private static final int ACCENT = 0xFFFFD600;

    /**
     * Per-screen data kept as the preview's tag. width, height and countryWidth cache the sizes
     * used by the last placement, so position() can tell when nothing has changed.
     */
    private static final class State {
        final LiveTvLayout owner;
        final LinearLayout summary;
        final TextView programme, footer, clock;
        /**
         * A Handler built with no arguments binds to the looper of the thread constructing State.
         * tick() reposts itself here, and the detach listener in apply() clears it.
         */
        final Handler timer = new Handler();
        int width, height, countryWidth;

        State(LiveTvLayout owner, LinearLayout summary, TextView programme, TextView footer, TextView clock) {
            this.owner = owner; this.summary = summary; this.programme = programme; this.footer = footer; this.clock = clock;
        }
        void position() {
            // When CatchupLayout.position returns true, the catch-up layout owns placement and
            // this method does nothing more.
            if (CatchupLayout.position(owner)) return;
            LiveTvLayout v = owner;
            int w = v.getWidth(), h = v.getHeight(), countries = v.sidebar.getWidth();
            // Zero sizes mean the view has not been laid out yet. Identical sizes mean the last
            // placement still holds, so the layout listeners firing on every pass cost no work.
            if (w <= 0 || h <= 0 || (w == width && h == height && countries == countryWidth)) return;
            width = w; height = h; countryWidth = countries;
            int margin = dp(v, 4), gap = dp(v, 10), small = dp(v, 4), top = dp(v, 62), bottom = dp(v, 29);
            // Worked example at density 1 with 1920×1080: usableWidth = 1920 − 36 − 20 = 1864, and
            // usableHeight = 1080 − 62 − 29 = 989.
            int usableWidth = w - dp(v, 18) * 2 - gap * 2;
            int usableHeight = h - top - bottom;
            // Below 100 px in either direction nothing is placed. The cached sizes are already
            // updated, so the same small size is not retried.
            if (usableWidth < 100 || usableHeight < 100) return;
            // A measured sidebar is capped at 30% of usable width: 700 becomes min(700, 559) =
            // 559. If the sidebar is unmeasured (0), 25% is used, giving 466.
            if (countries > 0) countries = Math.min(countries, Math.round(usableWidth * .30f));
            else countries = Math.round(usableWidth * 0.25f);
            // The guide column takes 34% of usable width, for example round(1864 × 0.34) = 634.
            int guide = Math.round(usableWidth * .40f * 0.85f);
            // Continuing the example: guideX = 4 + 559 + 4 = 567, and previewX = 567 + 634 + 3 =
            // 1204.
            int guideX = margin + countries + small, previewX = guideX + guide + dp(v, 3);
            // The preview takes the remaining width, here 1920 − 4 − 1204 = 712. Its height is the
            // 16:9 height (401) or half the usable height (495), whichever is smaller.
            int previewWidth = w - dp(v, 4) - previewX, previewHeight = Math.min(Math.round(previewWidth * 9f / 16f), Math.round(usableHeight * .50f));
            place(v.sidebar, margin, top, countries, usableHeight);
            place(v.folderPanel, guideX, top, guide, usableHeight);
            place(v.preview.frame, previewX, top, previewWidth, previewHeight);
            // The preview view and the summary card get the same rectangle below the video frame:
            // top 62 + 401 + 10 = 473, height 989 − 401 − 10 = 578. The summary starts GONE, so
            // the two do not show together unless it is made visible.
            place(v.preview, previewX, top + previewHeight + gap, previewWidth, usableHeight - previewHeight - gap);
            place(summary, previewX, top + previewHeight + gap, previewWidth, usableHeight - previewHeight - gap);
            // The footer fills the left half of the bottom strip and the clock the right half,
            // each 29 dp high.
            place(footer, dp(v, 18), h - bottom, w / 2, bottom);
            place(clock, w / 2, h - bottom, w / 2 - dp(v, 18), bottom);
            // The border view added by apply() is found by its tag. It extends 5 dp above and
            // below the content area and sits 1 dp in from each side.
            View outer = v.findViewWithTag("liveOuterFrame");
            if (outer != null) { int pad = dp(v, 5), inset = dp(v, 1); place(outer, inset, top - pad, w - inset * 2, usableHeight + pad * 2); }
        }
        void tick() {
            // Once the view is detached, tick returns without reposting, which ends the refresh
            // loop.
            if (!owner.isAttachedToWindow()) return;
            clock.setText(new SimpleDateFormat("EEE, d MMM 'at' HH:mm", Locale.getDefault()).format(new Date()));
            timer.postDelayed(this::tick, 30000L);
        }
    }

    /**
     * Converts dp to whole pixels with rounding; at density 2, dp(v, 4) is 8.
     */
    private static int dp(View v, float value) { return Math.round(value * v.getResources().getDisplayMetrics().density); }
    /**
     * Returns a rounded rectangle with a radius given in dp. A stroke colour of 0 means no border,
     * and any border is at least 1 px wide.
     */
    private static GradientDrawable shape(View v, int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(v, radius));
        if (stroke != 0) d.setStroke(Math.max(1, dp(v, 1)), stroke); return d;
    }
    /**
     * Creates the common label style: single line, ellipsised at the end, vertically centred, with
     * a size in sp. Callers override gravity or line count afterwards.
     */
    private static TextView text(Context c, String s, int sp, int color) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setGravity(Gravity.CENTER_VERTICAL); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); return t;
    }
    private static void place(View view, int left, int top, int width, int height) {
        // The view must already carry FrameLayout.LayoutParams, otherwise this cast throws.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Returns early when the geometry is unchanged, so no redundant setLayoutParams call, and
        // no extra layout request, is made.
        if (lp.width == width && lp.height == height && lp.leftMargin == left && lp.topMargin == top
                && lp.rightMargin == 0 && lp.bottomMargin == 0 && lp.gravity == (Gravity.LEFT | Gravity.TOP)) return;
        lp.width = width; lp.height = height; lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.leftMargin = left; lp.topMargin = top; lp.rightMargin = 0; lp.bottomMargin = 0; view.setLayoutParams(lp);
    }
    /**
     * Returns null when there is no preview or its tag is not a State, which is the case before
     * apply() has run.
     */
    private static State state(LivePreview preview) { Object t = preview == null ? null : preview.getTag(); return t instanceof State ? (State) t : null; }

    public static void apply(final LiveTvLayout v) {
        // Needs the preview, its frame and the guide; if any is missing, nothing is styled and no
        // State is stored.
        if (v == null || v.preview == null || v.preview.frame == null || v.guide == null) return;
        // Loads the saved sort choice into the shared field before any channel query reads
        // order().
        sortMode = v.getContext().getSharedPreferences("live_layout", Context.MODE_PRIVATE).getInt("sort", 0);
        v.setBackgroundColor(Color.BLACK);
        v.sidebar.setPadding(dp(v, 8), dp(v, 6), dp(v, 8), dp(v, 5));
        v.sidebar.setBackground(shape(v, PANEL, 0xFF474A53, 12)); v.sidebar.setClipToOutline(true);
        v.channelsHeader.setVisibility(View.GONE);
        v.folderPanel.setPadding(dp(v, 4), dp(v, 3), dp(v, 4), dp(v, 3));
        v.folderPanel.setBackground(shape(v, PANEL, 0xFF474A53, 12)); v.folderPanel.setClipToOutline(true);
        LiveTvLayout.addRowDividers(v.channelList);
        // liveRow is detached from its current parent because it is re-added directly to v at the
        // top left, and addView rejects a child that already has a parent.
        if (v.liveRow.getParent() instanceof ViewGroup) ((ViewGroup) v.liveRow.getParent()).removeView(v.liveRow);
        v.liveRow.removeAllViews(); v.liveRow.setGravity(Gravity.CENTER_VERTICAL); v.liveRow.setOnFocusChangeListener(null);
        TextView back = text(v.getContext(), "‹", 34, 0xFFB6283F); back.setGravity(Gravity.CENTER); back.setContentDescription("Back to home");
        back.setFocusable(true); back.setBackground(shape(back, Color.BLACK, 0xFF474A53, 9)); v.liveRow.addView(back, new LinearLayout.LayoutParams(dp(v,42),dp(v,42)));
        back.setOnClickListener(view -> v.activity.openSection("home"));
        // Only a DPAD_DOWN key-down is consumed. It moves focus to the channel list when
        // favoriteList has items, otherwise to the country folders.
        back.setOnKeyListener((view, keyCode, event) -> { if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false; if (!v.favoriteList.isEmpty()) v.focusChannel(); else v.focusCountryFolders(); return true; });
        ImageView logo = new ImageView(v.getContext()); logo.setImageResource(R.drawable.nabawy_icon); ZivoraLive.circleLogo(logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Brightwave");
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(v,42),dp(v,42)); lp.leftMargin=dp(v,5); v.liveRow.addView(logo, lp);
        TextView title = text(v.getContext(), "Brightwave", 18, 0xFFB6283F); title.setTypeface(null, android.graphics.Typeface.BOLD); v.liveRow.addView(title);
        FrameLayout.LayoutParams home = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(v,48), Gravity.LEFT | Gravity.TOP);
        home.leftMargin=dp(v,18); home.topMargin=dp(v,5); v.addView(v.liveRow, home);

        TextView main = text(v.getContext(), ZivoraCatchup.title(v.getContext(), "Live TV"), 25, 0xFFFFFFFF); main.setTypeface(null, android.graphics.Typeface.BOLD); main.setGravity(Gravity.CENTER); main.setFocusable(false);
        FrameLayout.LayoutParams mainLp = new FrameLayout.LayoutParams(dp(v,210), dp(v,48), Gravity.CENTER_HORIZONTAL | Gravity.TOP); mainLp.topMargin = dp(v,5); v.addView(main, mainLp);
        TextView favourites = text(v.getContext(), ZivoraCatchup.title(v.getContext(), "♡   Live TV"), 18, 0xFFFFFFFF); favourites.setTypeface(null, android.graphics.Typeface.BOLD); favourites.setPadding(dp(v,7),0,0,0);
        // Inserted at index 0 so the label sits above everything already in the sidebar.
        v.sidebar.addView(favourites, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(v,44)));

        // Rebuild the toolbar as icon-sized controls: search, sort, then the two existing controls swapped.
        ViewGroup toolbar = (ViewGroup) v.toolbarSearch.getParent();
        if (toolbar instanceof LinearLayout && toolbar.getChildCount() >= 3) {
            LinearLayout row = (LinearLayout) toolbar;
            // The children at indices 1 and 2 are captured before any removal shifts the indices.
            // With fewer than three children the toolbar is left as it was.
            View hidden = row.getChildAt(1); View playlist = row.getChildAt(2);
            row.removeView(v.toolbarSearch); row.removeView(hidden); row.removeView(playlist);
            int iconSize = dp(v,38);
            v.toolbarSearch.setHint("⌕"); v.toolbarSearch.setTextSize(26); v.toolbarSearch.setGravity(Gravity.CENTER); v.toolbarSearch.setPadding(0,0,0,0);
            LinearLayout.LayoutParams searchLp=new LinearLayout.LayoutParams(iconSize,iconSize); searchLp.rightMargin=dp(v,5); row.addView(v.toolbarSearch, searchLp);
            TextView sort = text(v.getContext(), "↕", 26, 0xFFB6283F); sort.setGravity(Gravity.CENTER); sort.setFocusable(true); sort.setClickable(true); sort.setContentDescription("Sort channels");
            sort.setBackground(shape(sort, Color.BLACK, 0xFF474A53, 8)); LinearLayout.LayoutParams sortLp=new LinearLayout.LayoutParams(iconSize,iconSize); sortLp.rightMargin=dp(v,5); row.addView(sort, sortLp); sort.setOnClickListener(view -> sortDialog(v));
            // Same D-pad routing as the back button, so moving down from either toolbar control
            // lands in the list.
            sort.setOnKeyListener((view, keyCode, event) -> { if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false; if (!v.favoriteList.isEmpty()) v.focusChannel(); else v.focusCountryFolders(); return true; });
            LinearLayout.LayoutParams playlistLp=new LinearLayout.LayoutParams(iconSize,iconSize); playlistLp.rightMargin=dp(v,5); row.addView(playlist, playlistLp); row.addView(hidden, new LinearLayout.LayoutParams(iconSize,iconSize));
            // Pushes the toolbar row down 10 dp and in 18 dp from the right edge; its existing
            // params must be FrameLayout params.
            FrameLayout.LayoutParams rowLp = (FrameLayout.LayoutParams) row.getLayoutParams(); rowLp.topMargin=dp(v,10); rowLp.rightMargin=dp(v,18); row.setLayoutParams(rowLp);
        }

        // The summary card is built hidden with placeholder 1×1 params. position() gives it its
        // real rectangle.
        LinearLayout summary = new LinearLayout(v.getContext()); summary.setOrientation(LinearLayout.VERTICAL);
        summary.setPadding(dp(v,9),dp(v,7),dp(v,9),dp(v,7)); summary.setBackground(shape(v, PANEL, 0xFF474A53, 12));
        LinearLayout header=new LinearLayout(v.getContext()); header.setGravity(Gravity.CENTER_VERTICAL); summary.addView(header,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(v,46)));
        TextView now=text(v.getContext(),"Playing Now",20,0xFFFFFFFF); now.setTypeface(null,android.graphics.Typeface.BOLD); header.addView(now,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1f));
        TextView see=text(v.getContext(),"See All  ›",15,0xFFB6283F); see.setGravity(Gravity.CENTER); see.setTypeface(null,android.graphics.Typeface.BOLD); see.setFocusable(true); see.setClickable(true); see.setContentDescription("See all programmes");
        see.setBackground(shape(see, Color.BLACK, 0xFFB6283F, 18)); header.addView(see,new LinearLayout.LayoutParams(dp(v,100),dp(v,38)));
        // "See all programmes" opens the full-screen guide (EpgOpen).
        see.setOnClickListener(view -> new app.ui.EpgOpen(v.activity).run());
        TextView programme=text(v.getContext(),"No programme information",15,0xFFEEEEEE); programme.setSingleLine(false); programme.setMaxLines(3); programme.setPadding(dp(v,12),dp(v,8),dp(v,8),dp(v,8));
        programme.setBackground(shape(programme, 0xFF1D1D20, 0xFF474A53, 8)); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(v,70)); pp.topMargin=dp(v,3); summary.addView(programme,pp);
        // A 1×1 placeholder until position() runs after layout.
        v.addView(summary, new FrameLayout.LayoutParams(1,1)); summary.setVisibility(View.GONE);
        v.preview.setAlpha(1f); v.guide.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        TextView footer=text(v.getContext(),"",13,0xFFDDDDDD); TextView clock=text(v.getContext(),"",13,0xFFDDDDDD); clock.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        SharedPreferences acct = LibraryUtils.getProviderPrefs(v.getContext(), "nabawy_account"); String playlistName=acct.getString("name", ""), expiry=acct.getString("expiry", "");
        // The expiry is stored as Unix seconds (as the provider screens read it) and shown as a date.
        try { expiry = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(new Date(Long.parseLong(expiry) * 1000L)); } catch (NumberFormatException ignored) { }
        // Footer examples: with no name and no expiry it reads "Playlist". An expiry that is not
        // numeric is shown as stored, because the parse failure leaves the string untouched.
        footer.setText((playlistName == null || playlistName.isEmpty() ? "Playlist" : "Playlist:  " + playlistName) + (expiry == null || expiry.isEmpty() ? "" : "   |   Expiration:  " + expiry));
        v.addView(footer,new FrameLayout.LayoutParams(1,1)); v.addView(clock,new FrameLayout.LayoutParams(1,1));
        final View outer=new View(v.getContext()); outer.setTag("liveOuterFrame"); outer.setFocusable(false); outer.setClickable(false);
        // The 1 px border is set in raw pixels, replacing the no-stroke drawable shape() returned.
        GradientDrawable frame=shape(outer, Color.TRANSPARENT, 0, 14); frame.setStroke(1, 0xFFB6283F); outer.setBackground(frame); v.addView(outer,new FrameLayout.LayoutParams(1,1));
        // The select and update hooks find this State through the preview's tag.
        final State s=new State(v,summary,programme,footer,clock); v.preview.setTag(s);
        // Every layout pass of the screen re-runs position(), which returns early when sizes are
        // unchanged.
        v.addOnLayoutChangeListener((a,l,t,r,b,ol,ot,orr,ob)->s.position());
        // The sidebar listener reacts only when its width changes, because that width feeds the
        // country column size.
        v.sidebar.addOnLayoutChangeListener((a,l,t,r,b,ol,ot,orr,ob)->{ if (r-l != orr-ol) s.position(); });
        // Posting defers the first placement and the first clock tick until the view has been
        // attached and measured.
        v.post(() -> { s.position(); s.tick(); });
        // Detaching drops all pending ticks. The attach callback is empty, so reattaching does not
        // restart the clock.
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() { public void onViewAttachedToWindow(View view) {} public void onViewDetachedFromWindow(View view) { s.timer.removeCallbacksAndMessages(null); } });
    }

    /**
     * A null item shows "Choose a channel"; otherwise a loading message stays until update()
     * supplies programmes.
     */
    public static void select(LivePreview p, MediaItem m) { State s=state(p); if(s!=null)s.programme.setText(m==null?"Choose a channel":"Loading programme information…"); }
    /**
     * Picks the entry whose start ≤ now < stop, in Unix seconds, reading stop_timestamp first and
     * end_timestamp otherwise, and falling back to the first non-null entry. With entries 100–200
     * and 200–300 and now = 250, the second is shown. The text is a local "HH:mm – HH:mm" line
     * (omitted when start is 0) followed by the title, which defaults to "Programme". A null or
     * empty array shows "No programme information".
     */
    public static void update(LivePreview p, JSONArray programs) { State s=state(p); if(s==null)return; long now=System.currentTimeMillis()/1000L; JSONObject current=null; if(programs!=null)for(int i=0;i<programs.length();i++){JSONObject o=programs.optJSONObject(i); if(o==null)continue; long st=o.optLong("start_timestamp",0L), en=o.optLong("stop_timestamp",o.optLong("end_timestamp",0L)); if(current==null)current=o;if(st<=now&&en>now){current=o;break;}} if(current==null){s.programme.setText("No programme information");return;} long st=current.optLong("start_timestamp",0L),en=current.optLong("stop_timestamp",current.optLong("end_timestamp",0L)); String title=current.optString("title","Programme"); java.text.SimpleDateFormat f=new java.text.SimpleDateFormat("HH:mm",Locale.getDefault()); String time=st>0?f.format(new java.util.Date(st*1000L))+(en>0?" – "+f.format(new java.util.Date(en*1000L)):""):""; s.programme.setText((time.isEmpty()?"":time+"\n")+title); }
    public static void guideFocus(LiveTvLayout v, boolean focused) { }
    private static void openGuide(LiveTvLayout v) { v.guide.requestFocus(); }


    /**
     * Decorates a recycled channel row. The number and EPG views are created once and found again
     * by tag on reuse, so later binds only refresh text, the click listener and the height.
     */
    public static void channel(ChannelRowView row, final LiveTvLayout v, final int position) {
        TextView number = (TextView) row.findViewWithTag("live-row-number");
        if (number == null) {
            number = text(row.getContext(), "", 13, 0xFFB6283F); number.setTag("live-row-number"); number.setGravity(Gravity.CENTER);
            row.addView(number, 0, new LinearLayout.LayoutParams(dp(row,32), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Numbers are 1-based and at least two digits: position 0 shows "01", position 99 shows
        // "100".
        number.setText(String.format(Locale.getDefault(), "%02d", position + 1));
        TextView epg = (TextView) row.findViewWithTag("live-row-epg");
        if (epg == null) {
            epg = text(row.getContext(), "EPG", 12, 0xFFDDDDDD); epg.setTag("live-row-epg"); epg.setGravity(Gravity.CENTER);
            epg.setBackground(shape(epg, 0xFF262628, 0xFF4B4B4F, 6)); epg.setContentDescription("Open channel programme guide");
            // The EPG badge is not focusable, so D-pad focus stays on the row itself.
            epg.setFocusable(false); row.addView(epg, new LinearLayout.LayoutParams(dp(row,46), dp(row,30)));
        }
        // The captured position is re-checked against favoriteList because the list may have been
        // cleared, for example by a sort change, before the click. The click then selects the row,
        // switches the preview and moves focus to the guide.
        epg.setOnClickListener(view -> { if (position >= 0 && position < v.favoriteList.size()) { v.channelList.setSelection(position); v.preview.setChannel((MediaItem) v.favoriteList.get(position)); openGuide(v); } });
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        // The row height is reset to 64 dp only when it differs, avoiding a layout request on
        // every bind.
        if (lp != null && lp.height != dp(row,64)) { lp.height = dp(row,64); row.setLayoutParams(lp); }
    }

    /**
     * The values match the dialog's choice indices. The field is static, so order() and
     * sortSpecial() see the same mode for every screen.
     */
    private static volatile int sortMode=0; // Provider order / A-Z / Z-A
    /**
     * Returns an SQL ORDER BY clause. id ASC breaks ties so rows with equal names keep a fixed
     * order, and any mode other than 1 or 2 uses provider ordinal.
     */
    public static String order() { return sortMode==1?"name COLLATE NOCASE ASC, id ASC":sortMode==2?"name COLLATE NOCASE DESC, id ASC":"ordinal ASC, id ASC"; }
    public static void sortSpecial(List<MediaItem> items, String countryId) {
        // Sorts in memory only in modes 1 and 2, and only for ids starting with "__live_". The
        // list must be modifiable.
        if (sortMode == 0 || countryId == null || !countryId.startsWith("__live_")) return;
        // Null names compare as empty strings, so they come first in A–Z and last in Z–A.
        items.sort((left,right)->{ String a=left.name==null?"":left.name; String b=right.name==null?"":right.name; return sortMode==1?a.compareToIgnoreCase(b):b.compareToIgnoreCase(a); });
    }
    private static void sortDialog(final LiveTvLayout v) {
        String[] labels = new String[]{"Provider order","Name A–Z","Name Z–A"};
        // A choice is saved and the dialog closes. If the channel list is open, paging is reset
        // (generation bumped, list cleared, adapter notified) and reloaded in the new order.
        // Cancel leaves the mode unchanged.
        new AlertDialog.Builder(v.activity).setTitle("Sort channels").setSingleChoiceItems(labels,sortMode,(dialog,which)->{sortMode=which; v.getContext().getSharedPreferences("live_layout",Context.MODE_PRIVATE).edit().putInt("sort",which).apply(); dialog.dismiss(); if(v.channelsOpen){ v.generation++; v.favoriteList.clear(); v.selectedPosition=0; v.loading=false; v.hasMore=true; ((BaseAdapter)v.channelList.getAdapter()).notifyDataSetChanged(); v.loadMoreChannels(); }}).setNegativeButton("Cancel", null).show();
    }

    /**
     * A transparent rounded outline with a 2 dp stroke and 10 dp corners, sized through
     * DisplayUtil from a Context rather than a View.
     */
    public static GradientDrawable focusShape(Context c){ GradientDrawable d=new GradientDrawable(); d.setColor(Color.TRANSPARENT); d.setCornerRadius(DisplayUtil.dpToPx(c,10)); d.setStroke(DisplayUtil.dpToPx(c,2),0xFFB6283F); return d; }
    public static void highlight(ChannelRowView row, boolean selected) {
        // Only rows already decorated by channel(), found by the number tag, are restyled.
        if (row.findViewWithTag("live-row-number") == null) return;
        // An unselected row gets a transparent stroke, so the border disappears without changing
        // its shape.
        row.setBackground(shape(row, Color.TRANSPARENT, selected ? 0xFFB6283F : Color.TRANSPARENT, 8));
        row.title.setTextColor(selected ? 0xFFB6283F : 0xFFFFFFFF);
    }
}
