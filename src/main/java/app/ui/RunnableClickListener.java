/*
 * Wraps a Runnable as a click listener; every kind, listed or not, runs the action in the same
 * way.
 */
package app.ui;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener
{
	/**
	 * Stored and switched on, but no kind changes the outcome.
	 */
	public final int kind;
	public final Runnable action;

	public RunnableClickListener(Runnable runnable, int kind)
	{
		this.kind = kind;
		this.action = runnable;
	}

	@Override
	public final void onClick(View v)
	{
		switch (kind)
		{
			case 0:
			{
				action.run();
				break;
			}
			case 1:
			{
				action.run();
				break;
			}
			case 3:
			{
				action.run();
				break;
			}
			case 4:
			{
				action.run();
				break;
			}
			case 5:
			{
				action.run();
				break;
			}
			case 6:
			{
				action.run();
				break;
			}
			default:
				action.run();
				break;
		}
	}
}
