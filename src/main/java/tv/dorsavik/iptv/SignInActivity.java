/*
 * Shows the provider sign-in screen in one of three modes: a menu of sign-in methods, a
 * server-details form, or an account-link form. Each screen switch cancels any QR pairing, bumps
 * attemptId, and clears and rebuilds the layout through resetLayout. The focusable views go into
 * focusables in the order they appear, and assignFocusChain then links them. On a television the
 * menu also shows a QR panel; its PairingClient runs on a shared executor, is started by
 * showProviderMenu or onStart, and is closed on stop, destroy or any screen change. submit checks
 * the form and passes an Account and the current attempt number to a background task.
 */
package tv.dorsavik.iptv;

import app.details.ProviderSource;

import app.ui.EditorActionHandler;
import app.ui.LibraryUtils;
import app.ui.Account;
import app.ui.StartupIntro;
import app.ui.StreamState;
import app.ui.QrPairTask;
import app.ui.PairingClient;
import app.ui.UiUpdateRunnable;
import app.ui.ApiCompat;
import app.ui.OptionFocusListener;
import app.ui.BaseActivity2;
import app.ui.RoundedBackground;
import app.ui.SceneBackgroundView;
import app.ui.DisplayUtil;
import app.ui.IconView;
import app.ui.UiHelper;
import app.ui.FocusChangeDispatcher;
import app.ui.FocusChangeHandler;
import app.ui.FocusKeyListener2;
import app.ui.SignInTask;
import app.ui.RunnableClickListener;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import tv.nexa.offlinetest.R;

public class SignInActivity extends BaseActivity2 {
    /**
     * Values for mode. FORM and LINK_FORM differ only in which fields showForm builds and which
     * parser submit uses.
     */
    public static final int METHODS = 0, FORM = 1, LINK_FORM = 2;
    public static final int initialMode = METHODS;

    public EditText nameField, serverField, userField, passwordField, linkField;
    public TextView errorText, signInButton;
    /**
     * attemptId grows on every screen change, on destroy and on submit. submit passes its value on
     * as a token, so any later change leaves an earlier token out of date.
     */
    public int mode = METHODS, attemptId;
    /**
     * Set while a sign-in is running and blocks repeat submits. Rebuilding a screen clears it.
     */
    public boolean connecting;
    /**
     * The focus order of the current screen. The add methods fill it in the order views are
     * created, and resetLayout clears it.
     */
    public final ArrayList<View> focusables = new ArrayList<>();
    /**
     * Null whenever no pairing is running; cancelPairing closes it and sets it back to null.
     */
    public PairingClient pollTask;
    /**
     * Only created by a television menu and not cleared on leaving the menu, so startPairing and
     * onStart also check mode.
     */
    public ImageView qrImage;
    public TextView qrStatus;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TV devices use landscape with the QR pairing panel.
        if (LibraryUtils.isTelevision(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // On phones the layout is padded to stay clear of the system bars.
            root.setFitsSystemWindows(true);
        }
        // Keeps the keyboard closed when the screen opens. When the keyboard does open, the window
        // resizes so the scroll view can bring the lower fields into view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The menu is built before StartupIntro.show is called.
        showProviderMenu();
        StartupIntro.show(this);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Swallow the Menu key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Restarts pairing after onStop closed it. The null check prevents a second start right
        // after onCreate, whose menu already started one.
        if (mode == METHODS && qrImage != null && pollTask == null) startPairing();
    }

    @Override
    public final void onStop() {
        cancelPairing();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        cancelPairing();
        // Bumping attemptId here leaves any running token out of date once the activity is gone.
        attemptId += 1;
        super.onDestroy();
    }

    public final void showProviderMenu() {
        cancelPairing();
        // mode is set before resetLayout, which reads it to choose the back button and the card
        // background.
        mode = METHODS;
        connecting = false;
        attemptId += 1;
        LinearLayout card = resetLayout();
        card.addView(UiHelper.createTextView(this, "Connect your provider", 23, 0xFFF2F6FB));
        UiHelper.addSpacer(card, 18);
        addMethodRow(card, "server", "Server details", new SignInTask(this, 5));
        UiHelper.addSpacer(card, 10);
        addMethodRow(card, "link", "Xtream account link", new SignInTask(this, 6));
        UiHelper.addSpacer(card, 15);
        addActionButton(card, "Try demo", new SignInTask(this, 7), 13);
        UiHelper.addSpacer(card, 15);
        addActionButton(card, "Privacy & terms", new SignInTask(this, 8), 11);
        PlaylistScreen.show(this, card);
        if (LibraryUtils.isTelevision(this)) {
            // On a television the card leaves its parent and sits in a horizontal row beside a QR
            // column. A view with a parent cannot be added elsewhere, hence removeView first.
            LinearLayout layout = (LinearLayout) card.getParent();
            layout.removeView(card);
            LinearLayout pairing = new LinearLayout(this);
            pairing.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(pairing, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The card is 370dp wide and the QR column 265dp; both take the height of their
            // content.
            pairing.addView(card, new LinearLayout.LayoutParams(dp(370),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout side = UiHelper.createColumn(this);
            side.setGravity(Gravity.CENTER);
            side.setPadding(dp(20), 0, 0, 0);
            pairing.addView(side, new LinearLayout.LayoutParams(dp(265),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            side.addView(UiHelper.createTextView(this, "Sign in with your phone",
                    17, 0xFFF2F6FB));
            UiHelper.addSpacer(side, 10);
            qrImage = new ImageView(this);
            qrImage.setContentDescription("Scan this QR code with your phone to connect your provider");
            qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            side.addView(qrImage, new LinearLayout.LayoutParams(dp(182), dp(182)));
            qrStatus = UiHelper.createTextView(this, "Creating a private code…", 11, 0xFFB9CBD8);
            qrStatus.setGravity(Gravity.CENTER);
            side.addView(qrStatus, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(43)));
            addActionButton(side, "New code", new SignInTask(this, 0), 11);
            PlaylistScreen.pairWebsite(this, side);
            startPairing();
        }
        assignFocusChain();
        PlaylistScreen.gridFocus(this);
        // addMethodRow has already added a row, so the list is not empty, and focus starts on its
        // first entry.
        focusables.get(0).requestFocus();
    }

    /**
     * Builds a 58dp focusable row with an icon, the label and an arrow, and runs action on click.
     * The row is appended to focusables so it joins the focus chain.
     */
    public final void addMethodRow(LinearLayout parent, String iconName, String label,
                              final Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), 0, dp(13), 0);
        row.setFocusable(true);
        row.setClickable(true);
        row.setContentDescription(label);
        row.setBackground(LibraryUtils.isTelevision(this)
                ? new RoundedBackground(row, 16, false)
                : LibraryUtils.createRoundedBackground(this, 16, false, true));
        IconView icon = new IconView(this, iconName);
        row.addView(icon, new LinearLayout.LayoutParams(dp(23), dp(23)));
        LinearLayout text = UiHelper.createColumn(this);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(15);
        row.addView(text, textParams);
        TextView title = UiHelper.createTextView(this, label, 14, 0xFFF2F6FB);
        text.addView(title);
        IconView arrow = new IconView(this, "back");
        // The back icon, turned half a turn, points forward.
        arrow.setRotation(180);
        row.addView(arrow, new LinearLayout.LayoutParams(dp(16), dp(16)));
        row.setOnFocusChangeListener(new OptionFocusListener(this, row, title, icon, arrow));
        row.setOnClickListener(new RunnableClickListener(action, 5));
        parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
        focusables.add(row);
    }

    public final void showForm(boolean link) {
        cancelPairing();
        // Focus order on a form: back button, name, then the link field or server, username and
        // password, then Sign in and the privacy button.
        mode = link ? LINK_FORM : FORM;
        connecting = false;
        attemptId += 1;
        LinearLayout card = resetLayout();
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        View back = UiHelper.createIconButton(this, "back", "Login methods", new SignInTask(this, 1));
        top.addView(back, new LinearLayout.LayoutParams(dp(30), dp(30)));
        focusables.add(back);
        TextView title = UiHelper.createTextView(this, link ? "Xtream account link" : "Server details", 18, 0xFFF2F6FB);
        title.setPadding(dp(12), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(top);
        UiHelper.addSpacer(card, 17);
        nameField = addInputField(card, "Account name (optional)", false, false);
        // Link mode builds only the name and link fields, and server mode builds server, username
        // and password. submit reads whichever set matches mode.
        if (link) linkField = addInputField(card, "Xtream account link", true, true);
        else {
            serverField = addInputField(card, "Server URL", false, true);
            userField = addInputField(card, "Username", false, false);
            passwordField = addInputField(card, "Password", true, false);
        }
        UiHelper.addSpacer(card, 8);
        signInButton = UiHelper.createButton(this, "Sign in", new SignInTask(this, 2));
        // On phones the button drops its focus styling and gets dark text on a gradient.
        if (!LibraryUtils.isTelevision(this)) {
            signInButton.setOnFocusChangeListener(null);
            signInButton.setTextColor(0xFF101114);
            signInButton.setBackground(LibraryUtils.createGradientBackground(this));
        }
        signInButton.setTextSize(13);
        signInButton.setPadding(dp(12), 0, dp(12), 0);
        card.addView(signInButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        focusables.add(signInButton);
        UiHelper.addSpacer(card, 10);
        addActionButton(card, "Privacy & terms", new SignInTask(this, 3), 11);
        errorText = UiHelper.createTextView(this, "", 11, 0xFFC4D6E2);
        errorText.setMinHeight(dp(16));
        errorText.setMaxLines(2);
        card.addView(errorText);
        PlaylistScreen.setupForm(this);
        // Runs after every field and button is added, since the chain is built from focusables as
        // it stands. Focus then starts on the link or server field, skipping the optional name.
        assignFocusChain();
        (link ? linkField : serverField).requestFocus();
    }

    /**
     * Creates a 48dp single-line field with an 8dp bottom margin, adds it to parent and appends it
     * to focusables. The flags set which keyboard variant it uses.
     */
    public final EditText addInputField(LinearLayout parent, String hint, boolean secret, boolean uri) {
        EditText field = new EditText(this);
        field.setTextSize(13);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setTextColor(0xFFFFFFFF);
        field.setHintTextColor(0xFF9EB4C5);
        field.setSingleLine(true);
        // With saving turned off, Android does not restore the typed text when the activity is
        // recreated.
        field.setSaveEnabled(false);
        // Autofill exists only from API 26, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompat.disableAutofill(field);
        }
        field.setPadding(dp(13), 0, dp(13), 0);
        // A secret field takes the password type even when uri is set, so the link field is a
        // password field. A plain field only gets the no-suggestions flag.
        int inputType = secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | (uri ? InputType.TYPE_TEXT_VARIATION_URI
                : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setInputType(inputType);
        field.setBackground(LibraryUtils.isTelevision(this)
                ? new RoundedBackground(field, 13, false)
                : LibraryUtils.createRoundedBackground(this, 13, false, true));
        field.setOnFocusChangeListener(new FocusChangeDispatcher(12, this));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.bottomMargin = dp(8);
        parent.addView(field, params);
        focusables.add(field);
        return field;
    }

    /**
     * Height is 38dp for text sizes above 11 ("Try demo" at 13) and 30dp otherwise.
     */
    public final void addActionButton(LinearLayout parent, String text, Runnable action, int textSize) {
        TextView button = UiHelper.createTextView(this, text, textSize, 0xFFC6D6E2);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setFocusable(true);
        button.setClickable(true);
        button.setContentDescription(text);
        button.setOnFocusChangeListener(new FocusChangeHandler(this, button, 5));
        button.setOnClickListener(new RunnableClickListener(action, 6));
        parent.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(textSize > 11 ? 38 : 30)));
        focusables.add(button);
    }

    /**
     * Empties root and focusables, then adds a scroll column with the logo and an empty card sized
     * to the screen. Callers must set mode first and add their views after this call.
     */
    public final LinearLayout resetLayout() {
        boolean television = LibraryUtils.isTelevision(this);
        root.removeAllViews();
        if (television) root.addView(new SceneBackgroundView(this),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        else {
            root.setTag("mobile-provider-sign-in");
            root.setBackgroundColor(0xFF101114);
        }
        focusables.clear();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout content = UiHelper.createColumn(this);
        content.setGravity(television ? Gravity.CENTER : Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(18), dp(television ? 18 : 24), dp(18), dp(18));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // On phones, the provider menu offers a back control when an account already exists.
        if (!television && mode == METHODS
                && Account.current(this) != null) {
            View back = UiHelper.createIconButton(this, "back", "Back",
                    new SignInTask(this, 4));
            back.setOnFocusChangeListener(null);
            back.setBackground(LibraryUtils.createRoundedBackground(this, 24, false, true));
            LinearLayout.LayoutParams backParameters = new LinearLayout.LayoutParams(
                    dp(48), dp(48));
            backParameters.gravity = Gravity.LEFT;
            content.addView(back, backParameters);
        }
        ImageView logo = new ImageView(this);
        // getIdentifier returns 0 when no drawable has that name; the logo is then left empty.
        int logoId = getResources().getIdentifier("nabawy_icon", "drawable", getPackageName());
        if (logoId != 0) {
            logo.setImageResource(!LibraryUtils.isTelevision(this) ? R.drawable.nabawy_icon : logoId);
        }
        if (!LibraryUtils.isTelevision(this)) {
            logo.setBackground(LibraryUtils.createRoundedBackground(this, 14, false, true));
        }
        content.addView(logo, new LinearLayout.LayoutParams(
                dp(television ? 52 : 36), dp(television ? 52 : 36)));
        UiHelper.addSpacer(content, 8);
        TextView title = UiHelper.createTextView(this, "Nexa TV Test", 18, 0xFFF2F6FB);
        title.setGravity(Gravity.CENTER);
        // The title is shown only on a television, but the spacer below is added either way.
        if (television) content.addView(title);
        UiHelper.addSpacer(content, 17);
        LinearLayout card = UiHelper.createColumn(this);
        card.setPadding(dp(20), dp(18), dp(20), dp(16));
        // The method menu's card has no background; only the forms get one.
        if (mode != METHODS) {
            Drawable background;
            if (television) {
                RoundedBackground glow = new RoundedBackground(card, 21, true);
                background = glow;
                glow.pressed = true;
            } else {
                background = LibraryUtils.createRoundedBackground(this, 21, false, true);
            }
            card.setBackground(background);
        }
        // The card width is 370dp or the screen width less 48dp, whichever is smaller. A screen
        // 720px wide at density 2.0 gives min(740, 624) = 624.
        int cardWidth = Math.min(dp(370), getResources().getDisplayMetrics().widthPixels - dp(48));
        content.addView(card, new LinearLayout.LayoutParams(cardWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    public final void assignFocusChain() {
        // Fresh ids are needed because the next-focus setters take ids, not views.
        for (View view : focusables) view.setId(View.generateViewId());
        for (int index = 0; index < focusables.size(); index += 1) {
            View view = focusables.get(index);
            // Clamped at the ends: the first view's up target and the last view's down target are
            // the views themselves, so focus stays in the chain. With three views, view 0 moves
            // down to 1 and view 2 moves down to itself.
            View nextView = focusables.get(Math.min(focusables.size() - 1, index + 1));
            View previousView = focusables.get(Math.max(0, index - 1));
            view.setNextFocusUpId(previousView.getId());
            view.setNextFocusDownId(nextView.getId());
            view.setNextFocusForwardId(nextView.getId());
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                // A field followed by another field gets Next. A field followed by a button gets
                // Done, as the password field before Sign in does.
                boolean next = nextView instanceof EditText;
                field.setImeOptions((next ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE)
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                field.setOnEditorActionListener(new EditorActionHandler(this, next, nextView));
            } else {
                // The view's existing listener is handed to the new FocusChangeHandler, which
                // takes its place on the view.
                View.OnFocusChangeListener originalListener = view.getOnFocusChangeListener();
                view.setOnFocusChangeListener(new FocusChangeHandler(
                        this, originalListener, 4));
            }
            // Each key listener gets the whole list and its own index within it.
            view.setOnKeyListener(new FocusKeyListener2(focusables, index, 1));
        }
    }

    public final void startPairing() {
        // Any running pairing is closed first, so at most one PairingClient is held. On a phone or
        // a form screen the method stops here.
        cancelPairing();
        if (qrImage == null || mode != METHODS) return;
        // Clears the old code so a stale QR image is not shown while a new one is made.
        qrImage.setImageDrawable(null);
        Translation.setText(qrStatus, "Creating a private code…");
        pollTask = new PairingClient(new ProviderSource(this));
        PairingClient.executor.execute(new QrPairTask(pollTask, 0));
    }

    public final void cancelPairing() {
        if (pollTask != null) {
            // The client is closed before its reference is dropped; the null lets onStart and
            // startPairing tell that none is running.
            pollTask.close();
            pollTask = null;
        }
    }

    @Override
    public final void closeScreen() {
        // Back from a form returns to the menu. From the menu it finishes when an account exists;
        // otherwise the task goes to the back without finishing.
        if (mode != METHODS) showProviderMenu();
        else if (Account.current(this) != null) finish();
        else showStartScreen();
    }

    /** Back at the method menu with no account: the device's start screen comes forward. */
    public final void showStartScreen() {
        moveTaskToBack(true);
    }

    public final void submit() {
        // Ignored while a sign-in is running.
        if (connecting) return;
        hideKeyboard();
        StreamState state;
        try {
            // A malformed link or server entry raises IllegalArgumentException. Its message goes
            // into errorText and the method returns without connecting.
            state = mode == LINK_FORM
                    ? StreamState.fromLink(linkField.getText().toString())
                    : StreamState.create(serverField.getText().toString(),
                    userField.getText().toString(), passwordField.getText().toString());
        } catch (IllegalArgumentException invalid) {
            Translation.setText(errorText, invalid.getMessage());
            return;
        }
        if (connecting) return;
        String name = nameField.getText().toString().trim();
        // A pre-increment, so the token equals the new attemptId, and any later screen change
        // makes it out of date.
        int token = ++attemptId;
        // The parsed server is normalised before the Account is built from it and from the parsed
        // username and password.
        String server = StreamState.normalizeServerUrl((String) state.primary);
        Account account = new Account(server, (String) state.secondary, (String) state.tertiary, false, true);
        // Set just before the background task starts. In this class only a screen rebuild clears
        // it again.
        connecting = true;
        Translation.setText(signInButton, "Connecting…");
        Translation.setText(errorText, "Connecting…");
        // The name may be empty after trimming and is passed on as it is, with the account and the
        // token.
        UiHelper.loaderPool.execute(new UiUpdateRunnable(this, account, token, name));
    }

    public final void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the root view's window token, so it hides the keyboard open for this window.
        manager.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    /**
     * Converts a dp value to pixels through DisplayUtil.dpToPx; every size on this screen passes
     * through it.
     */
    public final int dp(int value) {
        // Reads ViewFactory's shared pool; the value is unused.
        ExecutorService loaderPool = UiHelper.loaderPool;
        return DisplayUtil.dpToPx(this, value);
    }
}
