/*
 * Finishes one sign-in attempt once its result is ready. The constructor fixes mode 0 and stores
 * the activity, the attempt number, the returned account data, the account and the entered name.
 * run checks that the attempt is still current and then resets the button. It then either shows an
 * error, or saves the account, starts a library sync and replaces the task stack with the main
 * screen.
 */
package app.ui;

import android.content.Intent;

import org.json.JSONObject;

import tv.dorsavik.iptv.AdditionalAccount;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.SignInActivity;
import tv.dorsavik.iptv.Translation;

/**
 * Runnable whose mode is set by the constructor: 0 finishes a sign-in attempt. (Mode 1, a
 * library forwarder, is left out.)
 */
public final class DeferredTask2 implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final int token;

    public DeferredTask2(SignInActivity activity, int attempt, JSONObject connectedAccount, Account account, String accountName) {
        this.mode = 0;
        this.first = activity;
        this.token = attempt;
        this.second = connectedAccount;
        this.third = account;
        this.fourth = accountName;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                final SignInActivity a = (SignInActivity) first;
                final JSONObject data = (JSONObject) second;
                final Account account = (Account) third;
                final String name = (String) fourth;
                // If the activity's attemptId no longer equals the token stored at construction,
                // or the activity is finishing, the result is dropped without touching any view.
                if (token != a.attemptId || a.isFinishing()) return;
                a.connecting = false;
                Translation.setText(a.signInButton, "Sign in");
                // A null result means the sign-in failed; the button text is already reset, so the
                // user can try again.
                if (data == null) {
                    Translation.setText(a.errorText, "Could not sign in. Check your details and connection.");
                    return;
                }
                try {
                    // An empty name falls back to "My account", and the separate_provider extra
                    // counts as false when the launching intent lacks it.
                    AdditionalAccount.save(account, a, name.isEmpty() ? "My account" : name, data, a.getIntent().getBooleanExtra("separate_provider", false));
                    LibrarySync.startSyncNow(a, false);
                    // NEW_TASK with CLEAR_TASK removes the sign-in screen and everything under it,
                    // so Back cannot return here; TV devices open the home activity, others the
                    // mobile one.
                    Intent next = new Intent(a, LibraryUtils.isTelevision(a) ? HomeActivity.class : MobileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    a.startActivity(next);
                    a.finish();
                } catch (Exception e) { Translation.setText(a.errorText, "Wait for the current library update, then try again."); }
            }
        }
    }
}
