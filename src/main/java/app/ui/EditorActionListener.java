package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import tv.dorsavik.iptv.ProfileActivity;

/**
 * Kind 0 expects a LiveTvLayout as first. Other kinds expect a ProfileActivity and a TextView.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener
{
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
				// 3 is IME_ACTION_SEARCH. Enter (66) key-down also submits, and event can be null
				// for IME actions. The query is trimmed.
				if (actionId == 3 || (event != null && event.getKeyCode() == 66 && event.getAction() == 0))
				{
					((InputMethodManager) layout.activity.getSystemService("input_method")).hideSoftInputFromWindow(editText.getWindowToken(), 0);
					layout.showSearchResults(editText.getText().toString().trim());
					return true;
				}
				return false;
			}

			default:
			{
				ProfileActivity activity = (ProfileActivity) this.first;
				TextView view = (TextView) this.second;
				// 6 is IME_ACTION_DONE. The keyboard is hidden and focus moves to the second view.
				if (actionId == 6)
				{
					activity.hideKeyboard();
					view.requestFocus();
					return true;
				}
				else
				{
					return false;
				}
			}
		}
	}
}
