/*
 * Shows an on-screen search keyboard in a small panel at the right of the screen and types into a
 * given EditText. The code replaces the system soft keyboard. `install` hooks the field so that
 * each click builds a fresh instance. That instance reads the saved layout language, calls
 * `render` to build the key grid and then shows the dialog. Every key press edits the EditText
 * directly. A TextWatcher copies each change back into the preview line at the top of the panel.
 * Switching shift or language rebuilds the whole grid through `render`, and the language choice is
 * saved for the next opening.
 */
package tv.dorsavik.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public final class SearchKeyboard {
    /**
     * NAMES, CODES and ROWS are parallel arrays indexed by `language`, so a new layout needs an
     * entry at the same index in all three. Index 4 is also treated as right-to-left in `render`.
     */
    private static final String[] NAMES = {"English", "Français", "Deutsch", "Español", "العربية", "Türkçe"};
    private static final String[] CODES = {"en", "fr", "de", "es", "ar", "tr"};
    private static final String[][] ROWS = {
        {"qwertyuiop", "asdfghjkl", "zxcvbnm"},
        {"azertyuiop", "qsdfghjklm", "wxcvbn", "éèêëàâùûçôîïœæÿ"},
        {"qwertzuiop", "asdfghjkl", "yxcvbnm", "äöüß"},
        {"qwertyuiop", "asdfghjklñ", "zxcvbnm", "áéíóúü¿¡"},
        {"ضصثقفغعهخحج", "شسيبلاتنمكط", "ئءؤرلاىةوزظ", "دذأإآؤئ"},
        {"qwertyuıopğü", "asdfghjklşi", "zxcvbnmöç"}
    };
    private final EditText input;
    private final Dialog dialog;
    private final LinearLayout root;
    /**
     * Mirrors the EditText into the preview TextView. It writes into whatever `value` currently
     * points to, so it keeps working after `render` replaces the preview.
     */
    private final TextWatcher watcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            if (value != null) value.setText(sequence);
        }
        public void afterTextChanged(Editable editable) {}
    };
    private TextView value;
    private Button languageButton;
    private Button shiftButton;
    private int language;
    private boolean shifted;

    /**
     * An unknown or missing saved code leaves `language` at 0, the first layout. The panel styling
     * is set here once; `render` only fills `root`.
     */
    private SearchKeyboard(EditText input) { this.input = input; SharedPreferences preferences = input.getContext().getSharedPreferences("zivora_keyboard", Context.MODE_PRIVATE); String saved = preferences.getString("language", "en"); for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(saved)) language = i; dialog = new Dialog(input.getContext()); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); root = new LinearLayout(input.getContext()); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(12), dp(10), dp(12), dp(10)); GradientDrawable background = new GradientDrawable(); background.setColor(0xFF242830); background.setCornerRadius(dp(14)); background.setStroke(dp(1), 0xFFB6283F); root.setBackground(background); }
    /**
     * The system soft keyboard is suppressed for the field, and for the whole window when the
     * context is an Activity. Because each click builds a new instance, shift always starts off
     * and the language is re-read from preferences.
     */
    public static void install(EditText input) { input.setShowSoftInputOnFocus(false); if (input.getContext() instanceof Activity) ((Activity) input.getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); input.setOnClickListener(view -> new SearchKeyboard(input).show()); }
    /**
     * Posting defers the check until after the pending layout pass. The keyboard then opens only
     * if the field is visible and already focused.
     */
    public static void openWhenReady(EditText input) { input.post(() -> { if (input.isShown() && input.hasFocus()) input.performClick(); }); }
    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; at density 1.33, 12 dp gives 15.96
     * + 0.5 = 16.46, which becomes 16 px.
     */
    private int dp(int value) { return (int) (value * input.getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * `render` must run before `setContentView` so that `languageButton` exists for the delayed
     * focus request. The watcher is removed on dismiss so the field stops updating this instance's
     * preview. The window width is half the screen width, for example 960 px on a 1920 px display.
     * The panel is placed 12 dp in from the right edge.
     */
    private void show() { render(); dialog.setContentView(root); Window window = dialog.getWindow(); if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); input.addTextChangedListener(watcher); dialog.setOnDismissListener(dialogInterface -> input.removeTextChangedListener(watcher)); dialog.show(); languageButton.postDelayed(() -> languageButton.requestFocus(), 200); if (window != null) { window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(0f); window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); WindowManager.LayoutParams params = window.getAttributes(); params.x = dp(12); window.setAttributes(params); window.setLayout((int) (input.getResources().getDisplayMetrics().widthPixels * 0.5f), WindowManager.LayoutParams.WRAP_CONTENT); } }
    /**
     * The focused state is added first because a StateListDrawable uses the first matching entry,
     * and the empty state array is the fallback. Minimum widths and padding are zeroed so that
     * layout weights alone size the keys.
     */
    private Button button(String label, Runnable action) { Button button = new Button(input.getContext()); button.setText(label); button.setAllCaps(false); button.setTextSize(14); button.setTextColor(Color.WHITE); GradientDrawable normal = new GradientDrawable(); normal.setColor("Done".equals(label) ? 0xFF922A3D : 0xFF303540); normal.setCornerRadius(dp(4)); GradientDrawable focused = new GradientDrawable(); focused.setColor(0xFFB6283F); focused.setCornerRadius(dp(4)); focused.setStroke(dp(1), 0xFFFFFFFF); StateListDrawable states = new StateListDrawable(); states.addState(new int[] {android.R.attr.state_focused}, focused); states.addState(new int[0], normal); button.setBackground(states); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(0, 0, 0, 0); button.setOnClickListener(view -> action.run()); return button; }
    /**
     * Height 0 with weight 1 makes every row share the column height equally.
     */
    private LinearLayout row(LinearLayout parent) { LinearLayout row = new LinearLayout(input.getContext()); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER); parent.addView(row, new LinearLayout.LayoutParams(-1, 0, 1f)); return row; }
    private void add(LinearLayout row, Button button, float weight) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, weight); params.setMargins(dp(2), dp(2), dp(2), dp(2)); row.addView(button, params); }
    private void control(LinearLayout row, Button button) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1f); params.setMargins(dp(3), dp(2), dp(3), dp(2)); row.addView(button, params); }
    /**
     * Selection offsets are clamped at 0 because they can be -1 when there is no selection. Min
     * and max handle a selection made backwards. With no selection, start equals end and the text
     * is inserted at the cursor.
     */
    private void insert(String text) { int start = Math.max(0, input.getSelectionStart()); int end = Math.max(0, input.getSelectionEnd()); input.getText().replace(Math.min(start, end), Math.max(start, end), text); }
    /**
     * A selection is deleted as a whole. Otherwise one code point before the cursor is removed, so
     * a surrogate pair goes in one press. At position 0 nothing happens.
     */
    private void erase() { int start = Math.max(0, input.getSelectionStart()); int end = Math.max(0, input.getSelectionEnd()); if (start != end) input.getText().delete(Math.min(start, end), Math.max(start, end)); else if (start > 0) input.getText().delete(Character.offsetByCodePoints(input.getText(), start, -1), start); }
    /**
     * The body height counts the digit row and the symbol row plus the letter rows: the first
     * layout has 3 letter rows, giving (3 + 2) × 42 = 210 dp. Letters take 4 parts of the width
     * and the action column 1 part.
     */
    private void render() { root.removeAllViews(); value = new TextView(input.getContext()); value.setText(input.getText()); value.setHint("Search movies, series and channels"); value.setHintTextColor(0xFF9999A1); value.setTextColor(Color.WHITE); value.setTextSize(18); value.setSingleLine(true); value.setPadding(dp(8), 0, dp(8), dp(5)); value.setTextDirection(language == 4 ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR); root.addView(value, new LinearLayout.LayoutParams(-1, dp(40))); LinearLayout body = new LinearLayout(input.getContext()); body.setOrientation(LinearLayout.HORIZONTAL); int letterRows = ROWS[language].length; root.addView(body, new LinearLayout.LayoutParams(-1, dp((letterRows + 2) * 42))); LinearLayout letters = new LinearLayout(input.getContext()); letters.setOrientation(LinearLayout.VERTICAL); body.addView(letters, new LinearLayout.LayoutParams(0, -1, 4f)); LinearLayout.LayoutParams divider = new LinearLayout.LayoutParams(dp(1), -1); View separator = new View(input.getContext()); separator.setBackgroundColor(0xFF55555C); body.addView(separator, divider); LinearLayout actions = new LinearLayout(input.getContext()); actions.setOrientation(LinearLayout.VERTICAL); actions.setPadding(dp(8), 0, 0, 0); body.addView(actions, new LinearLayout.LayoutParams(0, -1, 1f)); LinearLayout separators = row(letters); for (char c : "1234567890".toCharArray()) { String key = String.valueOf(c); add(separators, button(key, () -> insert(key)), 1f); }
        // Uppercasing uses the layout's own locale, so in Turkish "i" becomes "İ". Java turns "ß"
        // into "SS", which then becomes both the label and the inserted text.
        for (String rowText : ROWS[language]) { LinearLayout rowLayout = row(letters); for (int i = 0; i < rowText.length(); i++) { String key = rowText.substring(i, i + 1); if (shifted) key = key.toUpperCase(new Locale(CODES[language])); String output = key; add(rowLayout, button(key, () -> insert(output)), 1f); } }
        LinearLayout lastRow = row(letters);
        // The lambda reads the `shiftButton` field after `render` has reassigned it. Focus
        // therefore moves to the new shift button, overriding the language-button focus that
        // `render` sets.
        shiftButton = button(shifted ? "ABC" : "abc", () -> { shifted = !shifted; render(); shiftButton.requestFocus(); });
        add(lastRow, shiftButton, 2f);
        for (String symbol : new String[]{"@", ":", "/", "_", "-", ".", "'", "?"}) add(lastRow, button(symbol, () -> insert(symbol)), 1f);
        // Picking a language saves its code, turns shift off and rebuilds the grid in the new
        // layout.
        languageButton = button(NAMES[language] + " ▾", () -> new AlertDialog.Builder(input.getContext()).setTitle("Keyboard language").setSingleChoiceItems(NAMES, language, (choice, which) -> { language = which; input.getContext().getSharedPreferences("zivora_keyboard", Context.MODE_PRIVATE).edit().putString("language", CODES[which]).apply(); shifted = false; choice.dismiss(); render(); }).setNegativeButton("Cancel", null).show());
        // Focus goes to the language button at the end of every rebuild, so focus is never left on
        // a view that was just removed.
        languageButton.setTextSize(12); languageButton.setFocusableInTouchMode(true); control(actions, languageButton); control(actions, button("Space", () -> insert(" "))); Button backspace = button("⌫  Backspace", this::erase); backspace.setTextSize(12); control(actions, backspace); control(actions, button("Done", () -> dialog.dismiss())); languageButton.requestFocus(); }
}
