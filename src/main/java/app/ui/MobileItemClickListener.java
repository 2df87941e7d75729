/*
 * Applies a folder choice from a folder picker dialog: it sets the activity's folder and label,
 * resets paging, closes the dialog and redraws.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import tv.dorsavik.iptv.MobileActivity;

public final class MobileItemClickListener implements AdapterView.OnItemClickListener
{
	public final MobileActivity activity;
	public final ArrayList ids;
	/**
	 * Maps each visible row to an index into ids and labels; e.g. positions [2, 0] make row 0 pick
	 * ids[2] and labels[2].
	 */
	public final ArrayList positions;
	public final ArrayList labels;

	public MobileItemClickListener(MobileActivity activity, ArrayList ids, ArrayList positions, ArrayList labels)
	{
		this.activity = activity;
		this.ids = ids;
		this.positions = positions;
		this.labels = labels;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		MobileActivity activity = this.activity;
		activity.folder = (String) ids.get(((Integer) positions.get(position)).intValue());
		activity.folderLabel = (String) labels.get(((Integer) positions.get(position)).intValue());
		// A new folder starts again from its first page.
		activity.offset = 0;
		activity.dialog.dismiss();
		activity.renderScreen();
	}
}
