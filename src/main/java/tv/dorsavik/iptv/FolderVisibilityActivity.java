/*
 * Screen for choosing which categories of one media type are shown. It accepts only the type
 * extras vod, series or live and closes otherwise, then loads LibraryUtils.rawHidden for that type
 * into hiddenCategories. It builds a padded column with a heading, instructions, a show-all button
 * and a list, and the list's adapter is filled by a task on the shared loader pool rather than on
 * the main thread.
 */
package tv.dorsavik.iptv;

import app.ui.BaseActivity;
import app.ui.DispatchRunnable;
import app.ui.DispatchTask;
import app.ui.DisplayUtil;
import app.ui.ItemClickHandler;
import app.ui.LibraryUtils;
import app.ui.MultiListAdapter;
import app.ui.UiHelper;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public final class FolderVisibilityActivity extends BaseActivity {
    public String mediaType;
    public final ArrayList entries = new ArrayList();
    public HashSet hiddenCategories;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaType = getIntent().getStringExtra("type");
        // A missing extra is null, which the list does not contain, so that case also finishes.
        if (!Arrays.asList("vod", "series", "live").contains(mediaType)) {
            finish();
            return;
        }
        hiddenCategories = LibraryUtils.rawHidden(this, mediaType);

        LinearLayout root = UiHelper.createColumn(this);
        root.setBackgroundColor(0xFF101722);
        CinemaDialog.panel(root);
        int margin = DisplayUtil.dpToPx(this, 24);
        int topPadding = DisplayUtil.dpToPx(this, 24);
        int horizontalPadding = DisplayUtil.dpToPx(this, 24);
        int bottomPadding = DisplayUtil.dpToPx(this, 24);
        UiModeManager uiMode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            // On a TV the side margins grow by 30% of the width left after the base margins: at
            // density 1 on a 1920px screen, (1920 − 48) × 3 / 10 = 561, so each side becomes
            // 585px.
            int inset = (getResources().getDisplayMetrics().widthPixels - margin - margin) * 3 / 10;
            margin += inset;
        }
        root.setPadding(margin, topPadding, margin, bottomPadding);

        String title = mediaType.equals("vod") ? "Movies"
                : mediaType.equals("series") ? "Series" : "Live TV";
        root.addView(UiHelper.createTextView(this, "Category visibility · " + title,
                22, 0xFFF2F6FB));
        root.addView(UiHelper.createTextView(this,
                "Select a category: ON shows it; HIDDEN removes it from the menu.",
                14, 0xFFBEC9D5));
        UiHelper.addSpacer(root, 12);

        // The shared helper classes pick their behaviour by the number passed in.
        root.addView(UiHelper.createButton(this, "Show all categories", new DispatchRunnable(5, this)),
                new LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(this, 48)));

        ListView list = new ListView(this);
        CategoryVisibility.styleList(list);
        list.setDivider(null);
        MultiListAdapter adapter = new MultiListAdapter(1, this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ItemClickHandler(this, adapter, 2));
        // Zero height with weight 1 lets the list fill whatever height the heading, text and
        // button leave.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);
        UiHelper.loaderPool.execute(new DispatchTask(
                this, adapter, list, 2));
    }

    public static final int NONE = 0;
}
