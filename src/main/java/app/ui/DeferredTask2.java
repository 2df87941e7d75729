package app.ui;

import android.content.Intent;
import android.util.Pair;

import org.json.JSONObject;

import tv.dorsavik.iptv.AdditionalAccount;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.SignInActivity;
import tv.dorsavik.iptv.Translation;

/**
 * Runnable with two modes set by the constructor: 0 finishes a sign-in attempt, 1 forwards the
 * stored values in one call.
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

    public DeferredTask2(j.a1_2 player, Pair chosenVideo, v.u_2 upstream, v.z_2 dataSpec, int frameIndex) {
        this.mode = 1;
        this.first = player;
        this.second = chosenVideo;
        this.third = upstream;
        this.fourth = dataSpec;
        this.token = frameIndex;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                final SignInActivity a = (SignInActivity) first;
                final JSONObject data = (JSONObject) second;
                final Account account = (Account) third;
                final String name = (String) fourth;
                // Results from a superseded attempt, or arriving while the activity finishes, are
                // dropped without touching the UI.
                if (token != a.attemptId || a.isFinishing()) return;
                // The button is reset before the null check so a failed attempt can be retried.
                a.connecting = false;
                Translation.setText(a.signInButton, "Sign in");
                if (data == null) {
                    Translation.setText(a.errorText, "Could not sign in. Check your details and connection.");
                    return;
                }
                try {
                    // A blank account name is saved as "My account".
                    AdditionalAccount.save(account, a, name.isEmpty() ? "My account" : name, data, a.getIntent().getBooleanExtra("separate_provider", false));
                    LibrarySync.startSyncNow(a, false);
                    // TV devices go to HomeActivity, others to MobileActivity; CLEAR_TASK empties
                    // the back stack so Back can't return to sign-in.
                    Intent next = new Intent(a, LibraryUtils.isTelevision(a) ? HomeActivity.class : MobileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    a.startActivity(next);
                    a.finish();
                } catch (Exception e) { Translation.setText(a.errorText, "Wait for the current library update, then try again."); }
            }
            // Mode 1 splits the pair into its two halves and passes them with the other stored
            // values.
            default -> ((j.a1_2) first).b.i.C((Integer) ((Pair) second).first, (v.d0_2) ((Pair) second).second, (v.u_2) third, (v.z_2) fourth, token);
        }
    }
}
