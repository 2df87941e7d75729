/*
 * On TV, shows a centered 600dp panel with the provider account's display name, its status with an
 * optional expiry date, a masked account number, and three account action buttons. Other devices
 * are redirected to the mobile provider screen. Name, status and expiry come from the provider
 * preferences; the number comes from Account.current.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.LibraryUtils;
import app.ui.BaseActivity2;
import app.ui.RoundedBackground;
import app.ui.ProviderMenuAction;
import app.ui.DisplayUtil;
import app.ui.UiHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Provider account details and account actions. */
public class ProviderActivity extends BaseActivity2 {
    public static final int DEFAULT_CODE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-TV devices start the mobile screen and finish; the return keeps setupContent and the
        // layout from running.
        if (!LibraryUtils.isTelevision(this)) {
            startActivity(new Intent(this, MobileProviderActivity.class));
            finish();
            return;
        }
        setupContent();

        LinearLayout box = UiHelper.createColumn(this);
        box.setPadding(DisplayUtil.dpToPx(this, 30f), DisplayUtil.dpToPx(this, 24f),
            DisplayUtil.dpToPx(this, 30f), DisplayUtil.dpToPx(this, 26f));
        box.setBackground(new RoundedBackground(box, 26f, true));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            DisplayUtil.dpToPx(this, 600f), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        content.addView(box, params);

        TextView title = UiHelper.createTextView(this, "Provider account", 29, 0xFFF2F6FB);
        box.addView(title);
        UiHelper.addSpacer(box, 18);

        SharedPreferences prefs = LibraryUtils.getProviderPrefs(this, "nabawy_account");
        String name = prefs.getString("name", "Nexa TV");
        // A missing key and a stored empty name both fall back to the default title.
        TextView nameText = UiHelper.createTextView(this, name.isEmpty() ? "Nexa TV" : name, 22, 0xFFF2F6FB);
        box.addView(nameText);
        UiHelper.addSpacer(box, 8);

        String status = prefs.getString("status", "Connected");
        String expiry = prefs.getString("expiry", "");
        // Expiry is stored as epoch seconds and multiplied by 1000 for Date. A value that does not
        // parse throws, is ignored, and is shown as the raw stored text.
        try {
            if (!expiry.isEmpty()) {
                long seconds = Long.parseLong(expiry);
                expiry = new SimpleDateFormat("MMMM d, yyyy",
                    Locale.getDefault()).format(new Date(seconds * 1000L));
            }
        } catch (Exception ignored) { }
        TextView statusText = UiHelper.createTextView(this,
            status + (expiry.isEmpty() ? "" : " \u00b7 Expires " + expiry), 14, 0xFFC3D4E2);
        box.addView(statusText);

        UiHelper.addSpacer(box, 10);
        Account current = Account.current(this);
        // No account or a demo account yields an empty hint line.
        String number = current == null || current.demo ? "" : (String) current.username;
        // Numbers longer than 3 characters keep the first two and last two characters: "5551234"
        // becomes "55••••34". Shorter ones are shown whole.
        if (number.length() > 3) {
            number = number.substring(0, 2) + "••••" + number.substring(number.length() - 2);
        }
        TextView accountHint = UiHelper.createTextView(this, number, 14, 0xFFA8BDCF);
        box.addView(accountHint);

        UiHelper.addSpacer(box, 24);
        View changeProvider = UiHelper.createButton(this, "Change account", new ProviderMenuAction(this, 0));
        box.addView(changeProvider, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 43f)));
        UiHelper.addSpacer(box, 10);
        box.addView(UiHelper.createButton(this, "Clear watch history", new ProviderMenuAction(this, 1)),
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 43f)));
        UiHelper.addSpacer(box, 10);
        box.addView(UiHelper.createButton(this, "Remove all local data", new ProviderMenuAction(this, 2)),
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 43f)));
        // Initial focus goes to "Change account", the first button.
        changeProvider.requestFocus();
    }
}
