/*
 * Shows either the DVR screen or, when launched with "show_local", a browser of videos inside a
 * document tree the user granted. The tree URI is saved in the settings preferences and restored
 * in onCreate. Each render lists the folder held in treeDocumentId on a background loader pool.
 * pendingFolders holds folder ids that back navigation pops and renders before the screen closes.
 */
package tv.dorsavik.iptv;

import app.details.DispatchTask;

import app.ui.BaseActivity2;
import app.ui.DispatchRunnable;
import app.ui.DisplayUtil;
import app.ui.UiHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayDeque;

/**
 * Local video browser over a folder the user picked; otherwise shows the DVR screen.
 */
public class RecordingsActivity extends BaseActivity2 {
    public static final int DEFAULT_CODE = 0;
    public LinearLayout box;
    public Uri treeUri;
    public String treeDocumentId;
    public boolean showLocal;
    /**
     * Stack of folder document ids; closeScreen pops one per back press until it is empty.
     */
    public final ArrayDeque<String> pendingFolders = new ArrayDeque<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by the Settings "Local videos" tile; the DVR entries leave it false.
        showLocal = getIntent().getBooleanExtra("show_local", false);
        setupContent();
        ScrollView view = new ScrollView(this);
        box = UiHelper.createColumn(this);
        view.addView(box);
        content.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Restores the saved tree so the last chosen folder opens directly; an empty string means
        // none has been chosen.
        String saved = getSharedPreferences("nabawy_settings", 0).getString("recordings_tree", "");
        if (!saved.isEmpty()) {
            treeUri = Uri.parse(saved);
            treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
        }
        render();
    }

    public final void render() {
        if (!showLocal) {
            DvrUi.render(this);
            return;
        }
        // The box is cleared on each local render, so repeated calls replace the list rather than
        // append to it.
        box.removeAllViews();
        box.addView(UiHelper.createTextView(this, "Local videos", 28, 0xFFF2F6FB));
        UiHelper.addSpacer(box, 12);

        View choose = UiHelper.createButton(this,
            treeUri == null ? "Choose local video folder" : "Change folder", new DispatchRunnable(12, this));
        box.addView(choose, new LinearLayout.LayoutParams(
            DisplayUtil.dpToPx(this, 235f), DisplayUtil.dpToPx(this, 42f)));
        UiHelper.addSpacer(box, 18);
        // With no folder chosen, the screen shows only the chooser button and a hint, and focuses
        // the button.
        if (treeUri == null) {
            box.addView(UiHelper.createTextView(this,
                "Choose a folder containing videos you are allowed to play. Your files stay on this TV.",
                16, 0xFFC0D3E2));
            choose.requestFocus();
            return;
        }
        String folder = treeDocumentId;
        // The folder id is copied to a local before the task is queued on the loader pool.
        UiHelper.loaderPool.execute(new DispatchTask(this, folder, 21));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result for request code 44, with RESULT_OK and a URI, is accepted; anything
        // else leaves the current tree unchanged.
        if (requestCode != 44 || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        treeUri = data.getData();
        // A persistable read grant keeps the tree readable after restarts. A failure is ignored,
        // and the URI is still saved.
        try {
            getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) { }
        getSharedPreferences("nabawy_settings", 0).edit().putString("recordings_tree", treeUri.toString()).apply();
        treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
        // A new tree starts at its root, so old back-navigation entries are dropped.
        pendingFolders.clear();
        render();
    }

    @Override
    public final String getPageTitle() { return "DVR"; }

    @Override
    public final void closeScreen() {
        if (!pendingFolders.isEmpty()) {
            treeDocumentId = pendingFolders.pop();
            render();
            return;
        }
        super.closeScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-renders on each resume; on first start render therefore runs twice, once from
        // onCreate and once here.
        if (box != null) render();
    }

    @Override
    public void onPause() {
        DvrScreen.pause(this);
        super.onPause();
    }
}
