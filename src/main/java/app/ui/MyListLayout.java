/*
 * A top-aligned LinearLayout for MyListActivity with small vertical padding, whose children may
 * draw outside its bounds; the public items and selectedIndex are neither read nor written here.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import tv.dorsavik.iptv.MyListActivity;

public final class MyListLayout extends LinearLayout {
    public final MyListActivity activity;
    public final ArrayList<View> items = new ArrayList<>();
    public int selectedIndex;

    public MyListLayout(MyListActivity activity) { super(activity);
        this.activity = activity;
        setGravity(Gravity.TOP);
        ExecutorService executor = UiHelper.loaderPool;
        setPadding(0, DisplayUtil.dpToPx(activity, 5), 0, DisplayUtil.dpToPx(activity, 12));
        setClipChildren(false);
        }
}
