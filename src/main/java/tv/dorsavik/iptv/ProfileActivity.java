/*
 * Builds a profile picker and editor entirely in code, with no layout file. Each screen (picker,
 * manage mode, editor, delete confirmation) starts with showHeader, which replaces root and list;
 * addAvatarOption, addButton and addHorizontalRow then append to that list. The flags picking,
 * editing and deleting record which screen is up. closeScreen reads them to step back toward the
 * picker before leaving. The profile id and provider saved in onCreate let selectProfile choose
 * between simply finishing and relaunching home. applyInsets pads root for system bars and, while
 * editing, for the keyboard.
 */
package tv.dorsavik.iptv;

import app.details.DispatchTask;

import app.ui.ApiCompat;
import app.ui.LibraryUtils;
import app.ui.BaseActivity;
import app.ui.ClickDispatcher;
import app.ui.DeferredAction;
import app.ui.EditorActionListener;
import app.ui.FocusStyler;
import app.ui.InsetsListener;
import app.ui.KeyedEntry;
import app.ui.ProfileFocusListener;
import app.ui.ProfileInsetsListener;
import app.ui.ProfileMenuAction;
import app.ui.PrefsHelper;
import app.ui.RunnableClickListener;
import app.ui.DisplayUtil;
import app.ui.SpriteCircleView;
import app.ui.UiHelper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.nexa.offlinetest.R;

/**
 * "Who's watching?" picker and profile editor.
 */
public final class ProfileActivity extends BaseActivity {
    public static final int DEFAULT_CODE = 0;

    /**
     * Outer scroll view, rebuilt by every showHeader call; applyInsets returns early while it is
     * still null.
     */
    public ScrollView root;
    /**
     * Column that every add helper appends to; replaced on each screen, so views added before the
     * last showHeader are gone.
     */
    public LinearLayout list;
    /**
     * When true, showProfiles renders the manage variant: a different header, delete buttons on
     * each card, and a "Done" label. closeScreen clears it.
     */
    public boolean picking;
    /**
     * Set only by showEditor; while true, applyInsets measures keyboard overlap and closeScreen
     * returns to the picker.
     */
    public boolean editing;
    /**
     * Set by showDeleteConfirm; closeScreen checks it first, so back from the confirmation returns
     * to the picker without clearing picking.
     */
    public boolean deleting;
    /**
     * Avatar highlighted in the editor; it starts at the edited profile's avatar, or 0 when
     * creating.
     */
    public int avatarIndex;
    public EditText nameInput;
    public TextView errorView;
    /**
     * Null while creating a new profile; showDeleteConfirm reads its name and avatar, so it must
     * be set before that screen is shown.
     */
    public KeyedEntry editingProfile;
    /**
     * Active profile and provider captured once in onCreate, before any choice, so selectProfile
     * can tell whether anything changed.
     */
    public String startProfileId;
    public String startProvider;
    /**
     * Circle views of the current screen in creation order; showProfiles and showEditor clear it
     * before rebuilding.
     */
    public final ArrayList<SpriteCircleView> avatarViews = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the fullscreen window flag. On TV, showHeader hides the bars again through system
        // UI visibility flags instead.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (LibraryUtils.isTelevision(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Snapshot taken before showProfiles so that later selections compare against the state at
        // launch.
        startProfileId = PrefsHelper.getActiveId(this);
        startProvider = LibraryUtils.getActiveProvider(this);
        showProfiles();
    }

    /**
     * Back order: delete confirmation goes to the picker; the editor or manage mode goes to the
     * plain picker with picking cleared. A launch marked "choose_on_start" goes home instead of
     * finishing, so the user is never left without a screen.
     */
    @Override public final void closeScreen() {
        if (deleting) showProfiles();
        else if (editing || picking) {
            picking = false;
            showProfiles();
        } else if (getIntent().getBooleanExtra("choose_on_start", false)) launchHome();
        else finish();
    }

    public final void launchHome() {
        hideKeyboard();
        Intent intent = new Intent(this,
            LibraryUtils.isTelevision(this) ? HomeActivity.class : MobileActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task, so back from home cannot return to
        // this picker.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Rebuilds the picker from the stored profiles. It adds a card per profile, an add tile while
     * fewer than six exist, and three buttons. Focus goes to the active profile's card, or else to
     * the first card.
     */
    public final void showProfiles() {
        hideKeyboard();
        editing = false;
        deleting = false;
        avatarViews.clear();
        showHeader(picking ? "Manage profiles" : "Who\u2019s watching?",
            picking && LibraryUtils.isTelevision(this) ? "Choose a profile to edit. Use the trash icon to delete." : "");
        // TV puts every card in one horizontally scrolling row; other devices use centered rows of
        // two, created on demand.
        boolean tvPicker = LibraryUtils.isTelevision(this);
        LinearLayout row = tvPicker ? addHorizontalRow() : null;
        // Phone card width is half the screen minus 48dp, capped at 156. Example: 360dp wide gives
        // (360-48)/2 = 156; 300dp gives 126.
        int cardSize = tvPicker ? 116
            : Math.min(156, (getResources().getConfiguration().screenWidthDp - 48) / 2);
        View first = null;
        View active = null;
        int index = 0;
        for (final KeyedEntry profile : PrefsHelper.loadProfiles(this)) {
            // A new row starts at every even index, so profiles 0 and 1 share a row, 2 and 3 the
            // next, and so on.
            if (!tvPicker && index % 2 == 0) {
                row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER);
                list.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // The active id is read again for each profile, and the match decides both the
            // highlight and the initial focus.
            boolean current = profile.id.equals(PrefsHelper.getActiveId(this));
            LinearLayout card = addAvatarOption(row, profile.avatar, profile.name, current,
                new DispatchTask(this, profile, 20), cardSize);
            // In manage mode a 48dp delete target is overlaid on the card's top-right corner; it
            // has its own focus, click, content description and, on API 26+, tooltip.
            if (picking) {
                FrameLayout deleteBtn = new FrameLayout(this);
                deleteBtn.setContentDescription("Delete " + profile.name);
                deleteBtn.setFocusable(true);
                deleteBtn.setClickable(true);
                if (Build.VERSION.SDK_INT >= 26) {
                    deleteBtn.setTooltipText("Delete " + profile.name);
                }
                FrameLayout deleteFace = new FrameLayout(this);
                // The face copies the button's focused and pressed state, so its StateListDrawable
                // switches with the outer button.
                deleteFace.setDuplicateParentStateEnabled(true);
                GradientDrawable deleteNormal = UiHelper.createSolidBackground(this, 18, 0xFF342328);
                deleteNormal.setStroke(DisplayUtil.dpToPx(this, 1f), 0xFF86555B);
                // A StateListDrawable uses the first matching state set, so the empty catch-all
                // set must be added last or it would hide the focus and pressed colours.
                StateListDrawable deleteBg = new StateListDrawable();
                deleteBg.addState(new int[] { android.R.attr.state_focused },
                    UiHelper.createSolidBackground(this, 18, 0xFF88463F));
                deleteBg.addState(new int[] { android.R.attr.state_pressed },
                    UiHelper.createSolidBackground(this, 18, 0xFF88463F));
                deleteBg.addState(new int[] {}, deleteNormal);
                deleteFace.setBackground(deleteBg);
                ImageView deleteIcon = new ImageView(this);
                deleteIcon.setImageResource(R.drawable.ic_delete);
                deleteIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                deleteFace.addView(deleteIcon, new FrameLayout.LayoutParams(
                    DisplayUtil.dpToPx(this, 17f), DisplayUtil.dpToPx(this, 17f), Gravity.CENTER));
                deleteBtn.addView(deleteFace, new FrameLayout.LayoutParams(
                    DisplayUtil.dpToPx(this, 32f), DisplayUtil.dpToPx(this, 32f), Gravity.CENTER));
                deleteBtn.setOnClickListener(new ClickDispatcher(this, profile, 6));
                // The 48dp touch area centres a 32dp visible face and is shifted 4dp past the top
                // and right edges. It is added to child 0 of the card, which is the wrapper
                // FrameLayout that addAvatarOption creates first.
                FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(
                    DisplayUtil.dpToPx(this, 48f), DisplayUtil.dpToPx(this, 48f), Gravity.TOP | Gravity.RIGHT);
                deleteParams.topMargin = -DisplayUtil.dpToPx(this, 4f);
                deleteParams.rightMargin = -DisplayUtil.dpToPx(this, 4f);
                ((FrameLayout) card.getChildAt(0)).addView(deleteBtn, deleteParams);
            }
            // first and active are focus targets; if the list is empty both stay null and no focus
            // is requested.
            if (first == null) first = card;
            if (current) active = card;
            index++;
        }
        // Profiles are loaded again here. The add tile follows the same pairing rule: with 3
        // profiles, index is 3 (odd), so the tile joins the third profile's row; with 4 it starts
        // a new row.
        if (PrefsHelper.loadProfiles(this).size() < 6) {
            if (!tvPicker && index % 2 == 0) {
                row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER);
                list.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            addAvatarOption(row, -2, "Add profile", false, new ProfileMenuAction(this, 7), cardSize);
        }
        UiHelper.addSpacer(list, 14);
        // The label changes with picking, but both states send the same action code.
        addButton(picking ? "Done" : "Manage profiles", new ProfileMenuAction(this, 8));
        addButton("Provider account", new ProfileMenuAction(this, 9));
        addButton("Profile provider", new ProfileMenuAction(this, 0));
        if (active != null) active.requestFocus();
        else if (first != null) first.requestFocus();
    }

    /**
     * Shows the create or edit form. It has six avatar choices, a single-line name field limited
     * to 48 characters, an error line, and save, cancel and (only when editing) delete buttons.
     */
    public final void showEditor(KeyedEntry profile) {
        editingProfile = profile;
        editing = true;
        deleting = false;
        avatarIndex = profile == null ? 0 : profile.avatar;
        avatarViews.clear();
        showHeader(profile == null ? "Create your profile" : "Edit profile", "");
        LinearLayout avatarRow = addHorizontalRow();
        // The position in this array is the avatar number passed to both the circle view and its
        // selection action, so the order fixes which label belongs to which avatar.
        String[] labels = { "Blue", "Frog", "Sunny", "Pink", "Cloud", "Peach" };
        for (int i = 0; i < labels.length; i++) {
            // Only the current avatarIndex starts highlighted; cards are 90dp on TV and 82dp
            // elsewhere.
            addAvatarOption(avatarRow, i, labels[i], i == avatarIndex,
                new DeferredAction(this, i, 4), LibraryUtils.isTelevision(this) ? 90 : 82);
        }
        UiHelper.addSpacer(list, 12);
        nameInput = new EditText(this);
        nameInput.setSingleLine(true);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Done action, with extract and fullscreen keyboard modes turned off, so the field itself
        // stays visible while typing in landscape.
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        nameInput.setTextColor(Color.WHITE);
        nameInput.setTextSize(18f);
        nameInput.setHintTextColor(0xFFA9B9C9);
        nameInput.setHint("Profile name");
        nameInput.setContentDescription("Profile name");
        nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(48) });
        if (profile != null) Translation.setText(nameInput, profile.name);
        list.addView(nameInput, new LinearLayout.LayoutParams(
            DisplayUtil.dpToPx(this, 300f), DisplayUtil.dpToPx(this, 50f)));
        errorView = UiHelper.createTextView(this, "", 13, 0xFFFFB58E);
        errorView.setGravity(Gravity.CENTER);
        list.addView(errorView);
        TextView save = addButton("Save profile", new ProfileMenuAction(this, 1));
        // The editor-action listener is handed the save button, tying the keyboard's action key to
        // the form's save button.
        nameInput.setOnEditorActionListener(new EditorActionListener(this, save, 1));
        addButton("Cancel", new ProfileMenuAction(this, 2));
        if (profile != null) addButton("Delete profile", new ProfileMenuAction(this, 3));
        // The field takes focus but the soft input starts hidden; ADJUST_RESIZE shrinks the window
        // when the keyboard opens, and applyInsets measures that change.
        nameInput.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Switches to the confirmation screen for editingProfile; editing is cleared so applyInsets
     * stops keyboard padding and closeScreen takes the deleting branch.
     */
    public final void showDeleteConfirm() {
        hideKeyboard();
        deleting = true;
        editing = false;
        // When only one profile exists, the subtitle adds a sentence saying a fresh profile will
        // replace it.
        boolean last = PrefsHelper.loadProfiles(this).size() == 1;
        showHeader("Delete " + editingProfile.name + "?",
            "Deletes this profile\u2019s history and Favorites. "
                + (last ? "A fresh profile will replace it. " : "")
                + "Your provider stays connected.");
        list.addView(new SpriteCircleView(this, editingProfile.avatar),
            new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 80f), DisplayUtil.dpToPx(this, 80f)));
        UiHelper.addSpacer(list, 12);
        // Focus starts on "Keep profile", so an accidental confirm press does not delete anything.
        TextView keep = addButton("Keep profile", new ProfileMenuAction(this, 2));
        keep.requestFocus();
        TextView deleteBtn = addButton("Delete profile", new ProfileMenuAction(this, 4));
        deleteBtn.setTextColor(0xFFFFB4AB);
    }

    /**
     * The active id is written only when it differs. If the profile and provider both match the
     * launch snapshot and the launch was not "choose_on_start", the activity just finishes;
     * otherwise home is relaunched on a cleared task.
     */
    public final void selectProfile(String id) {
        if (!id.equals(PrefsHelper.getActiveId(this))) PrefsHelper.setActiveProfile(this, id);
        if (id.equals(startProfileId)
                && startProvider.equals(LibraryUtils.getActiveProvider(this))
                && !getIntent().getBooleanExtra("choose_on_start", false)) finish();
        else launchHome();
    }

    /**
     * Builds a focusable column card with avatarDp width: a square avatar avatarDp-16 dp on a side
     * inside a wrapper FrameLayout, then a spacer and a label. Example: 116 gives a 100dp circle.
     * The card is appended to row and its circle to avatarViews, and showProfiles relies on child
     * 0 being the wrapper.
     */
    public final LinearLayout addAvatarOption(LinearLayout row, int avatar, String label,
            boolean selected, Runnable action, int avatarDp) {
        LinearLayout card = UiHelper.createColumn(this);
        card.setGravity(Gravity.CENTER);
        card.setFocusable(true);
        card.setClickable(true);

        // The platform's default focus highlight is turned off on API 26+; focus styling comes
        // from ProfileFocusListener instead.
        if (Build.VERSION.SDK_INT >= 26) { ApiCompat.disableLinearFocusHighlight(card); }

        card.setPadding(DisplayUtil.dpToPx(this, 6f), DisplayUtil.dpToPx(this, 4f),
            DisplayUtil.dpToPx(this, 6f), DisplayUtil.dpToPx(this, 4f));
        card.setContentDescription(label);
        SpriteCircleView avatarView = new SpriteCircleView(this, avatar);
        avatarView.highlighted = selected;
        avatarView.invalidate();

        FrameLayout wrapper = new FrameLayout(this);
        // Clipping is off on both wrapper and card so the offset delete button and focus effects
        // can draw outside their bounds.
        wrapper.setClipChildren(false);
        card.setClipChildren(false);
        wrapper.addView(avatarView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        card.addView(wrapper, new LinearLayout.LayoutParams(
            DisplayUtil.dpToPx(this, avatarDp - 16), DisplayUtil.dpToPx(this, avatarDp - 16)));
        UiHelper.addSpacer(card, 10);

        // The selected card's label is white; the others use the muted blue-grey.
        TextView labelView = UiHelper.createTextView(this, label, 14, selected ? 0xFFFFFFFF : 0xFFA9B9C9);
        labelView.setGravity(Gravity.CENTER);
        // Labels wrap to at most two lines in a fixed 38dp height and end with an ellipsis, so
        // long names do not change the card height.
        labelView.setMaxLines(2);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(labelView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 38f)));
        row.addView(card, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, avatarDp),
            LinearLayout.LayoutParams.WRAP_CONTENT));

        card.setOnClickListener(new RunnableClickListener(action, 3));
        card.setOnFocusChangeListener(new ProfileFocusListener(this, avatar, selected, avatarView, labelView, card));
        avatarViews.add(avatarView);
        return card;
    }

    public final TextView addButton(String label, Runnable action) {
        TextView button = UiHelper.createButton(this, label, action);
        // The same drawable is passed to FocusStyler, which can restyle this background when focus
        // changes.
        GradientDrawable background = UiHelper.createSolidBackground(this, 12, 0xFF142132);
        background.setStroke(DisplayUtil.dpToPx(this, 1f), 0xFF35475A);
        button.setBackground(background);
        button.setOnFocusChangeListener(new FocusStyler(this, background, button, 2));
        // Buttons are 260dp wide, 44dp tall on TV or 48dp elsewhere, with a 12dp gap above.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            DisplayUtil.dpToPx(this, 260f), DisplayUtil.dpToPx(this, LibraryUtils.isTelevision(this) ? 44f : 48f));
        params.topMargin = DisplayUtil.dpToPx(this, 12f);
        list.addView(button, params);
        return button;
    }

    /**
     * Wraps a padded, centered row in a horizontal scroller added to list. fillViewport lets a
     * short row fill the width and centre its cards; a long row scrolls.
     */
    public final LinearLayout addHorizontalRow() {
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        scroller.setFillViewport(true);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(DisplayUtil.dpToPx(this, 5f), DisplayUtil.dpToPx(this, 5f),
            DisplayUtil.dpToPx(this, 5f), DisplayUtil.dpToPx(this, 5f));
        scroller.addView(row, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        list.addView(scroller, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Resets the whole content view, then adds the logo, the title and an optional subtitle. Every
     * screen must call this first, because it replaces root and list. On TV it sets immersive
     * flags that hide the bars; elsewhere it resets the flags to 0.
     */
    public final void showHeader(String title, String subtitle) {
        getWindow().getDecorView().setSystemUiVisibility(LibraryUtils.isTelevision(this)
            ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            : 0);
        root = new ScrollView(this);
        root.setFillViewport(true);
        root.setBackgroundColor(0xFF0B131F);
        CinemaDialog.panel(root);
        list = UiHelper.createColumn(this);
        list.setGravity(Gravity.CENTER);
        list.setPadding(DisplayUtil.dpToPx(this, 24f), DisplayUtil.dpToPx(this, 28f),
            DisplayUtil.dpToPx(this, 24f), DisplayUtil.dpToPx(this, 28f));
        root.addView(list, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Insets reach root through both an apply-insets listener and a global layout listener,
        // and are requested at once so the new root gets its padding.
        root.setOnApplyWindowInsetsListener(new InsetsListener(this, 1));
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ProfileInsetsListener(this));
        root.requestApplyInsets();
        if (LibraryUtils.isTelevision(this)) {
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.nabawy_icon);
            logo.setContentDescription("Nexa TV logo");
            int logoSize = DisplayUtil.dpToPx(this, 56f);
            list.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));
        } else {
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.nabawy_icon);
            logo.setBackground(LibraryUtils.createRoundedBackground(this, 8, false, true));
            logo.setContentDescription("Nexa TV logo");
            list.addView(logo, new LinearLayout.LayoutParams(
                DisplayUtil.dpToPx(this, 56f), DisplayUtil.dpToPx(this, 56f)));
        }
        UiHelper.addSpacer(list, 20);
        TextView heading = UiHelper.createTextView(this, title, LibraryUtils.isTelevision(this) ? 32 : 28, 0xFFF2F6FB);
        heading.setGravity(Gravity.CENTER);
        list.addView(heading);
        UiHelper.addSpacer(list, 8);
        TextView detail = UiHelper.createTextView(this, subtitle, 14, 0xFFA9B9C9);
        detail.setGravity(Gravity.CENTER);
        // The subtitle view is always created but only added when the text is non-empty, so an
        // empty subtitle leaves just the spacers.
        if (!subtitle.isEmpty()) list.addView(detail);
        UiHelper.addSpacer(list, 24);
    }

    /**
     * Computes padding for root: keyboard overlap while editing, plus system bar and cutout insets
     * on non-TV devices.
     */
    public final void applyInsets(WindowInsets insets) {
        if (root == null) return;
        // Part of the screen covered by the keyboard while the name is being edited.
        int bottom = 0;
        // bottomEdge is root's bottom in screen coordinates. On API 30+ with a reported IME inset,
        // overlap is bottomEdge minus (screen bottom minus IME height): root ending at 2000 on a
        // 2000px screen with an 800px keyboard gives 800. Otherwise the visible display frame is
        // used.
        if (editing && nameInput != null) {
            int[] loc = new int[2];
            root.getLocationOnScreen(loc);
            int bottomEdge = loc[1] + root.getHeight();
            Rect frame = new Rect();
            root.getWindowVisibleDisplayFrame(frame);
            int obscured;
            if (Build.VERSION.SDK_INT >= 30 && insets != null) {
                Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
                int screenH = getWindowManager().getCurrentWindowMetrics().getBounds().bottom;
                obscured = imeInsets.bottom > 0
                    ? Math.max(0, bottomEdge - (screenH - imeInsets.bottom))
                    : Math.max(0, bottomEdge - frame.bottom);
            } else {
                obscured = Math.max(0, bottomEdge - frame.bottom);
            }
            // Overlaps under 80dp are ignored, so small gaps are not treated as a keyboard.
            if (obscured >= DisplayUtil.dpToPx(this, 80f)) bottom = obscured;
        }
        int left = 0, top = 0, right = 0, paddingBottom = bottom;
        // On non-TV devices, left, top and right come from system bars and cutouts. The bottom
        // takes the larger of keyboard overlap and bar inset, so the two are not added together.
        if (!LibraryUtils.isTelevision(this) && insets != null) {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
                left = bars.left;
                top = bars.top;
                right = bars.right;
                paddingBottom = Math.max(bottom, bars.bottom);
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                paddingBottom = Math.max(bottom, insets.getSystemWindowInsetBottom());
            }
        }
        // Padding is written only when at least one side differs from the current value.
        if (root.getPaddingLeft() != left || root.getPaddingTop() != top
                || root.getPaddingRight() != right || root.getPaddingBottom() != paddingBottom) {
            root.setPadding(left, top, right, paddingBottom);
        }
        // While editing with the keyboard up (measured overlap, or IME visible on API 30+), an
        // action is posted to root's queue so it runs after the current pass.
        if (editing && nameInput != null && (bottom > 0 || (insets != null
                && Build.VERSION.SDK_INT >= 30 && insets.isVisible(WindowInsets.Type.ime()))))
            root.post(new ProfileMenuAction(this, 6));
    }

    /**
     * Does nothing before any editor has been built. nameInput is never cleared here, so later
     * calls use the last field created.
     */
    public final void hideKeyboard() {
        if (nameInput == null) return;
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }
}
