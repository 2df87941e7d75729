/*
 * Shows the folders of one content type as a focusable list with a drawn focus outline, and lets
 * the user reorder them. Loading runs on a background pool through refresh; reordering starts with
 * startReorder, snapshots the list, and ends in either saveOrder, which writes the id order to
 * preferences, or cancelReorder, which restores the snapshot. The onChange callback receives hint
 * text for each state and an empty string to clear it. A main-thread handler runs the clear task,
 * which is removed on cancel and on detach.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

import tv.dorsavik.iptv.LiveLayout;

public final class FolderListView extends ListView
{
	/**
	 * Content type key: "vod", "series" or otherwise live; also the preference key for the saved
	 * order.
	 */
	public final String type;
	public final boolean enabled;
	public final ResultCallback onSelect;
	public final Runnable onCancel;
	public final Runnable onBrowse;
	public final ResultCallback onChange;
	public final ArrayList folders = new ArrayList();
	/**
	 * Copy of folders taken when reordering starts, used to undo the move on cancel.
	 */
	public final ArrayList reorderBackup = new ArrayList();
	public final GradientDrawable focusShape;
	public final ChannelAdapter adapter;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public boolean reordering;
	public boolean pending;
	public boolean pressed;
	public boolean pendingFocus;
	/**
	 * Id of the folder to reselect after a reload or a cancelled reorder.
	 */
	public String lastSelectedId = "";
	/**
	 * Incremented on each refresh, so every load request carries a new, larger id.
	 */
	public int updateCount;
	public final DeferredCallRunnable clearTask = new DeferredCallRunnable(this, 0);
	public boolean scrollable;
	public FocusRunnable popup;

	public FolderListView(final BaseActivity activity, String type, ResultCallback onSelect, Runnable onCancel, Runnable onBrowse, ResultCallback onChange)
	{
		super(activity);
		this.type = type;
		this.enabled = true;
		this.onSelect = onSelect;
		this.onCancel = onCancel;
		this.onBrowse = onBrowse;
		this.onChange = onChange;
		this.setContentDescription((type.equals("vod") ? "Movies" : type.equals("series") ? "Series" : "Live TV") + " folders");
		GradientDrawable defaultShape = UiHelper.createOutlineBackground(activity, 10);
		// Live folders use the live screen's focus shape; others use a 10-unit outline.
		this.focusShape = "live".equals(this.type) ? LiveLayout.focusShape(activity) : defaultShape;
		this.setDivider((Drawable) null);
		// A transparent selector hides the stock highlight; the focus outline is drawn in
		// dispatchDraw instead.
		this.setSelector(new ColorDrawable(0));
		this.setCacheColorHint(0);
		this.setOverScrollMode(View.OVER_SCROLL_NEVER);
		this.setVerticalScrollBarEnabled(false);
		this.setVerticalFadingEdgeEnabled(true);
		this.setFadingEdgeLength(DisplayUtil.dpToPx(activity, 8));
		this.setPadding(0, 0, 0, 0);
		this.setClipToPadding(false);
		this.adapter = new ChannelAdapter(this, activity, 2);
		this.setAdapter(this.adapter);
		this.setOnItemSelectedListener(new SelectionListener(2, this));
		this.setOnFocusChangeListener(new FocusChangeDispatcher(3, this));
		this.setOnItemClickListener(new ItemClickHandler(this, onSelect, 1));
		this.setOnItemLongClickListener(new ItemLongClickListener(this));
		this.setOnKeyListener(new KeyHandler(2, this));
		// Clears any hint, then starts the first load with no folder to select.
		onChange.accept("");
		refresh("");
	}

	public final void startReorder()
	{
		if (!reordering)
		{
			int pos = getSelectedItemPosition();
			ResultCallback onChange = this.onChange;
			// Refuses when nothing is selected or the selected row has an empty id, and shows a
			// prompt instead.
			if (pos < 0 || pos >= folders.size() || ((LabelledValue) folders.get(pos)).id.isEmpty())
			{
				if (onChange != null)
				{
					onChange.accept("Choose a folder to reorder");
				}
			}
			else
			{
				// Distance of the selected row from the top padding, so the row stays in place
				// after the list redraws; e.g. a row top of 200 with padding 16 gives 184. Without
				// a selected view it falls back to 144dp.
				int topPadding = getSelectedView() == null ? DisplayUtil.dpToPx(this.getContext(), 144) : getSelectedView().getTop() - this.getPaddingTop();
				reordering = true;
				reorderBackup.clear();
				reorderBackup.addAll(this.folders);
				if (onChange != null)
				{
					onChange.accept("↑ / ↓ Move folder · OK Save · Back Cancel");
				}
				adapter.notifyDataSetChanged();
				setSelectionFromTop(pos, topPadding);
			}
		}
	}

	public final boolean cancelReorder()
	{
		// Pending clear work and press state are reset even when no reorder is active.
		handler.removeCallbacks(clearTask);
		pending = false;
		pressed = false;
		if (!reordering)
		{
			return false;
		}
		String selectedId = lastSelectedId;
		reordering = false;
		folders.clear();
		folders.addAll(reorderBackup);
		reorderBackup.clear();
		if (onChange != null)
		{
			onChange.accept("");
		}
		adapter.notifyDataSetChanged();
		// Reselects by id, since the restored list may put the row at a different position.
		for (int i = 0; i < folders.size(); i++)
		{
			if (((LabelledValue) folders.get(i)).id.equals(selectedId))
			{
				setSelection(i);
				break;
			}
		}
		return true;
	}

	public final void restoreFocus()
	{
		// The flag stays set when focus can't be taken yet, because the list is empty or not
		// attached.
		pendingFocus = true;
		if (!this.folders.isEmpty() && isAttachedToWindow())
		{
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
			if (requestFocus())
			{
				pendingFocus = false;
				// Focus without a selected row would show no outline, so the first folder is
				// selected.
				if (getSelectedItemPosition() < 0)
				{
					setSelection(0);
				}
			}
		}
	}

	public final void refreshRowColors()
	{
		int selectedPosition = this.getSelectedItemPosition();
		for (int i = 0; i < getChildCount(); i++)
		{
			View row = getChildAt(i);
			// True only for the selected row while the list holds focus; that row gets the dark
			// colors that contrast with the focus outline.
			boolean isFirstFolder = this.hasFocus() && getFirstVisiblePosition() + i == selectedPosition;
			if (row.getBackground() != null)
			{
				// Row backgrounds are removed so the focus outline drawn behind the rows stays
				// visible.
				row.setBackground(null);
			}
			if (row instanceof LinearLayout)
			{
				LinearLayout container = (LinearLayout) row;
				TextView nameView = (TextView) container.getChildAt(0);
				int nameColor = isFirstFolder ? -15390921 : -854277;
				nameView.setTextColor(nameColor);
				TextView subView = (TextView) container.getChildAt(1);
				int subColor = isFirstFolder ? -13612709 : -5586995;
				subView.setTextColor(subColor);
			}
		}
		this.invalidate();
	}

	@Override
	public final void dispatchDraw(Canvas canvas)
	{
		int selectedPosition = getSelectedItemPosition();
		for (int i = 0; i < getChildCount(); i++)
		{
			View row = getChildAt(i);
			boolean isFirstFolder = hasFocus() && getFirstVisiblePosition() + i == selectedPosition;
			if (row.getBackground() != null)
			{
				row.setBackground(null);
			}
			if (row instanceof LinearLayout)
			{
				LinearLayout container = (LinearLayout) row;
				TextView nameView = (TextView) container.getChildAt(0);
				int nameColor = isFirstFolder ? -15390921 : -854277;
				// The live type uses its own single color for both texts of the focused row.
				if (isFirstFolder && "live".equals(type))
				{
					nameColor = -4839361;
				}
				nameView.setTextColor(nameColor);
				TextView subView = (TextView) container.getChildAt(1);
				int subColor = isFirstFolder ? -13612709 : -5586995;
				if (isFirstFolder && "live".equals(type))
				{
					subColor = -4839361;
				}
				subView.setTextColor(subColor);
			}
		}
		View selectedView = getSelectedView();
		if (hasFocus() && selectedView != null)
		{
			// The outline is clipped to the list bounds and drawn before super.dispatchDraw, so it
			// sits behind the row contents.
			int save = canvas.save();
			canvas.clipRect(0, 0, getWidth(), getHeight());
			focusShape.setBounds(selectedView.getLeft(), selectedView.getTop(), selectedView.getRight(), selectedView.getBottom());
			focusShape.draw(canvas);
			canvas.restoreToCount(save);
		}
		super.dispatchDraw(canvas);
	}

	public final void refresh(String selectId)
	{
		// Loads are skipped during reordering so the reordered list isn't overwritten.
		if (reordering)
		{
			return;
		}
		// Null keeps the previously remembered selection.
		lastSelectedId = selectId == null ? lastSelectedId : selectId;
		int scrollY = getSelectedView() == null ? DisplayUtil.dpToPx(getContext(), 144) : getSelectedView().getTop() - getPaddingTop();
		int requestId = ++updateCount;
		// Folders are loaded on the loader pool; the request id identifies this refresh
		UiHelper.loaderPool.execute(new ListLoaderTask(this, requestId, scrollY, 0));
	}

	public final void saveOrder()
	{
		if (reordering)
		{
			int pos = getSelectedItemPosition();
			int scrollY = getSelectedView() == null ? DisplayUtil.dpToPx(this.getContext(), 144) : getSelectedView().getTop() - this.getPaddingTop();
			Context context = this.getContext();
			JSONArray savedFolders = new JSONArray();
			for (Object item : folders)
			{
				LabelledValue folder = (LabelledValue) item;
				// Rows with empty ids are not persisted.
				if (!folder.id.isEmpty())
				{
					savedFolders.put(folder.id);
				}
			}
			// commit writes synchronously and returns whether it succeeded; the order is a JSON
			// array of ids stored under the type key.
			if (LibraryUtils.getProviderPrefs(context, "demo_folder_order").edit().putString(type, savedFolders.toString()).commit())
			{
				reordering = false;
				reorderBackup.clear();
				if (onChange != null)
				{
					onChange.accept("");
				}
				adapter.notifyDataSetChanged();
				setSelectionFromTop(pos, scrollY);
				Toast.makeText(this.getContext(), "Folder order saved", Toast.LENGTH_SHORT).show();
			}
			else if (onChange != null)
			{
				// On failure reordering stays active, so pressing OK again retries the save.
				onChange.accept("Could not save order · OK Retry");
			}
		}
	}

	@Override
	public final void onDetachedFromWindow()
	{
		// Stops the pending clear task from running after the view is detached.
		handler.removeCallbacks(clearTask);
		super.onDetachedFromWindow();
	}
}
