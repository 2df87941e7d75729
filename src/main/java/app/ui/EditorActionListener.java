/*
 * Handles keyboard actions for two screens, chosen by kind: kind 0 submits a sidebar search in a
 * live TV layout, and any other kind hides the keyboard on a profile screen and moves focus on.
 * The two stored callbacks are cast to the types each kind needs.
 */
package app.ui;

import android.view.inputmethod.EditorInfo;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import tv.dorsavik.iptv.ProfileActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener
{
	/**
	 * Selects the branch; first and second must be the matching types for that kind or the casts
	 * fail.
	 */
	public final int kind;
	public final KeyEvent.Callback first;
	public final KeyEvent.Callback second;

	public EditorActionListener(KeyEvent.Callback first, KeyEvent.Callback second, int kind)
	{
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		switch (kind)
		{
			case 0:
			{
				LiveTvLayout layout = (LiveTvLayout) this.first;
				EditText editText = layout.sidebarSearch;
				// Enter key-down also submits, and event can be null for IME actions. The query is
				// trimmed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
				{
					((InputMethodManager) layout.activity.getSystemService("input_method")).hideSoftInputFromWindow(editText.getWindowToken(), 0);
					layout.showSearchResults(editText.getText().toString().trim());
					return true;
				}
				return false;
			}

			default:
			{
				// Any kind other than 0 expects a ProfileActivity and a TextView.
				ProfileActivity activity = (ProfileActivity) this.first;
				TextView view = (TextView) this.second;
				// The keyboard is hidden and focus moves to the second view.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					activity.hideKeyboard();
					view.requestFocus();
					return true;
				}
				else
				{
					// Returning false leaves other actions to the default editor handling.
					return false;
				}
			}
		}
	}
}
