/*
 * Key listener for a LiveTvLayout whose mode picks one of four key maps for different views of
 * that layout. Only key-down events (action 0) move focus, using Android's D-pad codes: 19 up, 20
 * down, 21 left, 22 right. Returning true consumes the key. Mode 1, used on the channel list, also
 * drives heart mode, where select keys toggle the selected channel's favourite and left, right and
 * up first leave heart mode.
 */
package app.ui;

public final class KeyNavigator implements android.view.View.OnKeyListener {
    public final int mode;
    public final LiveTvLayout owner;

    public KeyNavigator(LiveTvLayout owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
        switch (this.mode) {
            case 0 -> {
                LiveTvLayout liveTvLayout = this.owner;
                // Key-up passes through unconsumed, and of the key-down events only up and down
                // are handled.
                if (event.getAction() != 0) return false;
                if (keyCode == 19) {
                    liveTvLayout.toolbarSearch.requestFocus();
                } else {
                    if (keyCode != 20) return false;
                    liveTvLayout.favorites.requestFocus();
                }
            }
            case 1 -> {
                LiveTvLayout liveTvLayout = this.owner;
                // 23, 66, 160 and 96 are the D-pad center, Enter, numpad Enter and gamepad A keys.
                // Auto-repeats from holding one are swallowed, so a held key toggles the favourite
                // only once.
                if (liveTvLayout.heartMode && (keyCode == 23 || keyCode == 66 || keyCode == 160 || keyCode == 96) && event.getRepeatCount() > 0)
                    return true;
                android.widget.AdapterView<?> adapterView = liveTvLayout.channelList;
                int action = event.getAction();
                if (liveTvLayout.heartMode) {
                    // In heart mode, key-up events are consumed so they never reach the list.
                    if (action != 0) return true;
                    if (keyCode == 21) {
                        liveTvLayout.exitHeartMode();
                        return true;
                    } else if (keyCode == 22) {
                        liveTvLayout.exitHeartMode();
                        liveTvLayout.guide.requestFocus();
                        return true;
                    } else if (keyCode == 23 || keyCode == 66 || keyCode == 160 || keyCode == 96) {
                        liveTvLayout.toggleLiveFavorite((app.ui.MediaItem) adapterView.getSelectedItem());
                        return true;
                    } else if (keyCode == 19) {
                        liveTvLayout.exitHeartMode();
                        liveTvLayout.toolbarSearch.requestFocus();
                        return true;
                    }
                    // Any other key leaves heart mode and is then handled normally
                    liveTvLayout.exitHeartMode();
                }
                if (action == 0) {
                    if (keyCode == 21) {
                        liveTvLayout.returnToFolders();
                        return true;
                    } else if (keyCode == 19 && adapterView.getSelectedItemPosition() <= 0) {
                        liveTvLayout.toolbarSearch.requestFocus();
                        return true;
                    } else if (keyCode == 22) {
                        // Right is consumed only if enterHeartMode reports success.
                        return liveTvLayout.enterHeartMode();
                    } else if (keyCode == 20 && adapterView.getSelectedItemPosition() >= liveTvLayout.favoriteList.size() - 1) {
                        liveTvLayout.loadMoreChannels();
                        return true;
                    }
                }
                return false;
            }
            case 2 -> {
                LiveTvLayout liveTvLayout = this.owner;
                if (event.getAction() != 0) return false;
                if (keyCode == 20) {
                    // Down is consumed even when the favourite list is empty and focus stays put,
                    // and up and right are consumed with no action.
                    if (!liveTvLayout.favoriteList.isEmpty())
                        liveTvLayout.channelList.requestFocus();
                } else if (keyCode == 21) {
                    liveTvLayout.returnToFolders();
                } else if (keyCode != 19 && keyCode != 22) {
                    return false;
                }
            }
            default -> {
                if (event.getAction() != 0) return false;
                LiveTvLayout liveTvLayout = this.owner;
                if (keyCode == 20 || keyCode == 22) {
                    liveTvLayout.recent.requestFocus();
                } else if (keyCode == 21) {
                    // Left acts as back here, and up is consumed without moving focus.
                    liveTvLayout.handleBack();
                } else if (keyCode != 19) {
                    return false;
                }
            }
        }
        return true;
    }
}
