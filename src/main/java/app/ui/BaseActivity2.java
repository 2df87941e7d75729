package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import tv.dorsavik.iptv.DetailsActivity;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.ParentalControl;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.Screensaver;
import tv.dorsavik.iptv.SettingsActivity;

/**
 * Base of the TV screens. The content view is root: the shared backdrop, a scrim, the content
 * frame the screen builds into, then the top bar of sections (dock) and the header. The side menu
 * (navigator) draws over all of them. Library changes arrive through MultiModeReceiver kind 0
 * while the screen is started.
 */
public abstract class BaseActivity2 extends BaseActivity {
    public static final int REQUEST_CODE = 0;

    public FrameLayout root;
    public FrameLayout content;
    /**
     * Dark scrim over the backdrop, hidden until a screen shows a panel over the whole page.
     */
    public View overlay;
    /**
     * The header with the progress indicator, made by setupContent; null on screens that don't
     * call it.
     */
    public LinearLayout header;
    /**
     * The entries of the top bar of sections (the dock).
     */
    public ViewGroup navigation;
    public ProgressBar progressView;
    /**
     * The top bar of sections, made by attachContent.
     */
    public View dock;
    /**
     * The focusable views of the top bars, in screen order.
     */
    public final ArrayList<View> navigationTargets = new ArrayList<>();
    public ViewGroup itemRow;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SideMenuController navigator;
    /**
     * "live", "vod" or "series". A missing extra means "vod", the home screen's type.
     */
    public String type = "vod";
    /**
     * True while a screen rebuilds its views; focus changes then are not reported.
     */
    public boolean building;
    /**
     * Where focus goes back to from the menu and the top bar.
     */
    public View focusTarget;
    /**
     * The content view focused last, as reported through announceFocus. The side menu returns
     * focus to it when it closes.
     */
    public View lastFocusedView;
    public FocusAnnouncer focusAnnouncer;
    public boolean suppressAnnouncements;
    /**
     * The library's last successful sync when this screen last loaded it.
     */
    public long lastSuccess;
    /**
     * A full-screen player shown over this screen, or null while there is none. The live preview
     * plays only while no such player shows (LiveTvLayout.updatePreview).
     */
    public Dialog player;
    private MultiModeReceiver libraryReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String intentType = getIntent().getStringExtra("type");
        if (intentType != null) type = intentType;
        root = new FrameLayout(this);
        root.addView(new SceneBackgroundView(this), new FrameLayout.LayoutParams(-1, -1));
        overlay = new View(this);
        overlay.setBackgroundColor(0xB30B131F);
        overlay.setVisibility(View.GONE);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        content = new FrameLayout(this);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        focusAnnouncer = new FocusAnnouncer(root);
        navigator = new SideMenuController(this, root, type);
        lastSuccess = LibraryUtils.getLastSuccess(this);
        setTitle(getPageTitle());
        attachContent();
    }

    /**
     * The setup hook: the top bar with the progress indicator, and the content padding below it.
     * Screens call it once from onCreate before filling content.
     */
    public void setupContent() {
        header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        progressView = new ProgressBar(this);
        progressView.setIndeterminate(true);
        progressView.setVisibility(View.GONE);
        header.addView(progressView, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 28.0f), DisplayUtil.dpToPx(this, 28.0f)));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, DisplayUtil.dpToPx(this, 56.0f), Gravity.TOP | Gravity.RIGHT);
        params.leftMargin = params.rightMargin = DisplayUtil.dpToPx(this, 36.0f);
        params.topMargin = DisplayUtil.dpToPx(this, 12.0f);
        root.addView(header, params);
        content.setPadding(DisplayUtil.dpToPx(this, 48.0f), DisplayUtil.dpToPx(this, 75.0f), DisplayUtil.dpToPx(this, 48.0f), DisplayUtil.dpToPx(this, 24.0f));
    }

    /**
     * The top bar of sections (dock, also the navigation): clickable entries running the side
     * menu's actions. The up key from a screen's top row comes here (focusNavigation); down goes
     * back into the content.
     */
    public void attachContent() {
        navigationTargets.clear();
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // The entries run the side menu's own actions. The order is the one FavoritesScreen
        // counts on: Search first, then Home, then one entry per media type.
        // "DVR" (last, after the side menu's entries) opens the recordings screen through DvrOpen;
        // RecordingsActivity's page title "DVR" names it.
        String[] labels = {"Search", "Home", "Live TV", "Movies", "Series", "Favorites", "DVR"};
        int[] actions = {1, 2, 5, 3, 4, 6};
        for (int i = 0; i < labels.length; i++) {
            Runnable action = i < actions.length ? new MenuActionRunnable(navigator, actions[i]) : new DvrOpen(this);
            TextView entry = UiHelper.createButton(this, labels[i], action);
            entry.setTextSize(13.0f);
            entry.setPadding(DisplayUtil.dpToPx(this, 12.0f), 0, DisplayUtil.dpToPx(this, 12.0f), 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, DisplayUtil.dpToPx(this, 38.0f));
            params.rightMargin = DisplayUtil.dpToPx(this, 6.0f);
            bar.addView(entry, params);
            navigationTargets.add(entry);
        }
        for (int i = 0; i < navigationTargets.size(); i++) {
            navigationTargets.get(i).setOnKeyListener(new KeyNavigator2(this, navigationTargets, i));
        }
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-2, DisplayUtil.dpToPx(this, 42.0f), Gravity.TOP | Gravity.LEFT);
        barParams.leftMargin = DisplayUtil.dpToPx(this, 36.0f);
        barParams.topMargin = DisplayUtil.dpToPx(this, 18.0f);
        root.addView(bar, barParams);
        dock = bar;
        navigation = bar;
    }

    /**
     * The page title hook: the section this screen shows, as the side menu and the top bar name
     * its entry. It is the window title too.
     */
    public String getPageTitle() {
        if (this instanceof HomeActivity && ((HomeActivity) this).isHomeSection()) return "Home";
        if (this instanceof SettingsActivity) return "Settings";
        return "live".equals(type) ? "Live TV" : "series".equals(type) ? "Series" : "Movies";
    }

    /**
     * The back hook. An open side menu takes back first; otherwise the screen closes.
     */
    public void handleBack() {
        if (navigator != null && navigator.handleBack()) return;
        super.closeScreen();
    }

    /**
     * The refresh hook, run on every library broadcast.
     */
    public void refreshContent() {
    }

    /**
     * Runs when the library's last successful sync changed since this screen loaded it.
     */
    public void reload() {
        onEnter();
    }

    public void onEnter() {
    }

    /**
     * Focus comes back to the screen from the side menu.
     */
    public void onReturn() {
    }

    /**
     * Focus leaves the screen for the side menu.
     */
    public void onLeave() {
    }

    public void onMenuOpening() {
        onLeave();
    }

    public void onMenuClosed() {
        onReturn();
    }

    public void onIntroFinished() {
        restoreFocus();
    }

    @Override
    public void closeScreen() {
        handleBack();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key resets the home screensaver's idle timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) Screensaver.interaction(this);
        if (navigator != null && navigator.onKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStart() {
        super.onStart();
        libraryReceiver = new MultiModeReceiver(0, this);
        ApiCompat.registerReceiverCompat(this, libraryReceiver, new IntentFilter("tv.nexa.offlinetest.LIBRARY_CHANGED"));
    }

    @Override
    public void onStop() {
        if (libraryReceiver != null) {
            unregisterReceiver(libraryReceiver);
            libraryReceiver = null;
        }
        super.onStop();
    }

    /**
     * Records the focused view and announces its label, unless a rebuild or a suppressing screen
     * is in progress.
     */
    public void announceFocus(View view, String label) {
        lastFocusedView = view;
        if (!building && !suppressAnnouncements && hasWindowFocus()) focusAnnouncer.announce(label);
    }

    /**
     * Focuses this screen's entry in the top bar, or opens the side menu when the bar is hidden.
     */
    public void focusNavigation() {
        if (dock == null || !dock.isShown()) {
            moveFocusLeft();
            return;
        }
        String label = getPageTitle();
        for (View entry : navigationTargets) {
            if (entry instanceof TextView && label.equals(((TextView) entry).getText().toString())) {
                entry.requestFocus();
                return;
            }
        }
        navigationTargets.get(0).requestFocus();
    }

    /**
     * Opens the side menu on this screen's entry.
     */
    public void moveFocusLeft() {
        if (navigator != null) navigator.focusButton(getPageTitle());
    }

    /**
     * From the top bar down into the content.
     */
    public void moveFocusDown() {
        restoreFocus();
    }

    /**
     * Focus goes to focusTarget, else to the view focused last, else into the content.
     */
    public void restoreFocus() {
        if (focusTarget != null && focusTarget.isAttachedToWindow() && focusTarget.requestFocus()) return;
        if (lastFocusedView != null && lastFocusedView.isAttachedToWindow() && lastFocusedView.requestFocus()) return;
        content.requestFocus();
    }

    public void openScreen(Class cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * Live channels and episodes play; films and series open their details. A locked item asks
     * for the parental PIN first and comes back here once unlocked.
     */
    public void openItem(MediaItem item) {
        if (ParentalControl.interceptItem(this, item)) return;
        if ("live".equals(item.type) || "series".equals(item.type) && !item.parent.isEmpty()) {
            PlayerActivity.openItem(this, item, null);
            return;
        }
        openDetails(item);
    }

    public void openDetails(MediaItem item) {
        startActivity(new Intent(this, DetailsActivity.class).putExtra("item", item.toJson().toString()));
    }

    /**
     * Speaks the label of the focused view to accessibility services, once per change of label.
     */
    public static final class FocusAnnouncer {
        private final View view;
        private String last;

        public FocusAnnouncer(View view) {
            this.view = view;
        }

        public void announce(String label) {
            if (label == null || label.equals(last)) return;
            last = label;
            view.announceForAccessibility(label);
        }
    }
}
