/*
 * Opens a context menu on long press and always consumes the event. Mode 0 and the default show a
 * Continue watching menu with Resume and Remove entries for a media item, on the home and mobile
 * screens respectively. Mode 1 opens the home screen's menu for the section named by values[1].
 */
package app.ui;

import android.view.View;

import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.MobileActivity;

public final class LongClickHandler implements View.OnLongClickListener {
    public final int mode;
    public final BaseActivity context;
    public final Object item;

    public LongClickHandler(BaseActivity context, Object item, int mode) {
        this.mode = mode;
        this.context = context;
        this.item = item;
    }

    @Override public boolean onLongClick(View view) {
        switch (mode) {
            case 0:
                HomeActivity activity = (HomeActivity) context;
                MediaItem media = (MediaItem) item;
                // Labels and runnables are passed in matching order: Resume with HomeLaunchTask
                // mode 0, Remove with mode 1.
                UiHelper.showMenu(activity, UiHelper.stripYear(media.name),
                        "Continue watching", new String[]{"Resume",
                                "Remove from Continue watching"}, new Runnable[]{
                                new HomeLaunchTask(activity, media, 0),
                                new HomeLaunchTask(activity, media, 1)});
                return true;
            case 1:
                HomeActivity homeActivity = (HomeActivity) context;
                String[] values = (String[]) item;
                homeActivity.showSectionMenu(values[1]);
                return true;
            // Any mode other than 0 or 1 casts the context to MobileActivity, so it needs one
            // here.
            default:
                MobileActivity mobileActivity = (MobileActivity) context;
                MediaItem playItem = (MediaItem) item;
                UiHelper.showMenu(mobileActivity, UiHelper.stripYear(playItem.name),
                        "Continue watching", new String[]{"Resume",
                                "Remove from Continue watching"}, new Runnable[]{
                                new PlaybackLauncher(mobileActivity, playItem, 1),
                                new PlaybackLauncher(mobileActivity, playItem, 2)});
                return true;
        }
    }
}
