/*
 * Callback receiving a view, its focus state and an extra int.
 */
package app.ui;

import android.view.View;

public interface FocusListener {
    void onFocus(View view, boolean focused, int info);
}
