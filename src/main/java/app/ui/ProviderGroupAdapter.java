/*
 * A list adapter for provider folders that shows a filtered subset of parallel lists. indices maps
 * each list position to a source index into names, ids and counts, so all three lists must stay
 * aligned. Rows are built once with three children (icon, title, count) and then rebound. A row
 * whose id equals the activity's current folder is drawn as selected.
 */
package app.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.Translation;

public final class ProviderGroupAdapter extends BaseAdapter {
    public final MobileActivity activity;
    public final ArrayList<Integer> indices;
    public final ArrayList<String> names, ids;
    public final ArrayList<?> counts;
    /**
     * The lists are kept by reference, not copied. Changes to them show up only after the adapter
     * is notified.
     */
    public ProviderGroupAdapter(MobileActivity a, ArrayList<Integer> i, ArrayList<String> n, ArrayList<String> id, ArrayList<?> c) { activity = a; indices = i; names = n; ids = id; counts = c; }
    @Override
    public final int getCount() { return indices.size(); }
    @Override
    public final Object getItem(int p) { return names.get(indices.get(p)); }
    /**
     * Returns the source index, not the position, so ids stay stable across filtering.
     */
    @Override
    public final long getItemId(int p) { return indices.get(p); }
    @Override
    public final View getView(int p, View v, ViewGroup parent) {
        // Any recycled LinearLayout is assumed to be a row this method built, since binding below
        // reads children 0, 1 and 2 by index.
        LinearLayout row = v instanceof LinearLayout ? (LinearLayout) v : new LinearLayout(activity);
        if (!(v instanceof LinearLayout)) {
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(DisplayUtil.dpToPx(activity, 12), 0, DisplayUtil.dpToPx(activity, 12), 0);
            IconView icon = new IconView(activity, "folder");
            row.addView(icon, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(activity, 18), DisplayUtil.dpToPx(activity, 18)));
            TextView t = UiHelper.createTextView(activity, "", 14, 0xFFF4F5F7);
            t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(DisplayUtil.dpToPx(activity, 12), 0, DisplayUtil.dpToPx(activity, 10), 0);
            row.addView(t, lp);
            row.addView(UiHelper.createTextView(activity, "", 12, 0xFFB5BBC4), new LinearLayout.LayoutParams(-2, -2));
            row.setLayoutParams(new AbsListView.LayoutParams(-1, DisplayUtil.dpToPx(activity, 56)));
        }
        int source = indices.get(p);
        boolean selected = ids.get(source).equals(activity.folder);
        IconView icon = (IconView) row.getChildAt(0);
        icon.setColor(selected ? 0xFFFFFFFF : 0xFFB5BBC4);
        Translation.setText((TextView) row.getChildAt(1), names.get(source));
        ((TextView) row.getChildAt(1)).setTextColor(0xFFF4F5F7);
        // counts may hold any type and is displayed through String.valueOf.
        Translation.setText((TextView) row.getChildAt(2), String.valueOf(counts.get(source)));
        row.setBackground(selected ? LibraryUtils.createRoundedBackground(activity, 12, true, true) : activity.createRippleBackground(12));
        row.setSelected(selected);
        // Spoken text combines the name, the count and the selection state, because the icon is
        // not announced.
        row.setContentDescription(names.get(source) + ", " + counts.get(source) + " titles" + (selected ? ", selected" : ""));
        return row;
    }
}
