/*
 * Moves focus through a list of views with the D-pad: kind 0 walks a horizontal row and kind 1 or
 * more walks a vertical column. Keys across the other axis are swallowed so focus can't leave the
 * list.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

public final class FocusKeyListener2 implements View.OnKeyListener
{
	public final int kind;
	public final ArrayList views;
	public final int index;

	public FocusKeyListener2(ArrayList views, int index, int kind)
	{
		this.kind = kind;
		this.views = views;
		this.index = index;
	}

	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event)
	{
		switch (kind)
		{
			case 0:
			{
				// Only key-down (action 0) is handled; key-up falls through to false.
				if (event.getAction() == 0)
				{
					// Keycode 21 is D-pad left and 22 is right; the index is clamped, so the first
					// and last views keep focus at the ends.
					if (keyCode == 21)
					{
						((View) views.get(Math.max(0, index - 1))).requestFocus();
						return true;
					}
					if (keyCode == 22)
					{
						((View) views.get(Math.min(views.size() - 1, index + 1))).requestFocus();
						return true;
					}
					else if (keyCode == 19 || keyCode == 20)
					{
						return true;
					}
				}
				break;
			}

			default:
			{
				if (event.getAction() == 0)
				{
					if (keyCode == 19 || keyCode == 20)
					{
						((View) views.get(Math.max(0, Math.min(views.size() - 1, index + (keyCode == 19 ? -1 : 1))))).requestFocus();
						return true;
					}
					else if (keyCode == 21 || keyCode == 22)
					{
						return true;
					}
				}
				break;
			}
		}
		return false;
	}
}
