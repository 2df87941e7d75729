/*
 * Serves one button of the live TV toolbar, both as its key listener and as its click action;
 * index says which button it stands for. D-pad keys move focus among the toolbar, the channel
 * list, the recent view and the search field. run starts the launcher activity on a fresh task for
 * index 0, runs menu action 7 for index 2, and does nothing for any other index.
 */
package app.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.LauncherActivity;

public final class LiveToolbarAction implements Runnable, View.OnKeyListener {
    private final LiveTvLayout owner;
    private final int index;

    public LiveToolbarAction(LiveTvLayout owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN
                && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)
            return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // DOWN goes to the channel list when it has entries; otherwise it goes to the recent
            // view outside search mode, and focus stays put in search mode.
            if (owner.searchMode) { if (!owner.favoriteList.isEmpty()) owner.channelList.requestFocus(); }
            else if (!owner.favoriteList.isEmpty()) owner.channelList.requestFocus();
            else owner.recent.requestFocus();
        } else if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
            // LEFT and RIGHT step to a sibling button in the same parent. Stepping left past the
            // first button leaves the toolbar, and stepping to the fourth child or beyond does
            // nothing, so UP and far-right presses are consumed without a move.
            ViewGroup tools = (ViewGroup) view.getParent();
            int next = tools.indexOfChild(view) + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
            if (next < 0) {
                if (!owner.favoriteList.isEmpty()) { owner.channelList.setSelection(owner.selectedPosition); owner.channelList.requestFocus(); }
                else (owner.searchMode ? owner.toolbarSearch : owner.recent).requestFocus();
            } else if (next < 3) tools.getChildAt(next).requestFocus();
        }
        return true;
    }

    @Override
    public void run() {
        HomeActivity activity = owner.activity;
        if (index == 0) {
            Intent intent = new Intent(activity, LauncherActivity.class);
            // CLEAR_TASK together with NEW_TASK discards the current task's activity stack before
            // the launcher starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        } else if (index == 2) new MenuActionRunnable(activity.navigator, 7).run();
    }
}
