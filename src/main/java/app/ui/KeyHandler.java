/*
 * One key listener whose kind picks a key policy for its target. Kind 0 moves through a
 * BrowseActivity grid; kind 1 sends focus to a SeasonEpisodeDialog's episode list. Kind 2 handles
 * selection, long-press reordering and scrolling in a FolderListView, and kind 3 gives focus to a
 * ScrollView on D-pad up. Any other kind dismisses a StartupIntro. Raw codes are standard Android
 * values: 19–22 are D-pad up/down/left/right, 23 center, 66 enter, 160 numpad enter and 4 back.
 * Action 0 is down and 1 is up.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;

import tv.dorsavik.iptv.BrowseActivity;
import tv.dorsavik.iptv.HomeActivity;

public final class KeyHandler implements View.OnKeyListener {
    public final int kind;
    public final Object target;

    public KeyHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (kind) {
            case 0:
                BrowseActivity host = (BrowseActivity) target;
                final ArrayList gridItems = host.items;
                boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
                if (!isDown) {
                    return false;
                }
                // With no selection the grid reports -1; clamping treats it as the first cell.
                int selected = Math.max(0, host.grid.getSelectedItemPosition());
                if (keyCode == 21) {
                    // A position in the first column hands focus out to the left. With 4 columns,
                    // position 8 has 8 % 4 = 0.
                    if (selected % host.columnCount == 0) {
                        host.moveFocusLeft();
                    } else {
                        host.grid.setSelection(selected - 1);
                    }
                    return true;
                }
                if (keyCode == 22) {
                    // Right moves only within the row and never past the last item. At a row end
                    // the key is still consumed, so focus stays in the grid.
                    if (selected % host.columnCount < host.columnCount - 1 && selected + 1 < gridItems.size()) {
                        host.grid.setSelection(selected + 1);
                    }
                    return true;
                }
                if (keyCode == 19) {
                    // From the top row, up goes to the search box if there is one, otherwise to
                    // the navigation.
                    if (selected < host.columnCount) {
                        if (host.searchBox != null) {
                            host.searchBox.requestFocus();
                        } else {
                            host.focusNavigation();
                        }
                    } else {
                        host.grid.setSelection(selected - host.columnCount);
                    }
                    return true;
                }
                if (keyCode != 20) {
                    return false;
                }
                // Down goes one row below if that cell exists, else to the last item, else asks
                // for the next page. With 4 columns and 10 items: position 5 goes to 9, position 7
                // jumps to 9, and at 9 a page load starts.
                if (selected + host.columnCount < gridItems.size()) {
                    host.grid.setSelection(selected + host.columnCount);
                    return true;
                }
                if (selected < gridItems.size() - 1) {
                    host.grid.setSelection(gridItems.size() - 1);
                    return true;
                }
                // Already on the last item: ask for more
                host.loadPage(false);
                return true;
            case 1:
                SeasonEpisodeDialog dialog = (SeasonEpisodeDialog) target;
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    ((FocusListView) dialog.episodeList).requestFocus();
                    return true;
                }
                return false;
            case 2:
                FolderListView list = (FolderListView) target;
                boolean liveRoot = "live".equals(list.type);
                // In the "live" list, left opens the home section when the context is a
                // HomeActivity. The matching up events are swallowed.
                if (keyCode == 21 && liveRoot) {
                    if (event.getAction() != 0) {
                        return true;
                    }
                    Context ctx = list.getContext();
                    if (ctx instanceof HomeActivity) {
                        ((HomeActivity) ctx).openSection("home");
                        return true;
                    }
                }
                ResultCallback sel = list.onSelect;
                DeferredCallRunnable cb = list.clearTask;
                Handler h = list.handler;
                ArrayList<LabelledValue> folders = list.folders;
                // A long press on the select key starts reordering
                if (keyCode == 23 || keyCode == 66 || keyCode == 160) {
                    // The first down posts clearTask after 650 ms and marks the press pending. A
                    // repeat while pending cancels that and starts reordering at once. It also
                    // sets scrollable, so the matching up is swallowed instead of selecting.
                    if (event.getAction() == 0) {
                        if (event.getRepeatCount() == 0) {
                            // While already reordering, a press sets pressed; its release saves
                            // the new order.
                            if (list.reordering) {
                                list.pressed = true;
                                return true;
                            }
                            list.pending = true;
                            list.scrollable = false;
                            h.postDelayed(cb, 650L);
                            return true;
                        }
                        if (list.pending) {
                            h.removeCallbacks(cb);
                            list.scrollable = true;
                            list.startReorder();
                        }
                        return true;
                    }
                    if (event.getAction() == 1) {
                        h.removeCallbacks(cb);
                        list.pending = false;
                        if (list.scrollable) {
                            list.scrollable = false;
                            return true;
                        }
                        if (list.pressed) {
                            list.pressed = false;
                            list.saveOrder();
                            return true;
                        }
                        // A plain short press selects the current folder through onSelect.
                        // Positions out of range, such as -1 with nothing selected, are ignored.
                        int pos = list.getSelectedItemPosition();
                        if (pos >= 0 && pos < folders.size()) {
                            sel.accept((LabelledValue) folders.get(pos));
                        }
                        return true;
                    }
                }
                if (event.getAction() != 0) {
                    return false;
                }
                // Up from the first row is first offered to the catch-up programs. Only if they
                // decline does handling continue.
                if (keyCode == 19 && !list.reordering && list.getSelectedItemPosition() <= 0 && CatchupGuide.focusProgramsFromFolder(list)) {
                    return true;
                }
                ResultCallback action = list.onSelect;
                if (list.reordering) {
                    if (keyCode == 19 || keyCode == 20) {
                        int pos = list.getSelectedItemPosition();
                        int target = pos + (keyCode == 19 ? -1 : 1);
                        boolean reorderable = list.enabled;
                        // When enabled, row 0 is fixed: it cannot move and nothing can be swapped
                        // into it.
                        int min = reorderable ? 1 : 0;
                        if (pos < min || target < min || target >= folders.size()) {
                            return true;
                        }
                        int top;
                        // The selected row's top is measured relative to the list padding. It
                        // falls back to 144dp when no selected view is laid out.
                        if (list.getSelectedView() == null) {
                            top = DisplayUtil.dpToPx(list.getContext(), 144.0f);
                        } else {
                            top = list.getSelectedView().getTop() - list.getPaddingTop();
                        }
                        Collections.swap(folders, pos, target);
                        list.adapter.notifyDataSetChanged();
                        int listHeight = list.getHeight();
                        int centred = listHeight - DisplayUtil.dpToPx(list.getContext(), 48.0f);
                        int moved = top + DisplayUtil.dpToPx(list.getContext(), 48.0f) * (target - pos);
                        // The new offset is the old top plus one 48dp row per step, clamped to [0,
                        // height - 48dp] so the moved row stays on screen. At density 1, with top
                        // 100, height 400 and a step down, 148 fits under the limit of 352.
                        int offset = Math.max(0, Math.min(centred, moved));
                        list.setSelectionFromTop(target, offset);
                        return true;
                    }
                    // Back or left leaves reordering. Right is swallowed so it does nothing while
                    // reordering.
                    if (keyCode == 4 || keyCode == 21) {
                        list.cancelReorder();
                        return true;
                    }
                    if (keyCode == 22) {
                        return true;
                    }
                }
                if (keyCode == 21) {
                    list.onCancel.run();
                    return true;
                }
                // Right opens the popup when one is set, otherwise it acts like selecting the
                // current folder.
                if (keyCode == 22) {
                    if (list.popup != null) {
                        list.popup.run();
                        return true;
                    }
                    int pos = list.getSelectedItemPosition();
                    if (pos >= 0 && pos < folders.size()) {
                        action.accept((LabelledValue) folders.get(pos));
                    }
                    return true;
                }
                // Up at the top, or with nothing selected, hands off to onBrowse.
                if (keyCode == 19 && list.getSelectedItemPosition() <= 0) {
                    list.onBrowse.run();
                    return true;
                }
                // Up and down are moved by hand so the target row is fully visible. A target that
                // is off screen or clipped is placed at the bottom when moving down and at the top
                // when moving up. A fully visible target keeps its top, so the list does not
                // scroll. Targets outside the list are consumed with no change.
                if (keyCode == 20 || keyCode == 19) {
                    int current = list.getSelectedItemPosition();
                    int target = current + (keyCode == 20 ? 1 : -1);
                    if (target < 0 || target >= folders.size()) {
                        return true;
                    }
                    View row = list.getChildAt(target - list.getFirstVisiblePosition());
                    int rowHeight = DisplayUtil.dpToPx(list.getContext(), 48.0f);
                    int listHeight = list.getHeight();
                    if (row == null || row.getTop() < 0 || row.getBottom() > listHeight) {
                        if (target > current) {
                            int offset = Math.max(0, listHeight - rowHeight);
                            list.setSelectionFromTop(target, offset);
                        } else {
                            list.setSelectionFromTop(target, 0);
                        }
                    } else {
                        list.setSelectionFromTop(target, row.getTop());
                    }
                    return true;
                }
                return false;
            case 3:
                ScrollView scroll = (ScrollView) target;
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    scroll.requestFocus();
                    return true;
                }
                return false;
            default:
                StartupIntro intro = (StartupIntro) target;
                // Back, center or enter dismisses the intro. Every key is consumed, so nothing
                // else reacts while it shows.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    intro.requestDismiss(true);
                }
                return true;
        }
    }
}
