package app.ui;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import tv.dorsavik.iptv.DetailsActivity;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.Translation;

/**
 * A single object for three callback interfaces. What owner, from and to hold depends on which
 * method is invoked.
 */
public final class PlayerCallback implements JsonCallback, f.h_2, y.m_2 {
    public final Object owner;
    public final Object from;
    public final Object to;

    public PlayerCallback(Object obj, Object obj2, Object obj3) {
        this.owner = obj;
        this.from = obj2;
        this.to = obj3;
    }

    @Override
    public final p1.w0_2 a(int i, c.u0_2 group, int[] support) {
        y.k_2 parameters = (y.k_2) this.owner;
        String str = (String) this.from;
        String str2 = (String) this.to;
        p1.d0_2 builder = p1.g0_2.i();
        // support is read at the same index as each built entry, so it must cover every index the
        // loop reaches.
        for (int i2 = 0; i2 < group.a; i2++) {
            builder.b(new y.l_2(i, group, i2, parameters, support[i2], str, str2));
        }
        return builder.f();
    }

    @Override
    public final void accept(Object obj) {
        o.e_2 source = (o.e_2) this.owner;
        v.d0_2 first = (v.d0_2) this.from;
        v.z_2 second = (v.z_2) this.to;
        ((v.j0_2) obj).m(source.a, first, second);
    }

    @Override
    public final void onJsonLoaded(JSONObject json) {
        HomeActivity activity = (HomeActivity) this.owner;
        String expectedId = (String) this.from;
        MediaItem item = (MediaItem) this.to;
        // Ignored if the preview has moved to another item or the activity is gone.
        if (expectedId.equals(activity.previewId) && UiHelper.isActivityAlive(activity)) {
            activity.previewJson = json;
            activity.trailerMetadataChanged();
            activity.refreshPreview();
            JSONObject info = json.optJSONObject("info");
            if (info != null) {
                TextView meta = activity.plotText;
                Translation.setText(meta, DetailsActivity.stripMarkup(info.optString("plot", info.optString("description", ""))));
                TextView textView = activity.plotText;
                textView.setTypeface(UiHelper.pickTypeface(textView, 400));
                ArrayList<String> facts = new ArrayList<>();
                String str = "releasedate";
                String releaseDate = info.optString(str, info.optString("releaseDate", ""));
                String str2 = "";
                // Takes a year only when the text starts with four digits, e.g. "2019-05-01" gives
                // "2019".
                if (releaseDate.matches("[0-9]{4}.*")) {
                    facts.add(releaseDate.substring(0, 4));
                }
                String duration = info.optString("duration");
                // "null" and "00:00:00" count as no duration.
                if (!duration.isEmpty() && !duration.equals("null") && !duration.equals("00:00:00")) {
                    facts.add(duration);
                }
                // Falls back to the item's own rating. "0" and "0.0" are hidden.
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
                    // that the span redraws; 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
                    if (detail.length() > 0) {
                        detail.append("   ");
                    }
                    int start = detail.length();
                    detail.append("\u2022");
                    detail.setSpan(new CircleBulletSpan(activity.getResources().getDisplayMetrics().density), start, start + 1, 33);
                    detail.append(value);
                }
                Translation.setText(activity.factsText, detail);
                String genre = info.optString("genre", str2);
                TextView textView2 = activity.genreText;
                // The literal "null" becomes an empty genre.
                if (!genre.equals("null")) {
                    str2 = genre;
                }
                Translation.setText(textView2, str2);
                TextView textView3 = activity.genreText;
                textView3.setTypeface(UiHelper.pickTypeface(textView3, 400));
            }
        }
    }
}
