/*
 * showMenu adds a full-screen container to the host and a single column inside it, then buildMenu
 * fills that column with the bar. openSection reuses the same column for the expanded layout, and
 * handleBack steps from the expanded layout back to the bar, then closes. closeMenu fades the
 * container out and returns focus to the view saved at opening. Whether menuContainer is null
 * tells if the menu is showing, and buttonsById is rebuilt on each layout change so focusButton
 * and buildMenu can focus a button by label. buildMenu, openSection and createMenuButton all write
 * into menuLayout, which exists only after showMenu.
 */
package app.ui;

import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.details.DispatchTask;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.MyListActivity;
import tv.dorsavik.iptv.SettingsActivity;

/**
 * Drives an overlay menu in two layouts. The collapsed one is a horizontal top bar of section
 * buttons. The expanded one is a left column with a back button, a search field and a folder list.
 * Fields are typed Object and cast at each use. (A second, library audio role is left out.)
 */
public final class SideMenuController {

    /**
     * Always the activity passed in, cast to BaseActivity wherever it is used.
     */
    public final Context context;
    /**
     * FrameLayout that the menu container is added to while the menu is showing.
     */
    public final Object host;
    /**
     * Content type string such as live, vod or series; it picks the highlighted button and is sent
     * as the type extra by launchActivity.
     */
    public final Object type;
    /**
     * True after openSection's expanded branch and false after buildMenu; onKey and
     * createMenuButton branch on it.
     */
    public boolean expanded;
    /**
     * View focused before opening; closeMenu refocuses it if it is still attached.
     */
    public Object previousFocus;
    /**
     * FolderListView of the expanded layout; null while the bar is shown.
     */
    public Object searchResults;
    /**
     * Maps each button label, plus Profile, to its view; cleared on every rebuild, and a repeated
     * label replaces the earlier view.
     */
    public Object buttonsById;
    /**
     * Search EditText of the expanded layout, null otherwise; hideKeyboard needs it, so it must be
     * cleared only after hiding the keyboard.
     */
    public Object searchInput;
    /**
     * Section string from the last expansion; handleBack maps it back to a bar label.
     */
    public Object currentSection;
    /**
     * Non-null exactly while the menu counts as showing; closeMenu clears it before the fade so
     * the menu reads as closed at once.
     */
    public Object menuContainer;
    /**
     * Column inside the container, reused for both layouts.
     */
    public Object menuLayout;

    /**
     * Only stores references; no views exist until showMenu.
     */
    public SideMenuController(BaseActivity activity, FrameLayout host, String type) {
        this.buttonsById = new HashMap();
        this.context = activity;
        this.host = host;
        this.type = type;
    }

    /**
     * Returns false when closed so the caller handles back itself. Otherwise an active folder
     * reorder is cancelled first, then an expanded layout collapses to the bar, and only after
     * that does the menu close.
     */
    public boolean handleBack() {
        if (!isMenuShowing()) {
            return false;
        }
        FolderListView folderListView = (FolderListView) this.searchResults;
        if (folderListView != null && folderListView.cancelReorder()) {
            return true;
        }
        if (this.expanded) {
            String currentSection = (String) this.currentSection;
            // For example section vod rebuilds the bar with Movies focused; any section other than
            // vod or series maps to Live TV.
            buildMenu(currentSection.equals("vod") ? "Movies" : currentSection.equals("series") ? "Series" : "Live TV");
            return true;
        }
        closeMenu();
        return true;
    }

    /**
     * Does nothing when already closed, so repeated calls are harmless.
     */
    public void closeMenu() {
        BaseActivity baseActivity = (BaseActivity) this.context;
        FrameLayout frameLayout = (FrameLayout) this.menuContainer;
        if (frameLayout != null) {
            hideKeyboard();
            this.searchInput = null;
            FolderListView folderListView = (FolderListView) this.searchResults;
            if (folderListView != null) {
                folderListView.cancelReorder();
            }
            FrameLayout frameLayout2 = (FrameLayout) this.menuContainer;
            // Cleared before the animation, so isMenuShowing is false during the fade and showMenu
            // can build a fresh container meanwhile.
            this.menuContainer = null;
            // Keeps the fading views from taking focus during the 170 ms fade-out.
            frameLayout2.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            frameLayout2.setFocusable(false);
            // Cancels a fade-in that is still running before the fade-out starts.
            frameLayout2.animate().cancel();
            // The container is handed to DispatchTask code 12, which runs once the 170 ms fade
            // ends.
            frameLayout2.animate().alpha(0.0f).setDuration(170L).withEndAction(new DispatchTask(this, frameLayout2, 12)).start();
            // A detached or missing saved view falls back to the activity's restoreFocus, and only
            // for BaseActivity2.
            View view = (View) this.previousFocus;
            if (view == null || !view.isAttachedToWindow()) {
                if (baseActivity instanceof BaseActivity2) {
                    ((BaseActivity2) baseActivity).restoreFocus();
                }
            } else {
                ((View) this.previousFocus).requestFocus();
            }
            if (baseActivity instanceof BaseActivity2) {
                ((BaseActivity2) baseActivity).onMenuClosed();
            }
        }
    }

    public int dpToPx(float dp) {
        return DisplayUtil.dpToPx((BaseActivity) this.context, dp);
    }

    /**
     * Only acts while a search field exists, using its window token.
     */
    public void hideKeyboard() {
        EditText editText = (EditText) this.searchInput;
        if (editText != null) {
            ((InputMethodManager) ((BaseActivity) this.context).getSystemService("input_method")).hideSoftInputFromWindow(((EditText) this.searchInput).getWindowToken(), 0);
        }
    }

    /**
     * Returns true to consume the key. Key codes are the Android D-pad values 19 up, 20 down, 21
     * left and 22 right, and action 0 is ACTION_DOWN, so closing happens once per press. In the
     * expanded layout, left and right pass through while the search field has focus so the cursor
     * can move. Otherwise left is swallowed and right closes. In the bar, up is swallowed, down
     * closes, and every other key passes through.
     */
    public boolean onKey(KeyEvent event) {
        if (isMenuShowing()) {
            if (this.expanded) {
                int keyCode = event.getKeyCode();
                EditText editText = (EditText) this.searchInput;
                if (editText != null && editText.hasFocus() && (keyCode == 21 || keyCode == 22)) {
                    return false;
                }
                if (keyCode == 21) {
                    return true;
                } else if (keyCode != 22) {
                    return false;
                } else {
                    if (event.getAction() == 0) {
                        closeMenu();
                    }
                    return true;
                }
            }
            int keyCode2 = event.getKeyCode();
            if (keyCode2 != 19) {
                if (keyCode2 != 20) {
                    return false;
                }
                if (event.getAction() == 0) {
                    closeMenu();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Closes the menu first, and CLEAR_TOP reuses an existing instance of the target activity in
     * the task.
     */
    public void launchActivity(Class cls, Intent intent) {
        closeMenu();
        BaseActivity baseActivity = (BaseActivity) this.context;
        // The caller's extras are copied after "type", so a
        // "type" extra in them overrides the menu's own.
        Intent flags = new Intent(baseActivity, cls).putExtra("type", (String) this.type).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (intent.getExtras() != null) {
            flags.putExtras(intent.getExtras());
        }
        baseActivity.startActivity(flags);
    }

    /**
     * onMenuOpening runs before previousFocus is captured. BaseActivity2 supplies its
     * lastFocusedView; other activities give their current focus.
     */
    public void showMenu() {
        String str = (String) this.type;
        BaseActivity baseActivity = (BaseActivity) this.context;
        if (isMenuShowing()) {
            return;
        }
        if (baseActivity instanceof BaseActivity2) {
            ((BaseActivity2) baseActivity).onMenuOpening();
        }
        this.previousFocus = baseActivity instanceof BaseActivity2 ? ((BaseActivity2) baseActivity).lastFocusedView : baseActivity.getCurrentFocus();
        FrameLayout frameLayout = new FrameLayout(baseActivity);
        this.menuContainer = frameLayout;
        ((FrameLayout) this.host).addView(frameLayout, new FrameLayout.LayoutParams(-1, -1));
        ((FrameLayout) this.menuContainer).setBackgroundColor(-1727327457);
        LinearLayout createColumn = UiHelper.createColumn(baseActivity);
        this.menuLayout = createColumn;
        ((FrameLayout) this.menuContainer).addView(createColumn, new FrameLayout.LayoutParams(-1, -2));
        // Picks the label to focus: Favorites on MyListActivity, Settings on SettingsActivity,
        // Home on HomeActivity unless the type is live, otherwise by type, for example series
        // gives Series, live gives Live TV and anything else gives Movies.
        buildMenu(baseActivity instanceof MyListActivity ? "Favorites" : baseActivity instanceof SettingsActivity ? "Settings" : (!(baseActivity instanceof HomeActivity) || str.equals("live")) ? str.equals("series") ? "Series" : str.equals("live") ? "Live TV" : "Movies" : "Home");
        ((FrameLayout) this.menuContainer).setAlpha(0.0f);
        ((FrameLayout) this.menuContainer).animate().alpha(1.0f).setDuration(200L).start();
    }

    /**
     * Opens the menu if needed, which builds the bar, then focuses the button with that label; an
     * unknown label does nothing.
     */
    public void focusButton(String label) {
        if (!isMenuShowing()) {
            showMenu();
        }
        View view = (View) ((HashMap) this.buttonsById).get(label);
        if (view != null) {
            view.requestFocus();
        }
    }

    /**
     * str names the icon, str2 is the label and the buttonsById key, runnable runs on click, z
     * marks the selected button and i is the row height in dp. i is used only in the expanded
     * layout. Reads expanded and appends to menuLayout, so the layout state must be set before
     * calling.
     */
    public LinearLayout createMenuButton(String str, String str2, Runnable runnable, boolean z, int i) {
        BaseActivity baseActivity = (BaseActivity) this.context;
        LinearLayout linearLayout = new LinearLayout(baseActivity);
        // Gravity 16 centres vertically for the expanded rows; 17 centres fully for the bar, where
        // vertical orientation puts the icon above the text.
        linearLayout.setGravity(this.expanded ? 16 : 17);
        if (!this.expanded) {
            linearLayout.setOrientation(1);
        }
        linearLayout.setFocusable(true);
        linearLayout.setClickable(true);
        linearLayout.setContentDescription(str2);
        FrameLayout frameLayout = new FrameLayout(baseActivity);
        frameLayout.setBackground(z ? UiHelper.createTabIndicator(baseActivity, 24) : null);
        linearLayout.addView(frameLayout, new LinearLayout.LayoutParams(dpToPx(35.0f), dpToPx(35.0f)));
        IconView iconView = new IconView(baseActivity, str);
        frameLayout.addView(iconView, new FrameLayout.LayoutParams(dpToPx(19.0f), dpToPx(19.0f), 17));
        // Settings and Information get size 14 and others 17; in the bar the size is overridden to
        // 12.
        TextView createTextView = UiHelper.createTextView(baseActivity, str2, str2.equals("Settings") || str2.equals("Information") ? 14 : 17, -854277);
        int dpToPx = dpToPx(15.0f);
        if (!this.expanded) {
            dpToPx = 0;
            createTextView.setGravity(17);
            createTextView.setTextSize(12.0f);
            createTextView.setSingleLine(true);
        }
        createTextView.setPadding(dpToPx, 0, 0, 0);
        createTextView.setTypeface(Typeface.create(z ? "sans-serif-medium" : "sans-serif", 0));
        createTextView.setTextColor(z ? -1 : -3023896);
        linearLayout.addView(createTextView, new LinearLayout.LayoutParams(this.expanded ? 0 : -1, -2, this.expanded ? 1.0f : 0.0f));
        ((LinearLayout) this.menuLayout).addView(linearLayout, this.expanded ? new LinearLayout.LayoutParams(-1, dpToPx(i)) : new LinearLayout.LayoutParams(0, dpToPx(64.0f), 1.0f));
        ((HashMap) this.buttonsById).put(str2, linearLayout);
        linearLayout.setOnFocusChangeListener(new FocusStyleListener(this, frameLayout, z, iconView, createTextView));
        linearLayout.setOnClickListener(new RunnableClickListener(runnable, 2));
        return linearLayout;
    }

    /**
     * live, vod and series close the menu and start HomeActivity with matching type and section
     * extras. The flags 603979776 are CLEAR_TOP plus SINGLE_TOP, so an existing instance can be
     * reused. Any other section expands the menu in place.
     */
    public void openSection(String section) {
        BaseActivity baseActivity = (BaseActivity) this.context;
        if (section.equals("live")) {
            closeMenu();
            Intent flags = new Intent(baseActivity, HomeActivity.class)
                    .putExtra("type", "live")
                    .putExtra("section", "live")
                    .addFlags(603979776);
            baseActivity.startActivity(flags);
        } else if (section.equals("vod") || section.equals("series")) {
            closeMenu();
            Intent intent = new Intent(baseActivity, HomeActivity.class);
            intent.putExtra("type", section);
            intent.putExtra("section", section);
            intent.addFlags(603979776);
            baseActivity.startActivity(intent);
        } else {
            // Shows the menu first if it is closed so menuLayout exists, then parks focus on the
            // container before the bar views are removed.
            if (((FrameLayout) this.menuContainer) == null) {
                showMenu();
            }
            ((FrameLayout) this.menuContainer).setFocusableInTouchMode(true);
            ((FrameLayout) this.menuContainer).requestFocus();
            this.currentSection = section;
            this.expanded = true;
            LinearLayout linearLayout = (LinearLayout) this.menuLayout;
            linearLayout.removeAllViews();
            setMenuOrientation(linearLayout, 1);
            ((HashMap) this.buttonsById).clear();
            // This branch is reached only for sections other than vod and series, so the label
            // resolves to Live TV and the hint below to Search channels.
            String str = section.equals("vod") ? "Movies" : section.equals("series") ? "Series" : "Live TV";
            // The back button runs DispatchTask code 11 with the label and is never marked
            // selected.
            View createMenuButton = createMenuButton("back", str, new DispatchTask(this, str, 11), false, 45);
            EditText editText = new EditText(baseActivity);
            this.searchInput = editText;
            String str2 = section.equals("vod") ? "movies" : section.equals("series") ? "series" : "channels";
            String concat = "Search ".concat(str2);
            editText.setHint(concat);
            editText.setContentDescription(concat);
            editText.setSingleLine(true);
            editText.setTextSize(13.0f);
            editText.setTextColor(-854277);
            editText.setHintTextColor(-8087640);
            int dpToPx = dpToPx(13.0f);
            int dpToPx2 = dpToPx(13.0f);
            editText.setPadding(dpToPx, 0, dpToPx2, 0);
            editText.setBackground(UiHelper.createSolidBackground(baseActivity, 12, -2145768644));
            // The keyboard shows a search key and no fullscreen editor.
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
            editText.setOnEditorActionListener(new SearchSubmitListener(this, section, editText));
            editText.setOnFocusChangeListener(new FocusChangeDispatcher(10, this));
            ((LinearLayout) this.menuLayout).addView(editText, new LinearLayout.LayoutParams(-1, dpToPx(40.0f)));
            UiHelper.addSpacer((LinearLayout) this.menuLayout, 8);
            TextView createTextView = UiHelper.createTextView(baseActivity, "", 10, -4469028);
            // The status TextView is passed to the list through TextSetter and starts hidden.
            FolderListView folderListView = new FolderListView((BaseActivity) this.context, section, new FavoriteCallback(this, section, 3), new MenuActionRunnable(this, 0), new EditTextTask(editText, 1), new TextSetter(createTextView, 1));
            this.searchResults = folderListView;
            ((LinearLayout) this.menuLayout).addView(folderListView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
            createTextView.setVisibility(8);
            ((LinearLayout) this.menuLayout).addView(createTextView, new LinearLayout.LayoutParams(-1, -2));
            // Ids must exist before the focus links refer to them. The second setNextFocusDownId
            // on the back button replaces the first, so down from back reaches the search field,
            // and down from the field reaches the list.
            createMenuButton.setId(View.generateViewId());
            ((FolderListView) this.searchResults).setId(View.generateViewId());
            createMenuButton.setNextFocusDownId(((FolderListView) this.searchResults).getId());
            editText.setId(View.generateViewId());
            editText.setNextFocusUpId(createMenuButton.getId());
            editText.setNextFocusDownId(((FolderListView) this.searchResults).getId());
            createMenuButton.setNextFocusDownId(editText.getId());
            FolderListView folderListView2 = (FolderListView) this.searchResults;
            // The last selection is reset to empty before the list is asked to restore focus.
            folderListView2.lastSelectedId = "";
            folderListView2.restoreFocus();
            // The field and the back button get key listeners that name each other, with modes 0
            // and 1.
            editText.setOnKeyListener(new FocusKeyListener(this, createMenuButton, 0));
            createMenuButton.setOnKeyListener(new FocusKeyListener(this, editText, 1));
        }
    }

    /**
     * str is the label to focus once the bar is built. The keyboard is hidden before searchInput
     * is cleared, since hideKeyboard needs the field. The nine views are Profile, Search, Home,
     * Movies, Series, Live TV, Favorites, Settings and Information.
     */
    public void buildMenu(String str) {
        String str2 = (String) this.type;
        hideKeyboard();
        this.searchInput = null;
        this.expanded = false;
        this.searchResults = null;
        LinearLayout linearLayout = (LinearLayout) this.menuLayout;
        linearLayout.removeAllViews();
        setMenuOrientation(linearLayout, 0);
        ((HashMap) this.buttonsById).clear();
        ArrayList arrayList = new ArrayList();
        BaseActivity baseActivity = (BaseActivity) this.context;
        LinearLayout linearLayout2 = new LinearLayout(baseActivity);
        linearLayout2.setGravity(17);
        linearLayout2.setPadding(dpToPx(3.0f), dpToPx(3.0f), dpToPx(10.0f), dpToPx(3.0f));
        linearLayout2.setFocusable(true);
        linearLayout2.setClickable(true);
        // The focus highlight is disabled only on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26) {
            ApiCompat.disableLinearFocusHighlight(linearLayout2);
        }
        SpriteCircleView spriteCircleView = new SpriteCircleView(baseActivity, -1);
        linearLayout2.addView(spriteCircleView, new LinearLayout.LayoutParams(dpToPx(44.0f), dpToPx(44.0f)));
        ((LinearLayout) this.menuLayout).addView(linearLayout2, new LinearLayout.LayoutParams(0, dpToPx(64.0f), 1.0f));
        // The spoken description includes the active profile's name.
        linearLayout2.setContentDescription("Profiles. " + PrefsHelper.getActiveProfile(baseActivity).name + ". Switch or add profile");
        linearLayout2.setOnFocusChangeListener(new FocusChangeHandler(spriteCircleView, linearLayout2, 2));
        linearLayout2.setOnClickListener(new ClickListener(2, this));
        arrayList.add(linearLayout2);
        ((HashMap) this.buttonsById).put("Profile", linearLayout2);
        // The height arguments 43 and 35 have no effect here, because expanded is false and bar
        // buttons use the 64 dp weighted size.
        arrayList.add(createMenuButton("search", "Search", new MenuActionRunnable(this, 1), false, 43));
        MenuActionRunnable menuActionRunnable = new MenuActionRunnable(this, 2);
        BaseActivity baseActivity2 = baseActivity;
        boolean z = baseActivity instanceof HomeActivity;
        // z ends true only for a HomeActivity whose home section is showing; it then blocks Movies
        // and Series from also being marked.
        if (z) {
            z = ((HomeActivity) baseActivity).isHomeSection();
        }
        arrayList.add(createMenuButton("home", "Home", menuActionRunnable, z && !str2.equals("live"), 43));
        arrayList.add(createMenuButton("movies", "Movies", new MenuActionRunnable(this, 3), str2.equals("vod") && !z && !(baseActivity2 instanceof MyListActivity), 43));
        arrayList.add(createMenuButton("series", "Series", new MenuActionRunnable(this, 4), str2.equals("series") && !z && !(baseActivity2 instanceof MyListActivity), 43));
        arrayList.add(createMenuButton("live", "Live TV", new MenuActionRunnable(this, 5), str2.equals("live") && !(baseActivity2 instanceof MyListActivity), 43));
        arrayList.add(createMenuButton("heart", "Favorites", new MenuActionRunnable(this, 6), baseActivity2 instanceof MyListActivity, 43));
        arrayList.add(createMenuButton("settings", "Settings", new MenuActionRunnable(this, 7), baseActivity2 instanceof SettingsActivity, 35));
        arrayList.add(createMenuButton("info", "Information", new MenuActionRunnable(this, 8), false, 35));
        // Every id is assigned before linking, since each link names a neighbour's id.
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            ((View) it.next()).setId(View.generateViewId());
        }
        // Chain left/right focus through the buttons, clamped at both ends
        for (int i = 0; i < arrayList.size(); i++) {
            View view = (View) arrayList.get(i);
            // Index 0's left and the last index's right name the view itself, so sideways focus
            // stays inside the bar.
            view.setNextFocusLeftId(((View) arrayList.get(Math.max(0, i - 1))).getId());
            view.setNextFocusRightId(((View) arrayList.get(Math.min(arrayList.size() - 1, i + 1))).getId());
        }
        // Focuses the requested label if it is present in the rebuilt bar.
        View view2 = (View) ((HashMap) this.buttonsById).get(str);
        if (view2 != null) {
            view2.requestFocus();
        }
    }

    public boolean isMenuShowing() {
        return ((FrameLayout) this.menuContainer) != null;
    }

    /**
     * The cast needs FrameLayout.LayoutParams, which showMenu supplies. Orientation 0 gives a
     * full-width bar at gravity 48 (top); 1 gives a 310 dp full-height column at gravity 3 (left).
     * Both get 18 dp padding on all sides.
     */
    private void setMenuOrientation(LinearLayout linearLayout, int orientation) {
        linearLayout.setOrientation(orientation);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
        linearLayout.setBackgroundColor(-16051425);
        int dpToPx = dpToPx(18.0f);
        if (orientation == 0) {
            layoutParams.width = -1;
            layoutParams.height = -2;
            layoutParams.gravity = 48;
        } else {
            layoutParams.width = dpToPx(310.0f);
            layoutParams.height = -1;
            layoutParams.gravity = 3;
        }
        linearLayout.setPadding(dpToPx, dpToPx, dpToPx, dpToPx);
        linearLayout.setLayoutParams(layoutParams);
    }
}
