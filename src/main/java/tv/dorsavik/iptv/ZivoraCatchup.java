/*
 * Turns the live TV section into a catch-up view when the current activity was started with the
 * boolean extra that open() sets. Each helper first calls active(). When it is on and the section
 * is live, the helpers keep only items with archive=1 by a SQL clause, by folder counts or by
 * in-memory filtering. They also rename the title. Otherwise they pass values through unchanged.
 */
package tv.dorsavik.iptv;

import app.ui.LabelledValue;
import app.ui.LibraryUtils;
import app.ui.MediaItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class ZivoraCatchup {
    public static boolean active(Context context) {
        // Always false for a context that is not an Activity, such as an application context.
        return context instanceof Activity && ((Activity) context).getIntent().getBooleanExtra("zivora_catchup", false);
    }

    public static void open(Activity activity) {
        Intent i = new Intent();
        i.setClassName(activity, "tv.dorsavik.iptv.HomeActivity");
        i.putExtra("type", "live");
        i.putExtra("section", "live");
        i.putExtra("zivora_catchup", true);
        activity.startActivity(i);
    }

    public static String restriction(Context context, String section) {
        String clause = LibraryUtils.hiddenFilterClause(context, section);
        // Adds the archive condition only for the live section, after the usual hidden-items
        // clause.
        return active(context) && "live".equals(section) ? clause + " AND archive=1" : clause;
    }

    public static String title(Context context, String normal) {
        // Replaces every "Live TV" in the title, not just the first.
        return active(context) ? normal.replace("Live TV", "Catch-up") : normal;
    }

    /** Catch-up is a filtered route through the user's own Live TV categories. */
    public static ArrayList<LabelledValue> folders(Context context,
        String section, boolean enabled) {
        ArrayList<LabelledValue> result = LibraryUtils.getFolders(context, section, enabled);
        if (!active(context) || !"live".equals(section)) return result;
        SQLiteDatabase db = LibraryUtils.openLibrary(context);
        // Without a database, catch-up shows no folders rather than the unfiltered list.
        if (db == null) { result.clear(); return result; }
        HashMap<String, Integer> counts = new HashMap<>();
        // Radio streams are excluded only when the database version is 2 or higher.
        String kind = db.getVersion() >= 2 ? " AND kind!='radio_streams'" : "";
        // Uses the same hidden-items clause as restriction(), so the counts match the items the
        // user can see.
        try (Cursor cursor = db.rawQuery("SELECT category, COUNT(*) FROM items "
            + "WHERE type='live' AND archive=1" + kind
            + LibraryUtils.hiddenFilterClause(context, section) + " GROUP BY category", null)) {
            while (cursor.moveToNext()) counts.put(cursor.getString(0), cursor.getInt(1));
        }
        // Keeps the original folder order, drops folders with no archived items, and passes each
        // count as the first constructor argument.
        ArrayList<LabelledValue> catchupFolders = new ArrayList<>();
        for (LabelledValue folder : result) {
            Integer count = counts.get(folder.id);
            if (count != null && count > 0)
                catchupFolders.add(new LabelledValue(count, folder.id, folder.name));
        }
        return catchupFolders;
    }

    public static void filterSpecial(Context context, ArrayList<MediaItem> result) {
        if (!active(context)) return;
        // Removes through the iterator so the list can shrink in place during the loop.
        for (Iterator<MediaItem> iterator = result.iterator(); iterator.hasNext();)
            if (iterator.next().archive != 1) iterator.remove();
    }
}
