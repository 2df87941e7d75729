/*
 * Runs one sign-in screen action on a SignInActivity, chosen by the code given at construction:
 * pairing, the provider menu, submitting, the privacy dialog, closing, switching the form, or
 * entering a local demo account. Codes outside 0 to 7 show the privacy dialog, just as code 3
 * does.
 */
package app.ui;

import android.content.Intent;
import android.widget.Toast;

import tv.dorsavik.iptv.AdditionalAccount;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.MobileActivity;
import tv.dorsavik.iptv.SignInActivity;

public final class SignInTask implements Runnable {
    public final SignInActivity activity;
    public final int action;
    public SignInTask(SignInActivity activity, int i) { action = i;
        this.activity= activity; }

    @Override public void run() {
        SignInActivity activity = this.activity;
        switch (action) {
        case 0: int apply = SignInActivity.initialMode; activity.startPairing(); break;
        case 1: int apply1 = SignInActivity.initialMode; activity.showProviderMenu(); break;
        case 2: int apply2 = SignInActivity.initialMode; activity.submit(); break;
        case 3: int apply3 = SignInActivity.initialMode; LibraryUtils.showPrivacyDialog(activity); break;
        case 4: activity.finish(); break;
        case 5: int apply4 = SignInActivity.initialMode; activity.showForm(false); break;
        case 6: int apply5 = SignInActivity.initialMode; activity.showForm(true); break;
        // Skipped while a connection is in progress. The demo account is saved, a sync is started,
        // and the TV or mobile home opens with the task cleared so Back cannot return to sign-in.
        // The separate_provider extra defaults to false. Any exception shows a toast and leaves
        // this screen open.
        case 7: if (!(activity.connecting)) { try { AdditionalAccount.save(new Account("demo://local/", "", "", true, false), activity, "Nexa TV demo", new Account("demo://local/", "", "", true, false).toJson(), activity.getIntent().getBooleanExtra("separate_provider", false)); LibrarySync.startSyncNow(activity, true); activity.startActivity(new Intent(activity, LibraryUtils.isTelevision(activity) ? HomeActivity.class : MobileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); activity.finish(); } catch (Exception error) { Toast.makeText(activity, "Wait for the current library update, then try again.", Toast.LENGTH_LONG).show(); } } break;
        default: int apply6 = SignInActivity.initialMode; LibraryUtils.showPrivacyDialog(activity); }
    }
}
