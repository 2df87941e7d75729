/*
 * Routes the platform back callback for one BaseActivity: a StartupIntro registered for that
 * activity takes the back press, otherwise the screen closes.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

// Na back zatvara aktivni intro ako postoji, inace zatvara ekran.
public final class BackPressCallback implements OnBackInvokedCallback {
    public final BaseActivity host;

    public BackPressCallback(BaseActivity baseActivity) {
        this.host = baseActivity;
    }

    @Override
    public final void onBackInvoked() {
        BaseActivity baseActivity = this.host;
        // The lookup is keyed by the host activity, so an intro only intercepts back for the
        // screen it was registered under.
        StartupIntro startupIntro = (StartupIntro) StartupIntro.activeIntros.get(baseActivity);
        if (startupIntro == null) {
            baseActivity.closeScreen();
        } else {
            startupIntro.requestDismiss(true);
        }
    }
}
