/*
 * Base screen that picks a theme depending on whether the device is a television, forces a
 * left-to-right layout, and lets StartupIntro see each key event before normal dispatch. Back
 * presses go to closeScreen, which subclasses may override. On API 33 and later, a
 * BackPressCallback is also registered with the window's back dispatcher.
 */
package app.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import tv.nexa.offlinetest.R;

public abstract class BaseActivity extends Activity {
    public void closeScreen() {
        this.finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When StartupIntro.handleKey returns true the event is consumed and normal dispatch is
        // skipped.
        if (!StartupIntro.handleKey(this, event)) {
            return super.dispatchKeyEvent(event);
        }

        return true;
    }

    @Override
    public final void onBackPressed() {
        this.closeScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int themeId;
        if (LibraryUtils.isTelevision(this)) {
            themeId = R.style.AppTheme;
        } else {
            themeId = R.style.MobileTheme;
        }

        // The theme must be set before super.onCreate so that it applies to the window being
        // created.
        this.setTheme(themeId);
        super.onCreate(savedInstanceState);
        // Layout direction 0 is left-to-right. Text direction 1 takes the direction from the first
        // strong character.
        this.getWindow().getDecorView().setLayoutDirection(0);
        this.getWindow().getDecorView().setTextDirection(1);
        if (Build.VERSION.SDK_INT >= 33) {
            BackCallbacks.registerBackCallback(this.getOnBackInvokedDispatcher(), new BackPressCallback(this));
        }
    }
}
