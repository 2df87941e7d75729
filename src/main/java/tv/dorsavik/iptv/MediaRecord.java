/*
 * Puts a Record button at the end of the details screen's episode row and turns a click into a DVR
 * recording through DvrStore.saveMedia. An item whose type is not "series" is recorded directly. A
 * series first asks for a season and then an episode in two stacked CinemaDialogs, both built from
 * the activity's sourceCache map. Success or the error message is shown in a toast. The button
 * repaints itself on focus so it stays visible during remote navigation.
 */
package tv.dorsavik.iptv;

import app.ui.MediaItem;

import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Adds a Record button to the details screen and starts DVR recordings from it. */
public final class MediaRecord {
    /**
     * Multiplies by the screen density and rounds, so 13 at density 2.0 gives 26 pixels.
     */
    private static int dp(DetailsActivity a,int value){return Math.round(value*a.getResources().getDisplayMetrics().density);}
    /**
     * Returns a new rounded fill on each call with an 18dp corner radius, so focused and unfocused
     * states never share a drawable.
     */
    private static GradientDrawable shape(int color,DetailsActivity a){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(a,18));return d;}

    public static void add(final DetailsActivity activity) {
        // Does nothing when the row or the item is missing, so it is safe to call before both are
        // set.
        if (activity.episodeRow == null || activity.item == null) return;
        TextView button = new TextView(activity);
        Translation.setText(button, "●  Record");
        button.setTextSize(14f);
        button.setGravity(android.view.Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setContentDescription("Record to DVR");
        button.setPadding(dp(activity,13),0,dp(activity,13),0);
        button.setTextColor(0xFFF4F7FA);
        button.setBackground(shape(0xFF294052,activity));
        // On focus the fill turns light and the text dark, and both are restored when focus
        // leaves.
        button.setOnFocusChangeListener((view, hasFocus) -> {
            button.setTextColor(hasFocus ? 0xFF102033 : 0xFFF4F7FA);
            button.setBackground(shape(hasFocus ? 0xFFD9DCE1 : 0xFF294052,activity));
        });
        button.setOnClickListener(view -> choose(activity));
        // -2 is WRAP_CONTENT for the width; the height is fixed at 38dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2,dp(activity,38));
        params.rightMargin = dp(activity,8);
        activity.episodeRow.addView(button, params);
    }

    private static void choose(final DetailsActivity activity) {
        final MediaItem media = activity.item;
        // A null type also lands here, because equals is called on the literal.
        if (!"series".equals(media.type)) {
            start(activity, media);
            return;
        }
        // Series need the season-to-episodes map, and it is filled elsewhere, so a null or empty
        // map only shows a toast.
        if (activity.sourceCache == null || activity.sourceCache.isEmpty()) {
            Toast.makeText(activity, "Episodes are still loading. Try again in a moment.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Labels are built from a copy of the keys, and the dialog index is mapped back through
        // that same list, so label i always refers to season key i.
        final java.util.ArrayList<String> seasons = new java.util.ArrayList<>(activity.sourceCache.keySet());
        String[] labels = new String[seasons.size()];
        for (int i=0;i<labels.length;i++) labels[i] = "Season " + seasons.get(i);
        new CinemaDialog(activity)
                .setTitle("Choose a season to record")
                .setItems(labels, (dialog, which) -> {
                    // The map value is cast to an ArrayList of MediaItem, and a value of any other
                    // type would throw ClassCastException inside this click handler.
                    final java.util.ArrayList<MediaItem> episodes = (java.util.ArrayList<MediaItem>) activity.sourceCache.get(seasons.get(which));
                    if (episodes == null || episodes.isEmpty()) {
                        Toast.makeText(activity,"No episodes available",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String[] episodeLabels = new String[episodes.size()];
                    for (int i=0;i<episodeLabels.length;i++) episodeLabels[i] = episodes.get(i).name;
                    new CinemaDialog(activity)
                            .setTitle("Choose an episode to record")
                            .setItems(episodeLabels, (d, index) -> start(activity, episodes.get(index)))
                            .setNegativeButton("Cancel", null)
                            .show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void start(DetailsActivity activity, MediaItem media) {
        try {
            DvrStore.saveMedia(activity, media);
            Toast.makeText(activity, "Recording started · Check DVR for progress", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            String message = e.getMessage();
            // The exception's own message is shown to the user, with a generic text when it has
            // none.
            Toast.makeText(activity, message == null ? "Could not start recording" : message, Toast.LENGTH_LONG).show();
        }
    }

}
