/*
 * Looks up real names for categories that only carry a "Folder <id>" placeholder, and builds the
 * styled rows of the category visibility settings list. categoryNames scans the list first, and
 * only when a placeholder is present does it ask the current account's API for the category list
 * of the given type. It then swaps in the names it found and passes the result to
 * ParentalControl.rememberLabels. The styling helpers and row() build backgrounds and views in
 * code, with every size scaled from density-independent units by the display density.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.LabelledValue;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Category names and rows for the category visibility settings.
 */
public final class CategoryVisibility {

    /**
     * Replaces placeholder names ("Folder " followed by the id) with the names the
     * provider's category list gives for those ids, then remembers the labels.
     */
    public static ArrayList<LabelledValue> categoryNames(Context context, String type,
            ArrayList<LabelledValue> items) {
        // A placeholder is any item whose name is exactly "Folder " plus its id, so a list without
        // one costs no network request.
        boolean missing = false;
        for (LabelledValue item : items)
            if (("Folder " + item.id).equals(item.name)) {
                missing = true;
                break;
            }
        if (!missing) {
            // The labels are remembered even when nothing needed replacing.
            ParentalControl.rememberLabels(context, type, items);
            return items;
        }

        Map<String, String> real = new HashMap<>();
        try {
            Account account = Account.current(context);
            // With no current account the list comes back unchanged and no labels are remembered.
            if (account == null)
                return items;

            // The action name is built from the type, so the type "live" asks for
            // "get_live_categories".
            InputStream stream = account.openApi("get_" + type + "_categories", null, null);
            JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
            try {
                // The response must be a top-level JSON array; anything else throws and lands in
                // the catch below.
                reader.beginArray();
                // At most 150000 entries are read; longer values than 16384 characters are ignored.
                for (int read = 0; reader.hasNext() && read < 150000; read++) {
                    // Entries that are not objects are skipped but still count toward the entry
                    // limit.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                        continue;
                    }

                    // An empty string means the field was not seen, so an entry missing either
                    // field is dropped at the end.
                    String id = "", name = "";
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        // Numbers are accepted as well as strings, and nextString returns their
                        // text, so an id of 12 becomes "12".
                        if (("category_id".equals(key) || "category_name".equals(key))
                                && (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER)) {
                            String value = reader.nextString();
                            // The value is already consumed, so continue moves on to the next
                            // field; an over-long field stays empty and drops the entry.
                            if (value.length() > 16384)
                                continue;

                            if ("category_id".equals(key))
                                id = value;
                            else
                                name = value;
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                    // When two entries share an id, the later one wins.
                    if (!id.isEmpty() && !name.isEmpty())
                        real.put(id, name);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Any failure from the account, the stream or the parsing returns the list unchanged,
            // throws away a partly filled map and remembers no labels.
            return items;
        }

        // Only placeholder names are replaced.
        for (int i = 0; i < items.size(); i++) {
            LabelledValue item = items.get(i);
            String name = real.get(item.id);
            // For example, an item with id "7" named "Folder 7" becomes "Sports" if the response
            // maps "7" to "Sports". Its count and id are kept, and real names are never
            // overwritten.
            if (("Folder " + item.id).equals(item.name) && name != null)
                items.set(i, new LabelledValue(item.count, item.id, name));
        }
        ParentalControl.rememberLabels(context, type, items);
        return items;
    }

    /** Gives a settings row its rounded panel; a row that is on gets a yellow border. */
    public static void styleSetting(View view, boolean on) {
        // Sizes are in dp times density, so at density 2.0 the corners are 30 px and the border is
        // 2 px.
        float scale = view.getResources().getDisplayMetrics().density;
        GradientDrawable plate = new GradientDrawable();
        plate.setColor(0xB82B4054);
        plate.setCornerRadius(15 * scale);
        plate.setStroke(Math.round(scale), on ? 0xFFFFD600 : 0x665C7184);
        view.setBackground(plate);
    }

    /** Gives the list a rounded yellow selector drawn over the rows. */
    public static void styleList(ListView list) {
        float scale = list.getResources().getDisplayMetrics().density;
        GradientDrawable focus = new GradientDrawable();
        focus.setColor(0x00000000);
        focus.setCornerRadius(8 * scale);
        focus.setStroke(Math.round(scale), 0xFFFFD600);
        list.setSelector(focus);
        list.setDrawSelectorOnTop(true);
    }

    /**
     * One settings row drawn in code: the category name on the left and a badge
     * on the right telling whether the category is hidden.
     */
    public static View row(Context context, LabelledValue item, boolean hidden) {
        float scale = context.getResources().getDisplayMetrics().density;
        int horizontal = Math.round(16 * scale);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(horizontal, 0, horizontal, 0);
        // AbsListView params because the row is handed to a list; its height is a fixed 52 dp.
        row.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, Math.round(52 * scale)));
        // The spoken description carries the state that the badge shows visually.
        row.setContentDescription(item.name + (hidden ? ", hidden" : ", on"));

        TextView name = new TextView(context);
        name.setText(item.name);
        name.setTextSize(16);
        name.setTextColor(0xFFEEF4FB);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the name take all the room the fixed 80×32 dp badge leaves
        // and end in an ellipsis if it is too long.
        row.addView(name, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView badge = new TextView(context);
        badge.setText(hidden ? "HIDDEN" : "ON");
        badge.setTextSize(13);
        badge.setTextColor(0xFFFFFFFF);
        badge.setGravity(Gravity.CENTER);
        badge.setTypeface(null, android.graphics.Typeface.BOLD);
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(6 * scale);
        // The pill colour differs by state as well as the text, so the two states can be told
        // apart at a glance.
        pill.setColor(hidden ? 0xFF2D7197 : 0xFF168449);
        badge.setBackground(pill);
        row.addView(badge, new LinearLayout.LayoutParams(
                Math.round(80 * scale), Math.round(32 * scale)));
        return row;
    }
}
