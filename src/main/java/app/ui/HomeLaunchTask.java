/*
 * Runs one of two actions for a home screen item: kind 0 opens it in the player, and any other
 * kind removes it from watch history and rebuilds the home screen.
 */
package app.ui;

import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.PlayerActivity;

public final class HomeLaunchTask implements Runnable
{
	public final int kind;
	public final HomeActivity activity;
	public final MediaItem item;

	public HomeLaunchTask(HomeActivity activity, MediaItem item, int kind)
	{
		this.kind = kind;
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		int kind = this.kind;
		MediaItem item = this.item;
		HomeActivity activity = this.activity;
		switch (kind)
		{
			case 0:
			{
				PlayerActivity.openItem(activity, item, null);
				break;
			}
			default:
			{
				LibraryUtils.dismissHistoryItem(activity, item);
				// The rebuild comes after the dismissal so the home screen no longer shows the
				// item.
				activity.rebuildHome();
				break;
			}
		}
	}
}
