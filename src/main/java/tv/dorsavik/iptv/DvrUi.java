/*
 * Shows a dialog of recording settings for one program and saves each change the moment it is
 * made. options() refuses programs that have already ended. It then looks for an active recording
 * with the same channel and time slot and loads its settings; without one it starts from once,
 * delete immediately and five minutes each way. The state lives in one-element arrays that the
 * click lambdas change. Each click updates a value, restyles the options through refresh and calls
 * save, which writes through DvrStore.saveOptions and reports the result in the status line.
 */
package tv.dorsavik.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/** Focusable recording options dialog; the Recordings screen itself is shown by DvrScreen. */
public final class DvrUi {
    /**
     * Converts density-independent pixels to pixels, rounded: at density 2.0, 22 dp gives 44 px.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static TextView text(Activity activity, String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        // setTextSize(float) takes scaled pixels, so sp is passed straight through.
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Formats epoch milliseconds with a medium date and a short time in the default locale.
     */
    private static String when(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(millis));
    }

    /**
     * Builds a compact "id:status;" string; two items give, for example,
     * "a:Scheduled;b:Recording;".
     */
    private static String states(ArrayList<JSONObject> items) {
        StringBuilder out = new StringBuilder();
        for (JSONObject item : items)
            out.append(item.optString("id")).append(':').append(item.optString("status")).append(';');
        return out.toString();
    }

    /**
     * A border of 0 means no stroke; otherwise the stroke is 1 dp in that colour. The radius is
     * given in dp.
     */
    private static GradientDrawable shape(int fill, int border, int radiusDp, Activity activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, radiusDp));
        if (border != 0) drawable.setStroke(dp(activity, 1), border);
        return drawable;
    }

    /**
     * Options are focusable and clickable so a remote D-pad can reach and press them.
     */
    private static TextView option(Activity activity, String value) {
        TextView view = text(activity, value, 15, 0xfff3f7ff);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        view.setClickable(true);
        view.setSingleLine(true);
        return view;
    }

    /**
     * Focus and selection show separately. Focus darkens the fill, and either focus or selection
     * gives the yellow border. An option that is neither keeps the blue-grey border.
     */
    private static void styleOption(Activity activity, TextView view, boolean selected) {
        boolean focus = view.hasFocus();
        view.setTextColor(Color.WHITE);
        view.setBackground(shape(focus ? 0xff2c455e : 0xff1b3050,
                !selected && !focus ? 0xff405d80 : 0xffffd600, 8, activity));
    }

    public static void options(final Activity activity, final String channelId, final String channelName,
                               final String title, final long start, final long end) {
        // A program whose end time is now or earlier gets an explanation dialog instead of the
        // settings.
        if (end <= System.currentTimeMillis()) {
            new CinemaDialog(activity).setTitle(title)
                    .setMessage("This program has already ended and cannot be recorded live.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        // If DvrStore.askExact returns false, no dialog is shown.
        if (!DvrStore.askExact(activity)) return;
        JSONObject existing = null;
        // Only Scheduled, Starting or Recording entries with the same channel id, start and end
        // count as the existing recording, and the first match wins.
        for (JSONObject item : DvrStore.list(activity)) {
            String status = item.optString("status");
            if (channelId.equals(item.optString("channelId")) && start == item.optLong("start")
                    && end == item.optLong("end")
                    && ("Scheduled".equals(status) || "Starting".equals(status) || "Recording".equals(status))) {
                existing = item; break;
            }
        }
        // One-element arrays let the listener lambdas change these values. Start early and end
        // late default to 5 minutes, both for a new recording and for an existing one that lacks
        // them. id stays null until a save returns one.
        final boolean[] daily = { existing != null && existing.optBoolean("daily") };
        final boolean[] after24 = { existing != null && existing.optBoolean("after24") };
        final int[] before = { existing == null ? 5 : existing.optInt("before", 5) };
        final int[] after = { existing == null ? 5 : existing.optInt("after", 5) };
        final String[] id = { existing == null ? null : existing.optString("id") };
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity, 22), dp(activity, 18), dp(activity, 22), dp(activity, 16));
        panel.setBackground(shape(0xff0d1b33, 0xffffd600, 13, activity));
        TextView heading = text(activity, "●  Recording settings", 23, 0xfff4f7ff);
        heading.setTypeface(null, Typeface.BOLD); panel.addView(heading);
        TextView info = text(activity, title + "  ·  " + channelName + "\n"
                + when(start) + " – " + when(end), 13, 0xffb9c9dd);
        info.setMaxLines(2); LinearLayout.LayoutParams info_lp = new LinearLayout.LayoutParams(-1, -2); info_lp.topMargin = dp(activity, 4); panel.addView(info, info_lp);
        TextView occurrence = text(activity, "Record", 15, 0xfff3f7ff); occurrence.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams occurrence_lp = new LinearLayout.LayoutParams(-1, -2); occurrence_lp.topMargin = dp(activity, 12); panel.addView(occurrence, occurrence_lp);
        LinearLayout choose = new LinearLayout(activity); panel.addView(choose, new LinearLayout.LayoutParams(-1, dp(activity, 40)));
        TextView once = option(activity, "Once"); TextView dayRule = option(activity, "Daily");
        LinearLayout.LayoutParams occurrence_lp1 = new LinearLayout.LayoutParams(0, -1, 1); occurrence_lp1.rightMargin = dp(activity, 8); choose.addView(once, occurrence_lp1);
        choose.addView(dayRule, new LinearLayout.LayoutParams(0, -1, 1));
        TextView afterHeading = text(activity, "After watching", 15, 0xfff3f7ff); afterHeading.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams afterHeading_lp = new LinearLayout.LayoutParams(-1, -2); afterHeading_lp.topMargin = dp(activity, 10); panel.addView(afterHeading, afterHeading_lp);
        LinearLayout deletion = new LinearLayout(activity); panel.addView(deletion, new LinearLayout.LayoutParams(-1, dp(activity, 40)));
        TextView immediate = option(activity, "Delete immediately"); TextView day = option(activity, "Delete after 24 hours");
        LinearLayout.LayoutParams afterHeading_lp1 = new LinearLayout.LayoutParams(0, -1, 1); afterHeading_lp1.rightMargin = dp(activity, 8); deletion.addView(immediate, afterHeading_lp1);
        deletion.addView(day, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout earlyRow = new LinearLayout(activity); earlyRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams earlyRow_lp = new LinearLayout.LayoutParams(-1, dp(activity, 40)); earlyRow_lp.topMargin = dp(activity, 10); panel.addView(earlyRow, earlyRow_lp);
        TextView earlyLabel = text(activity, "Start early", 15, 0xfff3f7ff); earlyLabel.setTypeface(null, Typeface.BOLD);
        earlyRow.addView(earlyLabel, new LinearLayout.LayoutParams(0, -1, 1));
        TextView earlyMinus = option(activity, "−"); TextView earlyValue = option(activity, "5 min"); TextView earlyPlus = option(activity, "+");
        // The minute labels only show values, so focus and clicks skip them.
        earlyValue.setFocusable(false); earlyValue.setClickable(false);
        earlyRow.addView(earlyMinus, new LinearLayout.LayoutParams(dp(activity, 42), -1));
        earlyRow.addView(earlyValue, new LinearLayout.LayoutParams(dp(activity, 77), -1));
        earlyRow.addView(earlyPlus, new LinearLayout.LayoutParams(dp(activity, 42), -1));
        LinearLayout lateRow = new LinearLayout(activity); lateRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lateRow_lp = new LinearLayout.LayoutParams(-1, dp(activity, 40)); lateRow_lp.topMargin = dp(activity, 6); panel.addView(lateRow, lateRow_lp);
        TextView lateLabel = text(activity, "End late", 15, 0xfff3f7ff); lateLabel.setTypeface(null, Typeface.BOLD);
        lateRow.addView(lateLabel, new LinearLayout.LayoutParams(0, -1, 1));
        TextView lateMinus = option(activity, "−"); TextView lateValue = option(activity, "5 min"); TextView latePlus = option(activity, "+");
        lateValue.setFocusable(false); lateValue.setClickable(false);
        lateRow.addView(lateMinus, new LinearLayout.LayoutParams(dp(activity, 42), -1));
        lateRow.addView(lateValue, new LinearLayout.LayoutParams(dp(activity, 77), -1));
        lateRow.addView(latePlus, new LinearLayout.LayoutParams(dp(activity, 42), -1));
        // The status line starts as "Saving…" because the dialog saves as soon as it is shown.
        final TextView done = text(activity, "Saving…", 13, 0xffb9c9dd); done.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams done_lp = new LinearLayout.LayoutParams(-1, -2); done_lp.topMargin = dp(activity, 12); panel.addView(done, done_lp);
        ScrollView scroller = new ScrollView(activity); scroller.setFillViewport(true); scroller.addView(panel);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(scroller).create();
        // Restyles every option from the current state and focus, and rewrites both minute labels.
        // It runs on every focus change so the highlight follows the D-pad.
        final Runnable refresh = () -> {
            styleOption(activity, once, !daily[0]); styleOption(activity, dayRule, daily[0]);
            styleOption(activity, immediate, !after24[0]); styleOption(activity, day, after24[0]);
            styleOption(activity, earlyMinus, false); styleOption(activity, earlyValue, false); styleOption(activity, earlyPlus, false);
            styleOption(activity, lateMinus, false); styleOption(activity, lateValue, false); styleOption(activity, latePlus, false);
            earlyValue.setText(before[0] + " min"); lateValue.setText(after[0] + " min");
        };
        // The id returned by saveOptions is kept, so every later save passes the first save's id
        // instead of null. A failure shows the exception's message, or a fallback when it has
        // none, both in the status line and as a toast.
        final Runnable save = () -> {
            try {
                id[0] = DvrStore.saveOptions(activity, id[0], channelId, channelName, title, start, end,
                        before[0], after[0], daily[0], after24[0]);
                done.setText("Saved automatically  ·  Press Back to return");
            } catch (Exception error) {
                String message = error.getMessage() != null ? error.getMessage() : "Could not save recording";
                done.setText(message); Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        };
        for (View option : new View[]{once, dayRule, immediate, day, earlyMinus, earlyPlus, lateMinus, latePlus})
            option.setOnFocusChangeListener((view, focused) -> refresh.run());
        once.setOnClickListener(v -> { daily[0] = false; refresh.run(); save.run(); });
        dayRule.setOnClickListener(v -> { daily[0] = true; refresh.run(); save.run(); });
        immediate.setOnClickListener(v -> { after24[0] = false; refresh.run(); save.run(); });
        day.setOnClickListener(v -> { after24[0] = true; refresh.run(); save.run(); });
        // Minutes stay within 0 to 120: minus at 0 leaves 0, plus at 120 leaves 120. Each press
        // saves at once.
        earlyMinus.setOnClickListener(v -> { before[0] = Math.max(0, before[0] - 1); refresh.run(); save.run(); });
        earlyPlus.setOnClickListener(v -> { before[0] = Math.min(120, before[0] + 1); refresh.run(); save.run(); });
        lateMinus.setOnClickListener(v -> { after[0] = Math.max(0, after[0] - 1); refresh.run(); save.run(); });
        latePlus.setOnClickListener(v -> { after[0] = Math.min(120, after[0] + 1); refresh.run(); save.run(); });
        // The window is made transparent so only the rounded panel shows, and it is sized 500 dp
        // wide with wrapped height. Saving here, before any click, stores the program with its
        // current settings as soon as the dialog opens. Focus starts on the currently chosen
        // recurrence option.
        dialog.setOnShowListener(di -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setLayout(dp(activity, 500), -2);
            }
            refresh.run(); save.run();
            if (daily[0]) dayRule.requestFocus(); else once.requestFocus();
        });
        dialog.show();
    }

    /**
     * Delegates entirely to DvrScreen.show.
     */
    public static void render(final RecordingsActivity activity) {
        DvrScreen.show(activity);
    }
}
