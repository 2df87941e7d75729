/*
 * Hands startup to ActivationGate.start on create. continueLaunch then runs AutoDemo.provision and
 * opens sign-in when no account is current, otherwise home on a television or the mobile screen,
 * flagged launch_intro.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.LibraryUtils;
import app.ui.StartupIntro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LauncherActivity extends Activity {
    public final void continueLaunch() {
        AutoDemo.provision(this);
        Class<?> target = Account.current(this) == null ? SignInActivity.class
                : LibraryUtils.isTelevision(this) ? HomeActivity.class : MobileActivity.class;
        // Reading the flag makes sure the intro class is loaded before the next screen.
        AtomicBoolean introStarted = StartupIntro.introStarted;
        startActivity(new Intent(this, target).putExtra("launch_intro", true));
        // Finishing removes the launcher from the back stack.
        finish();
    }

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        ActivationGate.start(this);
    }

}
