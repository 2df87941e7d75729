/*
 * Fills the home hero area from a details response, but only when the response's key (from) still
 * equals heroKey and the activity is alive, so a reply for an earlier hero is dropped. It stores
 * the JSON, lets the activity refresh trailer state and artwork, then writes the plot, a fact line
 * and a genre kicker from the info object. Without an info object, only the stored JSON and the
 * refreshes happen.
 */
package app.ui;

import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import tv.dorsavik.iptv.DetailsActivity;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.Translation;

/**
 * The home hero's JSON callback. (Two library callback roles are left out.)
 */
public final class PlayerCallback implements JsonCallback {
    public final Object owner;
    public final Object from;
    public final Object to;

    public PlayerCallback(Object obj, Object obj2, Object obj3) {
        this.owner = obj;
        this.from = obj2;
        this.to = obj3;
    }

    @Override
    public final void onJsonLoaded(JSONObject json) {
        HomeActivity activity = (HomeActivity) this.owner;
        String expectedId = (String) this.from;
        MediaItem item = (MediaItem) this.to;
        if (expectedId.equals(activity.heroKey) && UiHelper.isActivityAlive(activity)) {
            activity.heroInfo = json;
            activity.trailerMetadataChanged();
            activity.loadHeroArtwork();
            JSONObject info = json.optJSONObject("info");
            if (info != null) {
                TextView meta = activity.heroDescription;
                Translation.setText(meta, DetailsActivity.stripMarkup(info.optString("plot", info.optString("description", ""))));
                TextView textView = activity.heroDescription;
                textView.setTypeface(UiHelper.pickTypeface(textView, 400));
                ArrayList<String> facts = new ArrayList<>();
                String str = "releasedate";
                String releaseDate = info.optString(str, info.optString("releaseDate", ""));
                String str2 = "";
                // The year is shown only when the date starts with four digits: "2019-05-01" gives
                // "2019".
                if (releaseDate.matches("[0-9]{4}.*")) {
                    facts.add(releaseDate.substring(0, 4));
                }
                String duration = info.optString("duration");
                // Empty values, the text "null" and a zero duration are left out of the fact line.
                if (!duration.isEmpty() && !duration.equals("null") && !duration.equals("00:00:00")) {
                    facts.add(duration);
                }
                // The item's own rating is the fallback when the key is missing; "0" and "0.0" are
                // treated as unrated.
                String rating = info.optString("rating", item.rating);
                if (rating != null && !rating.isEmpty() && !rating.equals("null") && !rating.equals("0")) {
                    if (!rating.equals("0.0")) {
                        facts.add("\u2605 " + rating);
                    }
                }
                SpannableStringBuilder detail = new SpannableStringBuilder();
                Iterator<String> it = facts.iterator();
                while (it.hasNext()) {
                    String value = it.next();
                    // Facts are separated by three spaces. Each one starts with a bullet character
                    // that the span redraws.
                    if (detail.length() > 0) {
                        detail.append("   ");
                    }
                    int start = detail.length();
                    detail.append("\u2022");
                    // The span covers only the one bullet character, so the fact text after it
                    // draws normally.
                    detail.setSpan(new CircleBulletSpan(activity.getResources().getDisplayMetrics().density), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    detail.append(value);
                }
                Translation.setText(activity.heroMeta, detail);
                String genre = info.optString("genre", str2);
                TextView textView2 = activity.heroKicker;
                // A literal "null" genre is shown as an empty kicker.
                if (!genre.equals("null")) {
                    str2 = genre;
                }
                Translation.setText(textView2, str2);
                TextView textView3 = activity.heroKicker;
                textView3.setTypeface(UiHelper.pickTypeface(textView3, 400));
            }
        }
    }
}
