/*
 * Moves focus along a row of views with the directional pad: left and right step to the
 * neighbouring entry in items, and down hands off to the navigator. At either end of the row the
 * key is consumed without moving focus. Key-up events and all other keys are passed on unhandled.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

public final class KeyNavigator2 implements View.OnKeyListener
{
    public final BaseActivity2 navigator;

    public final ArrayList items;

    /**
     * Index of this listener's own view within items; the left and right neighbours are found from
     * it.
     */
    public final int position;

    public KeyNavigator2(BaseActivity2 navigator, ArrayList items, int position)
    {
        this.navigator = navigator;
        this.items = items;
        this.position = position;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event)
    {
        if ( event.getAction() != KeyEvent.ACTION_DOWN ) {
            return false;
        }
        if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN ) {
            navigator.moveFocusDown();
            return true;
        }
        if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT ) {
            if ( position == 0 ) {
                return true;
            }
            ( (View) items.get( position - 1 ) ).requestFocus();
            return true;
        }
        if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ) {
            if ( position + 1 >= items.size() ) {
                return true;
            }
            (( View ) items.get( position + 1 )).requestFocus();
            return true;
        }
        return false;
    }
}
