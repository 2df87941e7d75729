/*
 * Runs the phone version of the app's main screen. It sends television devices to HomeActivity and
 * users without an account to SignInActivity. The browsing state lives in fields that are saved to
 * and restored from the instance Bundle: section, folder, search, offset and the open detail item.
 * renderScreen and showDetail rebuild the whole view tree through buildHeader, which must run
 * first because it creates topBar, bottomNav, contentLayout and overlayView. Library rows and
 * series info load off the UI thread, and each task carries the generation it started with so
 * later code can recognise stale work. dispatchTouchEvent takes over a rightward swipe from the
 * left edge of the content area.
 */
package tv.dorsavik.iptv;

import app.ui.ActivityClickListener;
import app.ui.ArtworkCache;
import app.ui.DispatchTask;
import app.ui.Account;
import app.ui.ApiCompat;
import app.ui.SpriteCircleView;
import app.ui.StartupIntro;
import app.ui.LibrarySync;
import app.ui.BaseActivity;
import app.ui.MediaItem;
import app.ui.CleanupTask;
import app.ui.ClickActionListener;
import app.ui.DisplayUtil;
import app.ui.ClickDispatcher;
import app.ui.GradientBorderDrawable;
import app.ui.ScrimView;
import app.ui.IconView;
import app.ui.InsetsListener2;
import app.ui.LibraryProgressView;
import app.ui.LibraryUtils;
import app.ui.LoadItemsTask;
import app.ui.LongClickHandler;
import app.ui.MobileClickListener;
import app.ui.MultiModeReceiver;
import app.ui.ItemClickListener2;
import app.ui.PlaybackLauncher;
import app.ui.ResponseCache;
import app.ui.PrefsHelper;
import app.ui.DeferredAction;
import app.ui.RunnableClickListener;
import app.ui.SeriesInfoCallback2;
import app.ui.UiHelper;
import app.ui.UpdateBadge;
import app.ui.UpdateChecker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.nexa.offlinetest.R;

public final class MobileActivity extends BaseActivity {
  public static final int INITIAL_STATE = 0;
  /**
   * Width of the strip, measured from bottomNav's left edge, in which a touch may start an edge
   * swipe (28dp, so 56px at density 2).
   */
  private static final int GESTURE_EDGE_ZONE_DP = 28;
  /**
   * Callbacks posted here are all removed in onDestroy through removeCallbacksAndMessages(null).
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Section ids match the tab ids built in buildBottomNav; "vod" is the home section that
   * closeScreen falls back to before finishing.
   */
  public String section = "vod";
  /**
   * An empty folder means the section's top level, and isBrowsingRoot requires it.
   */
  public String folder = "";
  public String search = "";
  public String folderLabel = "";
  public MediaItem detailItem;
  /**
   * Passed to LoadItemsTask, and reset to 0 whenever search or the section is left.
   */
  public int offset;
  /**
   * Value of LibraryUtils.getHistoryChangedAt at the last loadLibrary; onResume rebuilds the list
   * when the current value differs.
   */
  public long lastLibraryStamp;
  /**
   * Incremented by buildHeader, loadLibrary and onDestroy; LoadItemsTask, DeferredAction and
   * SeriesInfoCallback2 get the value current when they are created.
   */
  public int generation;
  public boolean searchActive;
  /**
   * onCreate can return on the television path before registering, so onDestroy only unregisters
   * when this is set.
   */
  public boolean receiverRegistered;
  public Typeface typeface;
  public FrameLayout rootLayout;
  public LinearLayout topBar;
  public LinearLayout contentLayout;
  public LinearLayout rowContainer;
  public FrameLayout bottomNav;
  public TextView titleView;
  /**
   * Progress overlay added last to rootLayout so that it draws above everything else; onResume
   * refreshes it.
   */
  public LibraryProgressView overlayView;
  /**
   * While non-null, edge swipes are not armed, and onDestroy dismisses it.
   */
  public Dialog dialog;
  // Edge-swipe tracking: whether a gesture that may still become a swipe is being followed,
  // and whether the current gesture has already been consumed as a swipe.
  public boolean swipeArmed;
  public boolean swipeConsumed;
  /**
   * Start point of the current gesture, compared against bottomNav's location in the window.
   */
  public float touchStartX;
  public float touchStartY;
  /**
   * Registered in onCreate for the LIBRARY_CHANGED action and unregistered in onDestroy.
   */
  public final MultiModeReceiver libraryReceiver = new MultiModeReceiver(1, this);

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Checked before anything else, so a television device never registers the receiver or builds
    // this UI.
    if (LibraryUtils.isTelevision(this)) {
      startActivity(new Intent(this, HomeActivity.class));
      finish();
      return;
    }
    try {
      // If the asset font can't be loaded, the default typeface is used instead; createTitleView
      // depends on this field.
      typeface = Typeface.createFromAsset(getAssets(), "fonts/Sora.ttf");
    } catch (RuntimeException error) {
      typeface = Typeface.DEFAULT;
    }
    // On a fresh start the field initializers apply; the defaults here match them, so a partial
    // Bundle gives the same state.
    if (savedInstanceState != null) {
      section = savedInstanceState.getString("section", "vod");
      folder = savedInstanceState.getString("folder", "");
      folderLabel = savedInstanceState.getString("folderLabel", "");
      search = savedInstanceState.getString("search", "");
      offset = savedInstanceState.getInt("offset", 0);
      // Unparseable saved detail JSON leaves detailItem null, and the list screen is shown
      // instead.
      try {
        String saved = savedInstanceState.getString("detail", "");
        if (!saved.isEmpty()) {
          detailItem = MediaItem.fromJson(new JSONObject(saved));
        }
      } catch (JSONException ignored) {
      }
    }
    // Android 13 and later register through ApiCompat; older versions use the plain
    // registerReceiver call with the same filter.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ApiCompat.registerActivityReceiver(this, libraryReceiver,
          new IntentFilter("tv.nexa.offlinetest.LIBRARY_CHANGED"));
    } else {
      registerReceiver(libraryReceiver, new IntentFilter("tv.nexa.offlinetest.LIBRARY_CHANGED"));
    }
    // Set before the account check so that onDestroy still unregisters when the sign-in redirect
    // finishes this activity.
    receiverRegistered = true;
    if (Account.current(this) == null) {
      startActivity(new Intent(this, SignInActivity.class));
      finish();
      return;
    }
    // A restored detail item reopens the detail screen instead of the list.
    if (detailItem != null) {
      showDetail(detailItem);
    } else {
      renderScreen();
    }
    // Starts a sync immediately, then schedules the next one, then shows the intro over the screen
    // built above.
    LibrarySync.startSyncNow(this, false);
    LibrarySync.scheduleNextSync(this);
    StartupIntro.show(this);
  }

  @Override
  public final void closeScreen() {
    if (detailItem != null) {
      detailItem = null;
      renderScreen();
    } else if (searchActive) {
      searchActive = false;
      search = "";
      offset = 0;
      // Hides the soft keyboard that search may have opened.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      renderScreen();
    } else if (!section.equals("vod")) {
      section = "vod";
      folder = "";
      search = "";
      offset = 0;
      renderScreen();
    } else {
      finish();
    }
  }

  public final void renderScreen() {
    // Clearing detail and search first makes hasBottomNav and isBrowsingRoot reflect the plain
    // list screen being built.
    detailItem = null;
    searchActive = false;
    // Replaces the whole view tree, so every call builds the screen from scratch and advances
    // generation.
    buildHeader("Nexa TV", false);

    // The settings branch returns early: it adds no folder tab and starts no library load.
    if (section.equals("settings")) {
      ScrollView scroll = new ScrollView(this);
      scroll.setVerticalScrollBarEnabled(false);
      LinearLayout settings = UiHelper.createColumn(this);
      // The 100dp bottom padding keeps the last row scrollable above the floating nav bar, which
      // is 60dp high with a 12dp margin.
      settings.setPadding(DisplayUtil.dpToPx(this, 20),
          DisplayUtil.dpToPx(this, 12),
          DisplayUtil.dpToPx(this, 20),
          DisplayUtil.dpToPx(this, 100));
      scroll.addView(settings);
      contentLayout.addView(scroll);
      settings.addView(createTitleView(20, "Settings"));
      UiHelper.addSpacer(settings, 8);
      Account account = Account.current(this);
      settings.addView(UiHelper.createTextView(this, account != null && account.demo
          ? "Original offline demo" : "Your provider is connected", 14, 0xffb5bbc4));
      UiHelper.addSpacer(settings, 24);
      // Each row passes a different index to ActivityClickListener; labels and indices are paired
      // only here.
      addSettingsRow(settings, "Refresh library", new ActivityClickListener(this, 3));
      addSettingsRow(settings, "Change provider", new ActivityClickListener(this, 4));
      addSettingsRow(settings, "Profile provider", new ActivityClickListener(this, 5));
      addSettingsRow(settings, "Hidden folders", new ActivityClickListener(this, 6));
      addSettingsRow(settings, "Open local video", new ActivityClickListener(this, 7));
      addSettingsRow(settings, "Clear watch history", new ActivityClickListener(this, 8));
      addSettingsRow(settings, "Check for app updates", new ActivityClickListener(this, 9));
      addSettingsRow(settings, "Privacy & terms", new ActivityClickListener(this, 10));
      addSettingsRow(settings, "Remove all local data", new ActivityClickListener(this, 11));
      UiHelper.addSpacer(settings, 22);
      // A static text footer shown under the settings rows.
      settings.addView(UiHelper.createTextView(this, "Version 2.0.17\nDeveloper: demo"
              + "\nEmail: support@app.example", 12, 0xffb5bbc4));
      buildBottomNav();
      return;
    }

    LinearLayout titleRow = new LinearLayout(this);
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    titleRow.setPadding(DisplayUtil.dpToPx(this, 20),
        DisplayUtil.dpToPx(this, 4),
        DisplayUtil.dpToPx(this, 20),
        DisplayUtil.dpToPx(this, 14));
    // Any section id other than live, series or saved, including "vod", is titled "Movies".
    String title = section.equals("live") ? "Live TV"
        : section.equals("series") ? "Series" : section.equals("saved") ? "Saved for later" : "Movies";
    LinearLayout titleWrap = UiHelper.createColumn(this);
    titleWrap.addView(createTitleView(18, title));
    // The folder label appears as a single ellipsized subtitle only while a folder is open.
    if (!folder.isEmpty()) {
      TextView subtitle = UiHelper.createTextView(this, folderLabel, 12, 0xffb5bbc4);
      subtitle.setSingleLine(true);
      subtitle.setEllipsize(TextUtils.TruncateAt.END);
      titleWrap.addView(subtitle);
    }
    titleRow.addView(titleWrap, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // At the root of vod or series the title row is never added, and the content moves up under
    // the top bar; elsewhere the title row heads the list.
    if (isBrowsingRoot()) {
      applyDetailLayout();
    } else {
      contentLayout.addView(titleRow);
    }

    ScrollView rowScroll = new ScrollView(this);
    rowScroll.setVerticalScrollBarEnabled(false);
    // With fillViewport the row column stretches to at least the scroll view's height even when
    // few rows are loaded.
    rowScroll.setFillViewport(true);
    rowScroll.setClipToPadding(false);
    rowScroll.setPadding(0, 0, 0, 0);
    rowContainer = UiHelper.createColumn(this);
    rowScroll.addView(rowContainer, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
        ScrollView.LayoutParams.WRAP_CONTENT));
    // Height 0 with weight 1 makes the row scroller take whatever height the title row leaves.
    contentLayout.addView(rowScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        0, 1));
    buildBottomNav();

    // The folder tab exists only on the list screens of vod, series and live, because renderScreen
    // has already cleared detail and search.
    if (hasBottomNav()) {
      FrameLayout folderTab = new FrameLayout(this);
      folderTab.setContentDescription("Folders");
      folderTab.setFocusable(true);
      folderTab.setClickable(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ApiCompat.setFolderSwipeTooltip(folderTab);
      }
      // Tapping the tab runs ClickActionListener action 1; the edge swipe in dispatchTouchEvent is
      // a second way in.
      folderTab.setOnClickListener(new ClickActionListener(this, 1));

      // Visible handle with a chevron; the touch target is the larger folderTab around it.
      FrameLayout halo = new FrameLayout(this);
      halo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      // The gradient border drawable paints the visible handle.
      halo.setBackground(new GradientBorderDrawable(this));
      IconView arrow = new IconView(this, "back");
      arrow.setColor(0xffe7e9ed);
      // The "back" icon rotated 180 degrees points right, toward the content.
      arrow.setRotation(180);
      FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
          DisplayUtil.dpToPx(this, 10),
          DisplayUtil.dpToPx(this, 16),
          Gravity.CENTER_VERTICAL | Gravity.RIGHT);
      arrowParams.rightMargin = DisplayUtil.dpToPx(this, 2);
      halo.addView(arrow, arrowParams);
      // The 22x112dp handle sits inside a 48x128dp touch target, both centred vertically on the
      // left edge.
      folderTab.addView(halo, new FrameLayout.LayoutParams(
          DisplayUtil.dpToPx(this, 22),
          DisplayUtil.dpToPx(this, 112),
          Gravity.CENTER_VERTICAL | Gravity.LEFT));
      // A null content with a rounded white mask limits the ripple to a 14dp-rounded shape.
      folderTab.setForeground(new RippleDrawable(ColorStateList.valueOf(0x22ffffff), null,
          UiHelper.createSolidBackground(this, 14, 0xffffffff)));
      FrameLayout.LayoutParams folderParams = new FrameLayout.LayoutParams(
          DisplayUtil.dpToPx(this, 48),
          DisplayUtil.dpToPx(this, 128),
          Gravity.CENTER_VERTICAL | Gravity.LEFT);
      bottomNav.addView(folderTab, folderParams);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // On Android 10 and later the left 24dp of the tab is excluded from system gestures, so a
        // swipe there reaches the app instead of triggering system back. The rect is in the tab's
        // own coordinates.
        folderTab.setSystemGestureExclusionRects(Collections.singletonList(new Rect(0, 0,
            DisplayUtil.dpToPx(this, 24), DisplayUtil.dpToPx(this, 128))));
      }
    }
    // Must come after rowContainer has been created above.
    loadLibrary();
  }

  public final TextView createTitleView(int sp, String text) {
    // Bold version of the typeface chosen in onCreate.
    TextView view = UiHelper.createTextView(this, text, sp, 0xfff4f5f7);
    view.setTypeface(typeface, Typeface.BOLD);
    return view;
  }

  public final void addSettingsRow(LinearLayout parent, String label, Runnable action) {
    TextView row = UiHelper.createTextView(this, label, 14, 0xfff4f5f7);
    row.setGravity(Gravity.CENTER);
    row.setFocusable(true);
    row.setClickable(true);
    // The row's action runs through RunnableClickListener in mode 1.
    row.setOnClickListener(new RunnableClickListener(action, 1));
    row.setBackground(UiHelper.createSolidBackground(this, 12, 0xff23262c));
    // This later gravity replaces CENTER, so labels end up vertically centred and start-aligned.
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(DisplayUtil.dpToPx(this, 16), 0, DisplayUtil.dpToPx(this, 16), 0);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        DisplayUtil.dpToPx(this, 56));
    // Rows are 56dp tall with a 10dp gap below each.
    params.bottomMargin = DisplayUtil.dpToPx(this, 10);
    parent.addView(row, params);
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 72 with RESULT_OK and a non-null URI is handled; any other result only
    // goes to the superclass.
    if (requestCode == 72 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
      Uri uri = data.getData();
      try {
        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (SecurityException ignored) {
        // Some pickers provide temporary access only; the current open may still work.
      }
      // A bare "local" item whose itemId is the content URI string. Image and extension are empty
      // because the picker gives neither.
      MediaItem item = new MediaItem();
      item.type = "local";
      item.itemId = uri.toString();
      item.name = "Local video";
      item.image = "";
      item.extension = "";
      // Starts playback directly, without opening the detail screen.
      PlayerActivity.openItem(this, item, null);
    }
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys and types mirror the reads in onCreate.
    outState.putString("section", section);
    outState.putString("folder", folder);
    outState.putString("folderLabel", folderLabel);
    outState.putString("search", search);
    outState.putInt("offset", offset);
    // Detail is stored as JSON only when open; onCreate treats the missing key as "" and shows the
    // list.
    if (detailItem != null) {
      outState.putString("detail", detailItem.toJson().toString());
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // The list is rebuilt only when a screen exists, no detail is open, and watch history changed
    // since the last loadLibrary. A stamp change while on detail is picked up after returning to
    // the list.
    if (contentLayout != null && detailItem == null
        && lastLibraryStamp != LibraryUtils.getHistoryChangedAt(this)) {
      renderScreen();
    }
    // Refreshes the progress overlay in case sync state changed while the activity was paused.
    if (overlayView != null) {
      overlayView.updateState();
    }
    if (Account.current(this) != null) {
      UpdateChecker.checkForUpdates(this, false);
    }
    // rootLayout is null only before the UI is first built. Once a screen exists, an account
    // removed while the activity was away sends the user to sign-in.
    if (rootLayout != null && Account.current(this) == null) {
      startActivity(new Intent(this, SignInActivity.class));
      finish();
    }
  }

  @Override
  public final void onDestroy() {
    // Bumping generation first lets loads, swipes and series callbacks still in flight see a
    // mismatch against the value they captured.
    generation++;
    if (dialog != null) {
      dialog.dismiss();
    }
    mainHandler.removeCallbacksAndMessages(null);
    if (receiverRegistered) {
      // Skipped when onCreate returned before registering.
      unregisterReceiver(libraryReceiver);
    }
    super.onDestroy();
  }

  // A rightward swipe that starts at the left edge of the content area is taken over here:
  // the children get a cancel event, a background task is started, and the rest of the
  // gesture is swallowed.
  @Override
  public final boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      // Each new gesture starts unconsumed; its start point is what later moves are measured from.
      swipeConsumed = false;
      touchStartX = event.getX();
      touchStartY = event.getY();
      int[] location = new int[2];
      // If bottomNav is null the location stays {0, 0}, but the condition below is then false
      // anyway.
      if (bottomNav != null) {
        bottomNav.getLocationInWindow(location);
      }
      // Armed only on a list screen with the folder tab and no dialog. The start must lie within
      // 28dp of bottomNav's left edge, and vertically between bottomNav's top and 80dp above its
      // bottom, which leaves out the floating nav bar.
      swipeArmed = hasBottomNav() && dialog == null && bottomNav != null
          && touchStartX >= location[0]
          && touchStartX <= location[0] + DisplayUtil.dpToPx(this, GESTURE_EDGE_ZONE_DP)
          && touchStartY >= location[1]
          && touchStartY < location[1] + bottomNav.getHeight() - DisplayUtil.dpToPx(this, 80);
    } else if (swipeArmed && action == MotionEvent.ACTION_MOVE) {
      float dx = event.getX() - touchStartX;
      float dy = Math.abs(event.getY() - touchStartY);
      // A second finger disarms, so pinches never count as a swipe.
      if (event.getPointerCount() > 1) {
        swipeArmed = false;
      } else if (dy > DisplayUtil.dpToPx(this, 16) && dy > Math.abs(dx)) {
        swipeArmed = false;
      } else if (dx > DisplayUtil.dpToPx(this, 48) && dx > dy * 1.5f) {
        swipeArmed = false;
        swipeConsumed = true;
        // Children get a cancel copy so pressed states and scrolls they began end cleanly before
        // the gesture is taken over.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        // The action runs on the loader pool tagged with the current generation.
        UiHelper.loaderPool.execute(new DeferredAction(this, generation, 2));
      }
    }
    // Read before the reset below, so the UP or CANCEL that ends a consumed gesture is also
    // swallowed.
    boolean consumed = swipeConsumed;
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      swipeArmed = false;
      swipeConsumed = false;
    }
    // For a consumed gesture the superclass is never called, so children see nothing after the
    // cancel.
    return consumed || super.dispatchTouchEvent(event);
  }

  public final boolean hasBottomNav() {
    // True only on the list screens of vod, series and live. It decides whether the folder tab is
    // built and whether swipes can arm.
    return detailItem == null && !searchActive
        && (section.equals("vod") || section.equals("series") || section.equals("live"));
  }

  public final boolean isBrowsingRoot() {
    // Stricter than hasBottomNav: no folder, search or paging, and only vod or series. For
    // example, vod at offset 20 is not root.
    return !searchActive && detailItem == null && folder.isEmpty() && search.isEmpty() && offset == 0
        && (section.equals("vod") || section.equals("series"));
  }

  public final void loadLibrary() {
    // Records the history stamp that onResume compares against.
    lastLibraryStamp = LibraryUtils.getHistoryChangedAt(this);
    ArtworkCache.trackActivity(this);
    // Each load takes a fresh generation. A task from an earlier call then holds a smaller number
    // than the field.
    int current = ++generation;
    // The browsing state is copied now, so the background task works on the state at launch even
    // if the fields change before it runs.
    String loadSection = section;
    String loadFolder = folder;
    String loadSearch = search;
    int loadOffset = offset;
    boolean root = isBrowsingRoot();
    // Root shelves pad themselves (20dp in addShelf), so the container gets none there. Search
    // uses 20dp and other lists 16dp.
    int horizontal = root ? 0 : DisplayUtil.dpToPx(this, searchActive ? 20 : 16);
    rowContainer.setPadding(horizontal, 0, horizontal, DisplayUtil.dpToPx(this, 100));
    rowContainer.removeAllViews();
    // When the library isn't ready the container stays empty. The generation has still advanced,
    // so any earlier load is now stale.
    if (!LibraryUtils.isLibraryReady(this)) {
      return;
    }
    // The wording depends on whether a library sync is running right now.
    TextView loading = UiHelper.createTextView(this, LibrarySync.running.get()
        ? "Updating your library…" : "Loading your library…", 14, 0xffb5bbc4);
    loading.setPadding(DisplayUtil.dpToPx(this, 4), DisplayUtil.dpToPx(this, 16), 0, 0);
    rowContainer.addView(loading);
    // The rows are loaded off the UI thread; the generation lets stale results be dropped.
    UiHelper.loaderPool.execute(new LoadItemsTask(this, loadSection, loadSearch,
        loadOffset, loadFolder, root, current));
  }

  /**
   * Discards the previous view tree and builds a fresh root with a 60dp top bar, a content host
   * and a progress overlay. The detail flag chooses between a back button and the logo with action
   * buttons.
   */
  public final void buildHeader(String title, boolean detail) {
    ArtworkCache.trackActivity(this);
    // Any task started for the previous screen now holds an old generation.
    generation++;
    rootLayout = new FrameLayout(this);
    int backgroundColor = 0xff101114;
    rootLayout.setBackgroundColor(backgroundColor);
    setContentView(rootLayout);
    // The listener is attached, then an insets pass is requested so it runs for the new root.
    rootLayout.setOnApplyWindowInsetsListener(new InsetsListener2());
    rootLayout.requestApplyInsets();
    getWindow().setStatusBarColor(backgroundColor);
    getWindow().setNavigationBarColor(backgroundColor);

    topBar = new LinearLayout(this);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    topBar.setPadding(DisplayUtil.dpToPx(this, 20), DisplayUtil.dpToPx(this, 4),
        DisplayUtil.dpToPx(this, 12), DisplayUtil.dpToPx(this, 4));
    rootLayout.addView(topBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        DisplayUtil.dpToPx(this, 60), Gravity.TOP));

    if (detail) {
      // The back button runs ActivityClickListener action 0.
      View back = createIconButton("back", "Back", new ActivityClickListener(this, 0));
      back.setBackground(LibraryUtils.createRoundedBackground(this, 24, false, true));
      topBar.addView(back, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 48),
          DisplayUtil.dpToPx(this, 48)));
    } else {
      ImageView logo = new ImageView(this);
      logo.setImageResource(R.drawable.nabawy_icon);
      logo.setBackground(LibraryUtils.createRoundedBackground(this, 8, false, true));
      logo.setContentDescription("Nexa TV logo");
      topBar.addView(logo, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 26),
          DisplayUtil.dpToPx(this, 26)));
    }

    // Only the detail variant gets a title; showDetail clears it again right after.
    titleView = createTitleView(17, detail ? title : "");
    titleView.setSingleLine(true);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    titleParams.leftMargin = DisplayUtil.dpToPx(this, 11);
    topBar.addView(titleView, titleParams);

    if (!detail) {
      // The update button is hidden but still carries the update badge.
      FrameLayout update = createIconButton("bell", "App updates",
          new ActivityClickListener(this, 1));
      // Installs the badge on the button, which is then made GONE.
      UpdateBadge.install(this, update);
      update.setVisibility(View.GONE);
      topBar.addView(update, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 48),
          DisplayUtil.dpToPx(this, 48)));
      FrameLayout search = createIconButton("search", "Search", new ActivityClickListener(this, 2));
      topBar.addView(search, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 48),
          DisplayUtil.dpToPx(this, 48)));
      FrameLayout profileTrigger = new FrameLayout(this);
      profileTrigger.setContentDescription("Switch profile");
      profileTrigger.setFocusable(true);
      profileTrigger.setClickable(true);
      // A 24dp rounded ripple with a focused and pressed fill; the avatar inside carries no
      // separate background.
      profileTrigger.setBackground(createRippleBackground(24));
      profileTrigger.setOnClickListener(new ClickActionListener(this, 0));
      // The labeled profileTrigger is the accessibility node, not the avatar inside it.
      SpriteCircleView avatar = new SpriteCircleView(this, 0xffffffff);
      avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      profileTrigger.addView(avatar, new FrameLayout.LayoutParams(
          DisplayUtil.dpToPx(this, 36), DisplayUtil.dpToPx(this, 36), Gravity.CENTER));
      topBar.addView(profileTrigger, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 48),
          DisplayUtil.dpToPx(this, 48)));
    }

    // Holds contentLayout and, later, the floating nav bar. It sits 60dp below the top and at
    // index 0, so the top bar and overlay draw over it.
    bottomNav = new FrameLayout(this);
    FrameLayout.LayoutParams navParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    navParams.topMargin = DisplayUtil.dpToPx(this, 60);
    rootLayout.addView(bottomNav, 0, navParams);
    contentLayout = UiHelper.createColumn(this);
    bottomNav.addView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // Added last, so the progress overlay is the topmost child of rootLayout.
    LibraryProgressView progress = new LibraryProgressView(rootLayout.getContext());
    rootLayout.addView(progress);
    progress.updateState();
    overlayView = progress;
  }

  public final void applyDetailLayout() {
    ((FrameLayout.LayoutParams) bottomNav.getLayoutParams()).topMargin = 0;
    bottomNav.requestLayout();
    // Gradient from mostly opaque at the top to fully transparent, keeping the bar readable over
    // artwork.
    topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0xd90b131f, 0x000b131f}));
  }

  public final void buildBottomNav() {
    // Clears any padding on the content column before the bar is overlaid at the bottom.
    contentLayout.setPadding(0, 0, 0, 0);
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(DisplayUtil.dpToPx(this, 6), DisplayUtil.dpToPx(this, 6),
        DisplayUtil.dpToPx(this, 6), DisplayUtil.dpToPx(this, 6));
    bar.setContentDescription("Main navigation");
    bar.setBackground(new LayerDrawable(new Drawable[]{
        UiHelper.createSolidBackground(this, 32, 0xdd101114),
        LibraryUtils.createRoundedBackground(this, 32, false, false)}));
    bar.setElevation(DisplayUtil.dpToPx(this, 8));
    FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
        DisplayUtil.dpToPx(this, Math.min(480, getResources().getConfiguration().screenWidthDp - 32)),
        DisplayUtil.dpToPx(this, 60),
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    barParams.bottomMargin = DisplayUtil.dpToPx(this, 12);
    bottomNav.addView(bar, barParams);
    String[] ids = {"vod", "series", "live", "saved", "settings"};
    String[] labels = {"Movies", "Series", "Live TV", "Saved", "Settings"};
    String[] icons = {"movies", "series", "live", "heart", "settings"};
    // The three id, label and icon arrays are walked in step by index and must stay the same
    // length.
    for (int index = 0; index < ids.length; index++) {
      String id = ids[index];
      boolean active = section.equals(id);
      LinearLayout tab = new LinearLayout(this);
      tab.setGravity(Gravity.CENTER);
      tab.setFocusable(true);
      tab.setClickable(true);
      // The selected state follows section, so the active tab has the filled background and white
      // icon.
      tab.setSelected(active);
      tab.setContentDescription(labels[index]);
      tab.setBackground(active ? LibraryUtils.createRoundedBackground(this, 25, true, false)
          : createRippleBackground(25));
      tab.setMinimumWidth(DisplayUtil.dpToPx(this, 48));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        tab.setTooltipText(labels[index]);
      }
      IconView icon = new IconView(this, icons[index]);
      icon.setColor(active ? 0xffffffff : 0xffb5bbc4);
      icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      tab.addView(icon, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 20),
          DisplayUtil.dpToPx(this, 20)));
      // Only the active tab shows a text label; the others are icon-only, with the label as
      // description and tooltip.
      if (active) {
        TextView label = UiHelper.createTextView(this, labels[index], 12, 0xffffffff);
        label.setTypeface(UiHelper.pickTypeface(label, 500));
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = DisplayUtil.dpToPx(this, 7);
        tab.addView(label, labelParams);
      }
      // The tab's section id is handed to ClickDispatcher in mode 1.
      tab.setOnClickListener(new ClickDispatcher(this, id, 1));
      // Inactive tabs are fixed at 48dp, and the active tab takes the rest through weight 1. For
      // example, a 328dp bar minus 12dp padding and 4 × 48dp leaves 124dp for the active tab.
      bar.addView(tab, new LinearLayout.LayoutParams(active ? 0 : DisplayUtil.dpToPx(this, 48),
          DisplayUtil.dpToPx(this, 48), active ? 1 : 0));
    }
  }

  public final TextView createActionButton(String label, Runnable action) {
    // Restyles UiHelper's button with dark text on the gradient background and a minimum height of
    // 48dp.
    TextView button = UiHelper.createButton(this, label, action);
    button.setTextColor(0xff101114);
    // Removes any focus-change listener on the button, so focus leaves the restyled background as
    // it is.
    button.setOnFocusChangeListener(null);
    button.setBackground(LibraryUtils.createGradientBackground(this));
    button.setMinHeight(DisplayUtil.dpToPx(this, 48));
    button.setPadding(DisplayUtil.dpToPx(this, 16), DisplayUtil.dpToPx(this, 12),
        DisplayUtil.dpToPx(this, 16), DisplayUtil.dpToPx(this, 12));
    return button;
  }

  public final LinearLayout createPosterCard(MediaItem item, int width) {
    LinearLayout card = UiHelper.createColumn(this);
    card.setFocusable(true);
    card.setClickable(true);
    card.setContentDescription(item.name);
    // The tag and the content description both carry the item name.
    card.setTag("Poster: " + item.name);
    ImageView poster = new ImageView(this);
    // Channel logos are fitted into a landscape box instead of being cropped into a poster.
    poster.setScaleType(item.type.equals("live") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
    poster.setBackground(UiHelper.createSolidBackground(this, 14, 0xff23262c));
    poster.setClipToOutline(true);
    // Poster height follows width: 16:9 for live, 2:3 otherwise. For example, width 312px gives
    // 468px for a poster and 175px for a live logo, after integer division.
    card.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        item.type.equals("live") ? width * 9 / 16 : width * 3 / 2));
    ArtworkCache.load(this, item.image, poster, false, item.name, false);
    UiHelper.addSpacer(card, 8);
    TextView title = UiHelper.createTextView(this, UiHelper.stripYear(item.name), 12, 0xfff4f5f7);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    card.addView(title);
    // Default click handler; addShelf replaces it on "Continue watching".
    card.setOnClickListener(new ItemClickListener2(this, poster, item));
    return card;
  }

  public final void addShelf(LinearLayout parent, String title, List items) {
    // An empty list adds nothing, not even the header.
    if (items.isEmpty()) {
      return;
    }
    TextView header = createTitleView(17, title);
    header.setPadding(DisplayUtil.dpToPx(this, 20), DisplayUtil.dpToPx(this, 16),
        DisplayUtil.dpToPx(this, 20), DisplayUtil.dpToPx(this, 12));
    parent.addView(header);
    HorizontalScrollView scroll = new HorizontalScrollView(this);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.setClipToPadding(false);
    scroll.setPadding(DisplayUtil.dpToPx(this, 20), 0, DisplayUtil.dpToPx(this, 12),
        DisplayUtil.dpToPx(this, 8));
    LinearLayout row = new LinearLayout(this);
    // The raw list is treated as MediaItem, and subList caps it at 12 items. For example, 20 items
    // show the first 12, and 5 show all 5.
    for (MediaItem item : (List<MediaItem>) items.subList(0, Math.min(12, items.size()))) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 104),
          ViewGroup.LayoutParams.WRAP_CONTENT);
      params.rightMargin = DisplayUtil.dpToPx(this, 10);
      // Each card is 104dp wide with a 10dp gap to the next.
      LinearLayout card = createPosterCard(item, DisplayUtil.dpToPx(this, 104));
      // Only the "Continue watching" shelf gets its own click and long-press handling.
      if (title.equals("Continue watching")) {
        card.setOnClickListener(new ClickDispatcher(this, item, 2));
        card.setOnLongClickListener(new LongClickHandler(this, item, 2));
      }
      row.addView(card, params);
    }
    scroll.addView(row);
    parent.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  public final void showDetail(MediaItem item) {
    // Setting detailItem first makes hasBottomNav false, so swipes can't arm on this screen.
    detailItem = item;
    buildHeader(item.type.equals("series") ? "Series" : "Movie", true);
    applyDetailLayout();
    // The large hero title below is the only visible title on this screen.
    Translation.setText(titleView, "");
    // Read after buildHeader has incremented generation. The series callback gets this value, and
    // any later rebuild makes it stale.
    int current = generation;

    ScrollView scroll = new ScrollView(this);
    scroll.setVerticalScrollBarEnabled(false);
    LinearLayout content = UiHelper.createColumn(this);
    content.setPadding(0, 0, 0, DisplayUtil.dpToPx(this, 32));
    scroll.addView(content);
    contentLayout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    FrameLayout heroStack = new FrameLayout(this);
    ImageView hero = new ImageView(this);
    hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
    hero.setBackgroundColor(0xff202329);
    heroStack.addView(hero, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    heroStack.addView(new ScrimView(this), new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The hero uses the item's image with a scrim over it for the text.
    ArtworkCache.load(this, item.image, hero, true, item.name, false);
    LinearLayout heroInfo = UiHelper.createColumn(this);
    heroInfo.setPadding(DisplayUtil.dpToPx(this, 20), DisplayUtil.dpToPx(this, 14),
        DisplayUtil.dpToPx(this, 20), DisplayUtil.dpToPx(this, 18));
    // UiHelper.stripYear is applied to the name, as on poster cards.
    TextView detailTitle = createTitleView(29, UiHelper.stripYear(item.name));
    detailTitle.setLetterSpacing(-0.025f);
    detailTitle.setGravity(Gravity.CENTER);
    detailTitle.setMaxLines(3);
    detailTitle.setEllipsize(TextUtils.TruncateAt.END);
    heroInfo.addView(detailTitle);
    UiHelper.addSpacer(heroInfo, 10);
    // Metadata line from what is known now; the load callback below fills in the rest.
    TextView heroMeta = UiHelper.createTextView(this, DetailsActivity.buildMetaLine(item, new JSONObject()), 13, 0xffb5bbc4);
    heroMeta.setTag("Title details");
    heroMeta.setGravity(Gravity.CENTER);
    heroMeta.setLineSpacing(DisplayUtil.dpToPx(this, 3), 1);
    heroInfo.addView(heroMeta);
    heroStack.addView(heroInfo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    // Hero height: 52% of the screen height, kept between 320dp and 460dp.
    content.addView(heroStack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        DisplayUtil.dpToPx(this, Math.min(460.0F,
            Math.max(320.0F, getResources().getConfiguration().screenHeightDp * 0.52F)))));

    // Row holding the play button and the save button.
    LinearLayout actions = new LinearLayout(this);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    actions.setPadding(DisplayUtil.dpToPx(this, 20), 0, DisplayUtil.dpToPx(this, 20), 0);
    actions.setContentDescription("Playback actions");
    // The button reads "Resume" when the saved position for the active profile exceeds 30_000. For
    // example, 45_000 gives "Resume" and exactly 30_000 gives "Watch now".
    TextView play = createActionButton(LibraryUtils.getSavedPosition(this, item, PrefsHelper.getActiveId(this)) > 30_000 ? "Resume" : "Watch now",
        new PlaybackLauncher(this, item, 0));
    play.setOnFocusChangeListener(null);
    play.setBackground(LibraryUtils.createGradientBackground(this));
    play.setTextSize(14);
    play.setPadding(DisplayUtil.dpToPx(this, 16), 0, DisplayUtil.dpToPx(this, 18), 0);
    // mutate gives this drawable its own state, so the tint doesn't change other users of the same
    // resource.
    Drawable playIcon = getDrawable(R.drawable.ic_play).mutate();
    playIcon.setTint(0xff101114);
    playIcon.setBounds(0, 0, DisplayUtil.dpToPx(this, 18), DisplayUtil.dpToPx(this, 18));
    play.setCompoundDrawables(playIcon, null, null, null);
    play.setCompoundDrawablePadding(DisplayUtil.dpToPx(this, 8));
    actions.addView(play, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        DisplayUtil.dpToPx(this, 48)));
    // Starts with a CleanupTask action, which the MobileClickListener set below replaces.
    FrameLayout saveButton = createIconButton("plus", "Save to your list", new CleanupTask(1));
    DispatchTask refreshSaveButton = new DispatchTask(this, item, saveButton, 7);
    saveButton.setBackground(LibraryUtils.createRoundedBackground(this, 24, false, true));
    saveButton.setOnClickListener(new MobileClickListener(this, item, refreshSaveButton, saveButton));
    // Run once now so the save button shows the item's current saved state before any tap.
    refreshSaveButton.run();
    LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
        DisplayUtil.dpToPx(this, 48), DisplayUtil.dpToPx(this, 48));
    saveParams.leftMargin = DisplayUtil.dpToPx(this, 10);
    actions.addView(saveButton, saveParams);
    content.addView(actions);

    // For series the play button stays disabled until the series info has loaded.
    if (item.type.equals("series")) {
      // Disabled and dimmed at 55% alpha with a loading label; SeriesInfoCallback2 receives the
      // button to update it.
      play.setEnabled(false);
      play.setAlpha(0.55f);
      Translation.setText(play, "Loading…");
    }

    // Starts empty; the load callback fills the overview.
    TextView overview = UiHelper.createTextView(this, "", 15, 0xffb5bbc4);
    overview.setLineSpacing(DisplayUtil.dpToPx(this, 4), 1);
    overview.setPadding(DisplayUtil.dpToPx(this, 20), 0, DisplayUtil.dpToPx(this, 20), 0);
    UiHelper.addSpacer(content, 18);
    content.addView(overview);

    LinearLayout episodesColumn = UiHelper.createColumn(this);
    episodesColumn.setPadding(DisplayUtil.dpToPx(this, 20), DisplayUtil.dpToPx(this, 24),
        DisplayUtil.dpToPx(this, 20), 0);
    content.addView(episodesColumn);
    // The callback receives the views it fills and the generation captured above.
    ResponseCache.load(this, item, true, new SeriesInfoCallback2(this, current, overview,
        heroMeta, item, episodesColumn, play));
  }

  public final RippleDrawable createRippleBackground(int radius) {
    // Used as the ripple's content: a grey rounded fill while focused or pressed, and transparent
    // otherwise.
    StateListDrawable mask = new StateListDrawable();
    mask.addState(new int[] { android.R.attr.state_focused },
        UiHelper.createSolidBackground(this, radius, 0xff42474f));
    mask.addState(new int[] { android.R.attr.state_pressed },
        UiHelper.createSolidBackground(this, radius, 0xff42474f));
    mask.addState(new int[0], UiHelper.createSolidBackground(this, radius, 0x00000000));
    // The white rounded shape is the mask, so the ripple stays inside the same corner radius.
    return new RippleDrawable(ColorStateList.valueOf(0x32ffffff), mask,
        UiHelper.createSolidBackground(this, radius, 0xffffffff));
  }

  public final FrameLayout createIconButton(String icon, String label, Runnable action) {
    // Restyles UiHelper's icon button with a rounded background inset by 5dp on each side.
    FrameLayout button = UiHelper.createIconButton(this, icon, label, action);
    button.setOnFocusChangeListener(null);
    button.setBackground(new InsetDrawable(LibraryUtils.createRoundedBackground(this, 20, false, true),
        DisplayUtil.dpToPx(this, 5)));
    // The child at index 0 is resized to a centred 19dp square.
    button.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.dpToPx(this, 19),
        DisplayUtil.dpToPx(this, 19), Gravity.CENTER));
    return button;
  }
}
