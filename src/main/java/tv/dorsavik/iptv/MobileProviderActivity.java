/*
 * Builds the handheld provider-account screen entirely in code after two redirects. Television
 * devices and users without a current Account are sent elsewhere before any layout is made.
 * Otherwise a dark column with inset padding holds a header (back button and title) and a weighted
 * ScrollView. The scroll area shows a card with the provider's name, status and optional expiry,
 * read from the "nabawy_account" provider preferences, followed by two full-width buttons. Every
 * action is handed to ProviderMenuAction2 with a code: 0 for back, 1 for change provider and 2 for
 * clear history.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.BaseActivity;
import app.ui.DisplayUtil;
import app.ui.LibraryUtils;
import app.ui.ProviderMenuAction2;
import app.ui.UiHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * Handheld provider account screen. Television devices are sent to
 * ProviderActivity, signed-out users to SignInActivity.
 */
public final class MobileProviderActivity extends BaseActivity {
  public static final int STABLE = 0;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The redirect checks run before setContentView, so a redirected instance never builds its UI;
    // the return is needed because finish does not end onCreate.
    if (LibraryUtils.isTelevision(this)) {
      startActivity(new Intent(this, ProviderActivity.class));
      finish();
      return;
    }
    Account account = Account.current(this);
    if (account == null) {
      startActivity(new Intent(this, SignInActivity.class));
      finish();
      return;
    }

    LinearLayout root = UiHelper.createColumn(this);
    root.setTag("mobile-provider-account");
    root.setBackgroundColor(0xFF101114);
    // Left, top, right and bottom padding of 20, 16, 20 and 24dp, leaving extra room at the
    // bottom.
    root.setPadding(
        DisplayUtil.dpToPx(this, 20f),
        DisplayUtil.dpToPx(this, 16f),
        DisplayUtil.dpToPx(this, 20f),
        DisplayUtil.dpToPx(this, 24f));
    // Wrap the column so it respects the system window insets.
    android.widget.FrameLayout screen = new android.widget.FrameLayout(this);
    screen.setFitsSystemWindows(true);
    screen.setBackgroundColor(0xFF101114);
    screen.addView(root, new android.widget.FrameLayout.LayoutParams(-1, -1));
    setContentView(screen);

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    // Code 0 is the back action; codes 1 and 2 are used by the buttons further down.
    View backButton = UiHelper.createIconButton(this, "back", "Back", new ProviderMenuAction2(this, 0));
    // Touch layout: no focus styling, a rounded background instead.
    backButton.setOnFocusChangeListener(null);
    backButton.setBackground(LibraryUtils.createRoundedBackground(this, 24, false, true));
    header.addView(backButton, new LinearLayout.LayoutParams(
        DisplayUtil.dpToPx(this, 48f), DisplayUtil.dpToPx(this, 48f)));
    TextView title = UiHelper.createTextView(this, "Provider account", 18, 0xFFF2F6FB);
    title.setPadding(DisplayUtil.dpToPx(this, 14f), 0, 0, 0);
    // A width of 0 with weight 1 gives the title all the header width left beside the 48dp back
    // button.
    header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
    root.addView(header);

    android.widget.ScrollView content = new android.widget.ScrollView(this);
    content.setVerticalScrollBarEnabled(false);
    LinearLayout.LayoutParams contentParams =
        new LinearLayout.LayoutParams(-1, 0, 1f);
    contentParams.topMargin = DisplayUtil.dpToPx(this, 28f);
    root.addView(content, contentParams);
    LinearLayout body = UiHelper.createColumn(this);
    content.addView(body);

    LinearLayout card = UiHelper.createColumn(this);
    int pad = DisplayUtil.dpToPx(this, 20f);
    card.setPadding(pad, DisplayUtil.dpToPx(this, 22f), DisplayUtil.dpToPx(this, 20f), DisplayUtil.dpToPx(this, 22f));
    card.setBackground(LibraryUtils.createRoundedBackground(this, 22, false, true));

    // Defaults apply when a key is absent: "My provider" for the name and "Connected" for the
    // status.
    SharedPreferences metadata = LibraryUtils.getProviderPrefs(this, "nabawy_account");
    String providerName = metadata.getString("name", "My provider");
    // Full width and wrap-content height, applied when the card is added to the body below.
    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
    TextView providerLabel = UiHelper.createTextView(this, providerName, 21, 0xFFF2F6FB);
    card.addView(providerLabel);

    UiHelper.addSpacer(card, 10);
    String status = metadata.getString("status", "Connected");
    card.addView(UiHelper.createTextView(this, status, 14, 0xFFB5BBC4));

    // Expiry is stored as seconds in a string and converted to milliseconds, so "90" becomes
    // 90000. An empty or non-numeric value throws NumberFormatException and is skipped. Zero or
    // negative values are skipped as well.
    String expiry = metadata.getString("expiry", "");
    try {
      long millis = Long.parseLong(expiry) * 1000L;
      if (millis > 0) {
        UiHelper.addSpacer(card, 6);
        java.util.Date date = new java.util.Date(millis);
        // Uses the default date style for the device locale.
        String formatted = java.text.DateFormat.getDateInstance().format(date);
        card.addView(UiHelper.createTextView(this, "Expires " + formatted, 13, 0xFFB5BBC4));
      }
    } catch (NumberFormatException ignored) {}

    body.addView(card, cardParams);

    UiHelper.addSpacer(body, 20);
    TextView changeButton = UiHelper.createButton(this, "Change provider", new ProviderMenuAction2(this, 1));
    changeButton.setTextSize(15);
    changeButton.setTextColor(0xFF101114);
    // The focus listener is cleared so the colours and background set here are not overwritten on
    // focus changes.
    changeButton.setOnFocusChangeListener(null);
    changeButton.setBackground(LibraryUtils.createGradientBackground(this));
    body.addView(changeButton, new LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(this, 52f)));

    UiHelper.addSpacer(body, 12);
    // Code 2 is the clear-history action.
    TextView clearHistoryButton = UiHelper.createButton(this, "Clear watch history", new ProviderMenuAction2(this, 2));
    clearHistoryButton.setTextSize(14);
    clearHistoryButton.setOnFocusChangeListener(null);
    clearHistoryButton.setTextColor(0xFFFFFFFF);
    clearHistoryButton.setBackground(LibraryUtils.createRoundedBackground(this, 18, false, true));
    body.addView(clearHistoryButton, new LinearLayout.LayoutParams(
        -1, DisplayUtil.dpToPx(this, 52f)));
  }

}
