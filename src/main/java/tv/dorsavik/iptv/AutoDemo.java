package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.LibrarySync;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class AutoDemo {
    public static void provision(Context context) {
        try {
            // Only set up the sample account when no account exists yet.
            if (Account.current(context) != null || !AdditionalAccount.accounts(context).isEmpty()) return;
            Account account = new Account("demo://local/", "", "", true, false);
            JSONObject profile = account.toJson();
            // The account is named after the app's own label with a demo suffix.
            account.save(context, context.getApplicationInfo().loadLabel(
                    context.getPackageManager()) + " demo", profile, false);
            LibrarySync.startSyncNow(context, true);
        } catch (Exception ex) {
            Log.w("AutoDemo", "Could not prepare sample account", ex);
        }
    }
}
