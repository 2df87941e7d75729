/*
 * Callback that receives a screen object together with a media item to act on.
 */
package app.ui;

public interface ItemAction
{
	void accept(Object screen, MediaItem item);
}
