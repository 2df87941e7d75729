/*
 * Restyles the platform AlertDialog.Builder so its dialogs have a dark rounded panel with an
 * accent border, a two-line header and list rows built by its own adapter. The overrides of
 * setItems and setSingleChoiceItems record that the dialog holds a list and replace the plain rows
 * with Rows. show() then repaints the window and the framework containers inside it, and styles
 * the list and buttons using the flags that withDividers and those overrides set earlier. Callers
 * must therefore configure the builder before show(), and get the full styling only from show(),
 * because create() alone sets just the panel background.
 */
package tv.dorsavik.iptv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * An AlertDialog builder with a dark rounded panel, a branded title and list rows
 * that show focus with a yellow outline.
 */
public final class CinemaDialog extends AlertDialog.Builder {

    /**
     * The accent used for the window border, the row focus outlines and the panel() border.
     */
    private static final int YELLOW = 0xFFFFD600;

    // Set once the dialog shows a list of rows.
    private boolean choices;
    // Draw lines between the list rows.
    private boolean separated;

    /**
     * Kept because every view and dp size here is built from this context.
     */
    private final Context context;
    public CinemaDialog(Context context) {
        super(context, android.R.style.Theme_Material_Dialog_Alert);
        this.context = context;
    }

    /**
     * Converts dp to whole pixels: 16 dp at density 1.5 gives 24 px.
     */
    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int fill, int radius) {
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(fill);
        surface.setCornerRadius(dp(radius));
        return surface;
    }

    /** Draws a thin line between the list rows. */
    public CinemaDialog withDividers() {
        separated = true;
        return this;
    }

    /**
     * The selected, focused and pressed states share one outlined look; each state gets its own
     * drawable through newDrawable. The empty state set must come last, because a
     * StateListDrawable uses the first entry that matches and an empty set matches everything.
     */
    private StateListDrawable rowBackground() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable selected = shape(0x00000000, 8);
        selected.setStroke(dp(1), YELLOW);
        states.addState(new int[]{android.R.attr.state_selected}, selected);
        states.addState(new int[]{android.R.attr.state_focused}, selected.getConstantState().newDrawable());
        states.addState(new int[]{android.R.attr.state_pressed}, selected.getConstantState().newDrawable());
        states.addState(new int[]{}, shape(0x00000000, 8));
        return states;
    }

    /**
     * The order here must match the colour array in rowColors, with the catch-all empty set last.
     */
    private static final int[][] STATES = {
            {android.R.attr.state_selected},
            {android.R.attr.state_focused},
            {android.R.attr.state_pressed},
            {},
    };

    /**
     * Text turns white in any highlighted state and uses the given resting colour otherwise.
     */
    private ColorStateList rowColors(int resting) {
        return new ColorStateList(STATES, new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, resting});
    }

    private TextView text(CharSequence value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /** Replaces the title with a small app label above a bold heading. */
    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(24), dp(20), dp(24), dp(10));

        TextView kicker = text("Nexa TV", 10, 0xFF9EB4CB);
        kicker.setLetterSpacing(0.12f);
        kicker.setTypeface(null, Typeface.BOLD);
        header.addView(kicker);

        TextView heading = text(title, 21, 0xFFFFFFFF);
        heading.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(7);
        header.addView(heading, lp);

        super.setCustomTitle(header);
        return this;
    }

    /**
     * The checked position is -1, so no row can match it and unrecognised labels show the plain
     * bullet.
     */
    @Override
    public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        choices = true;
        return super.setAdapter(new Rows(items, -1), listener);
    }

    /**
     * The same adapter gets the checked position so that row shows the check glyph; the framework
     * still tracks the choice itself.
     */
    @Override
    public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checked,
            DialogInterface.OnClickListener listener) {
        choices = true;
        return super.setSingleChoiceItems(new Rows(items, checked), checked, listener);
    }

    @Override
    public AlertDialog create() {
        // Only the panel background is set here; dimming and the rest of the styling happen in
        // show().
        AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        if (window != null) {
            GradientDrawable panel = shape(0xFF101F33, 16);
            panel.setStroke(dp(1), YELLOW);
            window.setBackgroundDrawable(panel);
        }
        return dialog;
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        Window window = dialog.getWindow();
        if (window != null) {
            GradientDrawable panel = shape(0xFF101F33, 16);
            panel.setStroke(dp(1), YELLOW);
            window.setBackgroundDrawable(panel);
            // The window dims what lies behind it to 70 percent.
            window.setDimAmount(0.70f);
        }
        /* The framework wrappers around the content would otherwise paint over the panel. */
        for (int id : new int[]{
                android.R.id.content,
                context.getResources().getIdentifier("parentPanel", "id", "android"),
                context.getResources().getIdentifier("topPanel", "id", "android"),
                context.getResources().getIdentifier("contentPanel", "id", "android"),
                context.getResources().getIdentifier("buttonPanel", "id", "android")}) {
            // Ids are looked up by name in the platform's resources, and any view that is not
            // found is skipped by the null check.
            View view = dialog.findViewById(id);
            if (view != null)
                view.setBackgroundColor(0x00000000);
        }
        ListView list = dialog.getListView();
        // List styling runs only when one of the list overrides was used.
        if (choices && list != null) {
            list.setDivider(separated ? new ColorDrawable(0xFFB59A00) : null);
            // At least one pixel, so the divider stays visible even where 1 dp rounds to zero.
            if (separated)
                list.setDividerHeight(Math.max(1, dp(1)));
            list.setPadding(dp(12), 0, dp(12), 0);
            // The list's own selector is cleared because each row draws its own outline through
            // rowBackground.
            list.setSelector(android.R.color.transparent);
            // Focus goes to the list so a directional key press lands on a row rather than a
            // button.
            list.requestFocus();
        }
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            // Buttons the dialog does not have come back null and are skipped.
            TextView button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(rowColors(0xFFD8E5F3));
                button.setBackground(rowBackground());
                button.setAllCaps(false);
            }
        }
        return dialog;
    }

    /** Gives any view the dialog's panel look. */
    public static void panel(View view) {
        // Computes sizes from the given view's density, so it needs no builder instance.
        float scale = view.getResources().getDisplayMetrics().density;
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0xFF101F33);
        surface.setCornerRadius(16 * scale);
        surface.setStroke(Math.round(scale), 0xFFFFD600);
        view.setBackground(surface);
    }

    /**
     * Builds each row in code with a glyph, a bold title, an optional hint line and a trailing
     * chevron.
     */
    private final class Rows extends BaseAdapter {
        private final CharSequence[] items;
        private final int checked;
        Rows(CharSequence[] items, int checked) { this.items = items; this.checked = checked; }
        public int getCount() { return items.length; }
        public Object getItem(int position) { return items[position]; }
        public long getItemId(int position) { return position; }

        public View getView(int position, View recycled, ViewGroup parent) {
            String name = String.valueOf(items[position]);
            // Only the exact labels "Connect", "Edit" and "Delete" get a hint and their own glyph.
            // Any other label gets no hint, and a check when its position equals checked or a
            // bullet otherwise.
            String hint = name.equals("Connect") ? "Open this playlist"
                    : name.equals("Edit") ? "Update account details"
                    : name.equals("Delete") ? "Remove this account" : "";
            String glyph = name.equals("Connect") ? "▶"
                    : name.equals("Edit") ? "✎"
                    : name.equals("Delete") ? "×" : (position == checked ? "✓" : "•");

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(7), dp(14), dp(7));
            // Rows with a hint line are taller to fit the second line.
            row.setMinimumHeight(dp(hint.isEmpty() ? 44 : 54));
            row.setBackground(rowBackground());

            TextView marker = text(glyph, 19, 0xFFFFFFFF);
            marker.setGravity(Gravity.CENTER);
            // Duplicating the parent's state lets each child switch to white when the row is
            // focused or selected.
            marker.setDuplicateParentStateEnabled(true);
            marker.setTextColor(rowColors(0xFFADC3DA));
            row.addView(marker, new LinearLayout.LayoutParams(dp(32), ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(LinearLayout.VERTICAL);
            copy.setDuplicateParentStateEnabled(true);
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            copyParams.leftMargin = dp(10);
            row.addView(copy, copyParams);

            TextView title = text(name, 15, 0xFFFFFFFF);
            title.setTypeface(null, Typeface.BOLD);
            title.setDuplicateParentStateEnabled(true);
            // A "Delete" row rests in a warning tint and still turns white when highlighted.
            title.setTextColor(rowColors(name.equals("Delete") ? 0xFFEFACAC : 0xFFF0F5FA));
            copy.addView(title);

            if (!hint.isEmpty()) {
                TextView explanation = text(hint, 11, 0xFFB2C4D7);
                explanation.setDuplicateParentStateEnabled(true);
                explanation.setTextColor(rowColors(0xFFB2C4D7));
                copy.addView(explanation);
            }

            TextView chevron = text("›", 24, 0xFFB2C4D7);
            chevron.setDuplicateParentStateEnabled(true);
            chevron.setTextColor(rowColors(0xFFB2C4D7));
            row.addView(chevron);
            return row;
        }
    }
}
