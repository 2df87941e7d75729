/*
 * Runs one of fourteen numbered UI actions (codes 0 to 13) against a MobileActivity, with the code
 * fixed at construction so each instance stands for a single button or menu entry. Some actions
 * navigate: closing the screen, starting sign-in or profile, or opening the system file picker.
 * Others start background work such as library sync and update checks, or open confirmation
 * dialogs whose confirm buttons hand off to ResetOptionListener. The search and paging actions
 * rebuild the screen in place, and any code outside 0 to 13 dismisses the activity's dialog.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import tv.dorsavik.iptv.CinemaDialog;
import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.ProfileActivity;
import tv.dorsavik.iptv.SignInActivity;
import tv.dorsavik.iptv.Translation;

public final class ActivityClickListener implements Runnable {
    public final MobileActivity activity;
    public final int action;
    public ActivityClickListener(MobileActivity activity, int i) { action = i;
        this.activity= activity; }

    @Override public void run() {
        MobileActivity activity = this.activity;
        switch (action) {
        case 0: activity.closeScreen(); break;
        case 1: UpdateChecker.openUpdater(activity); break;
        // Settings and saved are switched to "vod", and the detail and folder state is cleared, so
        // search runs over the library rather than one folder. The field is pre-filled from
        // activity.search before the watcher is attached, so restoring the old query does not fire
        // SearchTextWatcher. rowContainer is replaced by a fresh column inside the scroller before
        // loadLibrary runs. The scroller's zero height with weight 1 makes it fill the space below
        // the 52dp field. Always-visible and adjust-resize keep the keyboard up and shrink the
        // layout instead of covering the results.
        case 2: if (activity.section.equals("settings") || activity.section.equals("saved")) activity.section = "vod"; activity.detailItem = null; activity.folder = ""; activity.folderLabel = ""; activity.searchActive = true; activity.buildHeader("Search your library", true); LinearLayout panel = UiHelper.createColumn(activity); panel.setPadding(DisplayUtil.dpToPx(activity, 20), DisplayUtil.dpToPx(activity, 10), DisplayUtil.dpToPx(activity, 20), 0); activity.contentLayout.addView(panel); EditText search = new EditText(activity); search.setSingleLine(true); search.setTextColor(0xfff4f5f7); search.setHintTextColor(0xffb5bbc4); search.setHint("Search titles"); search.setInputType(InputType.TYPE_CLASS_TEXT); search.setBackground(LibraryUtils.createRoundedBackground(activity, 14, false, true)); search.setPadding(DisplayUtil.dpToPx(activity, 14), 0, DisplayUtil.dpToPx(activity, 14), 0); Translation.setText(search, activity.search); panel.addView(search, new LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(activity, 52))); ScrollView scroller = new ScrollView(activity); scroller.setVerticalScrollBarEnabled(false); activity.rowContainer = UiHelper.createColumn(activity); activity.rowContainer.setPadding(DisplayUtil.dpToPx(activity, 18), DisplayUtil.dpToPx(activity, 18), DisplayUtil.dpToPx(activity, 18), DisplayUtil.dpToPx(activity, 18)); scroller.addView(activity.rowContainer); LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1f); scrollParams.topMargin = DisplayUtil.dpToPx(activity, 20); activity.contentLayout.addView(scroller, scrollParams); search.addTextChangedListener(new SearchTextWatcher(activity)); activity.loadLibrary(); search.requestFocus(); activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); break;
        case 3: LibrarySync.startSyncNow(activity, true); Toast.makeText(activity, "Updating your library", Toast.LENGTH_SHORT).show(); break;
        case 4: activity.startActivity(new Intent(activity, SignInActivity.class)); break;
        case 5: activity.startActivity(new Intent(activity, ProfileActivity.class)); break;
        case 6: LibraryUtils.showHiddenFoldersDialog(activity); break;
        // Request code 72 identifies this picker's result when it returns. The persistable read
        // grant lets the chosen video URI outlive this session. If no activity can handle the
        // intent, a toast replaces the crash.
        case 7: try { activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 72); } catch (ActivityNotFoundException error) { Toast.makeText(activity, "No system file picker is available", Toast.LENGTH_LONG).show(); } break;
        // Cancel has a null listener, so it only closes the dialog; Clear hands off to
        // ResetOptionListener with action 0.
        case 8: new CinemaDialog(activity).setTitle("Clear watch history?").setMessage("Remove saved playback positions on this device.").setNegativeButton("Cancel", null).setPositiveButton("Clear", new ResetOptionListener(activity, 0)).show(); break;
        case 9: UpdateChecker.checkForUpdates(activity, true); break;
        case 10: LibraryUtils.showPrivacyDialog(activity); break;
        // Same dialog shape as action 8, but the confirm button uses ResetOptionListener action 1.
        case 11: new CinemaDialog(activity).setTitle("Remove all local data?").setMessage("Remove this app's provider login, library, favorites, history and settings. Your provider account remains separate. Nexa TV will close.").setNegativeButton("Keep data", null).setPositiveButton("Remove and close", new ResetOptionListener(activity, 1)).show(); break;
        // The previous page steps back 40 items, clamped at zero: an offset of 30 gives max(0,
        // -10) = 0.
        case 12: activity.offset = Math.max(0, activity.offset - 40); activity.renderScreen(); break;
        // The next page adds 40 with no upper check here, so 80 becomes 120 before renderScreen
        // redraws.
        case 13: activity.offset = activity.offset + 40; activity.renderScreen(); break;
        default: activity.dialog.dismiss(); }
    }
}
