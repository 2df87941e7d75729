/*
 * Builds one row of the folder picker: an icon, a title of up to two lines and a right-aligned
 * count. bind fills the row from a LabelledValue and reads the owner's selectedFolders to choose
 * the icon and the spoken description. applyHighlight recolours the row and also checks itemId, so
 * bind must run before it for the icon colour to match the selection.
 */
package app.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.Translation;

public final class SelectableRow extends LinearLayout {
    public final IconView icon;
    public final TextView titleView;
    public final TextView subtitleView;
    public String itemId;
    // Owning picker; holds the set of selected folders.
    public final FolderPicker owner;

    public SelectableRow(FolderPicker owner) {
        super(owner.activity);
        this.owner = owner;
        HomeActivity activity = owner.activity;
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(owner.dp(12), owner.dp(5), owner.dp(12), owner.dp(5));
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, owner.dp(43)));
        icon = new IconView(activity, "plus");
        addView(icon, new LayoutParams(owner.dp(19), owner.dp(19)));
        titleView = UiHelper.createTextView(activity, "", 12, 0xFFF2F6FB);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 makes the title take all the space left after the 19 dp icon and
        // the 46 dp count column.
        LayoutParams textParams = new LayoutParams(0, -2, 1);
        textParams.leftMargin = owner.dp(14);
        addView(titleView, textParams);
        subtitleView = UiHelper.createTextView(activity, "", 10, 0xFFA9BFCE);
        subtitleView.setGravity(Gravity.RIGHT);
        addView(subtitleView, new LayoutParams(owner.dp(46), -2));
    }

    public void bind(LabelledValue folder) {
        // The id is the key kept in selectedFolders. The name is only the shown title.
        itemId = folder.id;
        String title = folder.name;
        Translation.setText(titleView, title);
        titleView.setTypeface(UiHelper.pickTypeface(titleView, 500));
        String count = String.valueOf(folder.count);
        Translation.setText(subtitleView, count);
        boolean selected = owner.selectedFolders.contains(itemId);
        icon.iconName = selected ? "check" : "plus";
        icon.invalidate();
        // The description includes the selection state, so screen readers announce each toggle,
        // for example "Movies, selected".
        setContentDescription(title + (selected ? ", selected" : ", not selected"));
    }

    public void applyHighlight(boolean highlighted) {
        titleView.setTextColor(highlighted ? 0xFF142633 : 0xFFFFFFFF);
        subtitleView.setTextColor(highlighted ? 0xFF405665 : 0xFFA9BFCE);
        // When highlighted, the icon gets the dark colour whatever the selection. Otherwise
        // selected rows get the lighter colour and unselected rows the muted one.
        icon.setColor(highlighted ? 0xFF142633 : (owner.selectedFolders.contains(itemId) ? 0xFFD4F1F6 : 0xFF7D9BAD));
    }
}
