/*
 * Routes focus gains and losses from many views through one listener class: the kind fixed at
 * construction selects a switch branch, and target is cast to the type that branch expects, so a
 * kind paired with the wrong target throws ClassCastException on the first focus change. Branches
 * restyle buttons, restore grid or list positions, announce the focused element, end list
 * reordering or hide the soft keyboard when focus leaves. Any kind other than 0 to 11 falls to the
 * default branch, which treats the target as the sign-in screen.
 */
package app.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import tv.dorsavik.iptv.BrowseActivity;
import tv.dorsavik.iptv.DetailsActivity;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.MyListActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.SignInActivity;
import tv.dorsavik.iptv.Translation;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener
{
    /**
     * Branch selector read on every focus change; it is final, so one instance always runs the
     * same branch.
     */
    public final int kind;

    /**
     * Object the chosen branch casts and acts on; its runtime type must match the kind, e.g. kind
     * 6 needs a FolderPicker and kind 2 a TextView.
     */
    public final Object target;

    public FocusChangeDispatcher(int kind, Object target)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus)
    {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
            {
                BrowseActivity activity = (BrowseActivity) target;
                if (hasFocus) {
                    // Restores the remembered grid position only while it is inside items, so an
                    // index at or beyond items.size() is never passed to setSelection.
                    if (activity.focusedIndex < activity.items.size()) {
                        activity.grid.setSelection(activity.focusedIndex);
                    }
                } else {
                    int mode = BrowseActivity.DEFAULT_STATE;
                }
                // Called on both gain and loss; on gain it runs after the grid position has been
                // restored.
                activity.refreshFocus();
                if (hasFocus) {
                    // The spoken position counts from one: focusedIndex 0 gives the browse title
                    // followed by "  ·  1".
                    activity.announceFocus(activity.grid, activity.getBrowseTitle() + "  ·  " + (activity.focusedIndex + 1));
                }
                return;
            }

            case 1:
            {
                DetailsActivity activity = (DetailsActivity) target;
                // Focused uses color -1, which has every bit set and so is opaque white; unfocused
                // uses the other fill. Both use a 25 dp radius, converted inside
                // createSolidBackground.
                activity.primaryButton.setBackground(UiHelper.createSolidBackground(activity, 25, !hasFocus ? 0xffcadde7 : -1));
                // Focused text uses plain sans-serif in bold, unfocused the medium family at style
                // 0, which is normal weight.
                activity.primaryButton.setTypeface(Typeface.create(hasFocus ? "sans-serif" : "sans-serif-medium", hasFocus ? Typeface.BOLD : 0));
                if (hasFocus) {
                    activity.announceFocus(activity.primaryButton, "Watch");
                }
                return;
            }

            case 2:
            {
                TextView control = (TextView) target;
                // Cancelling the animation before forcing scale back to 1 keeps a half-finished
                // scale animation from leaving the text enlarged or shrunk.
                control.animate().cancel();
                control.setScaleX(1.0F);
                control.setScaleY(1.0F);
                control.setTextColor(hasFocus ? 0xff132331 : 0xfff2f6fb);
                return;
            }

            case 3:
            {
                FolderListView list = (FolderListView) target;
                if (!hasFocus) {
                    // Leaving the list ends any reorder in progress before the row colors are
                    // repainted.
                    list.cancelReorder();
                }
                list.refreshRowColors();
                return;
            }
            case 4:
            {
                SpriteCircleView circle = (SpriteCircleView) target;
                // Stores the focus state on the view and forces a redraw so the new state is
                // painted.
                circle.highlighted = hasFocus;
                circle.invalidate();
                return;
            }

            case 5:
            {
                HomeActivity activity = (HomeActivity) target;
                // Unlike case 1, losing focus swaps in a RoundedBackground bound to the button
                // rather than a second solid fill.
                activity.watchButton.setBackground(hasFocus ? UiHelper.createSolidBackground(activity, 25, -1) : new RoundedBackground(activity.watchButton, 25.0F, false));
                activity.watchButton.setTextColor(hasFocus ? 0xff142433 : -1);
                activity.watchButton.setTypeface(Typeface.create(hasFocus ? "sans-serif" : "sans-serif-medium", hasFocus ? Typeface.BOLD : 0));
                // Gaining focus also calls setFullscreen(false) and scrolls the page back to the
                // top, so the hero area is in view.
                if (hasFocus) {
                    activity.announceFocus(view, "Hero / Watch");
                    DisplayUtil.setFullscreen(false);
                    activity.scrollView.smoothScrollTo(0, 0);
                }
                return;
            }

            // The picker recomputes which row is highlighted from the list's current focus and
            // selection.
            case 6:
                ((FolderPicker) target).refreshSelection();
                return;

            case 7:
            {
                LiveTvLayout layout = (LiveTvLayout) target;
                // The keyboard is hidden only on focus loss, using the sidebar search field's
                // window token.
                if ( !hasFocus ) {
                    ((InputMethodManager) layout.activity.getSystemService( "input_method" ))
                            .hideSoftInputFromWindow( layout.sidebarSearch.getWindowToken(), 0 );
                }
                return;
            }

            case 8:
                ((ChannelDrawer) target).updateChildFocus();
                return;

            case 9:
            {
                MyListActivity activity = (MyListActivity) target;
                if ( hasFocus ) {
                    // Focus moves to the stored row and column only while the activity is
                    // restoring; otherwise gaining focus changes nothing.
                    if ( activity.restoring ) {
                        activity.focusItem( activity.selectedRow, activity.selectedColumn );
                    }
                }
                else {
                    int mode = MyListActivity.STABLE;
                }
                return;
            }

            case 10:
            {
                SideMenuController menu = (SideMenuController) target;
                // Losing focus hides the keyboard; gaining it has no effect here.
                if ( !hasFocus ) {
                    menu.hideKeyboard();
                }
                else {
                    menu.getClass();
                }
                return;
            }

            case 11:
            {
                PlayerActivity activity = (PlayerActivity) target;
                if ( hasFocus ) {
                    // The seek hint is set and showControls called only when the controls are
                    // already visible.
                    if ( activity.controlsVisible ) {
                        Translation.setText( activity.playPauseLabel, "Use Left / Right to seek" );
                        activity.showControls();
                    }
                }
                else {
                    ExecutorService backgroundExecutor = PlayerActivity.backgroundExecutor;
                }
                return;
            }
            default:
            {
                SignInActivity activity = (SignInActivity) target;
                int formMode = SignInActivity.FORM;
                Drawable background;
                // On television devices the view gets a RoundedBackground with its focused flag
                // set and redrawn; elsewhere LibraryUtils builds a rounded drawable from the focus
                // state. Both use radius 13.
                if ( LibraryUtils.isTelevision( activity ) ) {
                    RoundedBackground ring = new RoundedBackground( view, 13.0F, false );
                    background = ring;
                    ring.focused = hasFocus;
                    background.invalidateSelf();
                }
                else {
                    background = LibraryUtils.createRoundedBackground( activity, 13, hasFocus, true );
                }
                view.setBackground( background );
                return;
            }
        }
    }
}
