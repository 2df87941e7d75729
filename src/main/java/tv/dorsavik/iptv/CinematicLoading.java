/*
 * Rebuilds a five-child loading screen in place: a branded header at the top, a flexible spacer,
 * and at the bottom a bordered card that holds the original five views in a new order, with a note
 * below them, over a picture from the assets. apply() records each screen it rebuilds in a weak
 * map, which makes a repeated call do nothing. adjust() reads the same map and changes layout
 * params only for screens that apply() has already rebuilt.
 */
package tv.dorsavik.iptv;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;

import tv.nexa.offlinetest.R;

public final class CinematicLoading {

    // Loading screens already rebuilt, so a second apply() leaves them as they are.
    private static final WeakHashMap<LinearLayout, Boolean> configured = new WeakHashMap<>();

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Rebuilds the five-view loading screen: a header with the app icon and name at the
     * top, and a card at the bottom holding the original views, over a background picture.
     */
    public static void apply(LinearLayout screen) {
        // Screens with any other child count are left untouched, as are screens already rebuilt.
        if (screen.getChildCount() != 5 || configured.containsKey(screen))
            return;

        Context context = screen.getContext();
        // The package name picks the accent colour and the brand text.
        boolean aura = context.getPackageName().equals("tv.aura.iptv.app");
        int accent = aura ? 0xFF2288C3 : 0xFF328CFF;
        // If the asset cannot be opened, a dark solid colour is used instead; if it opens but does
        // not decode, the background is left as it was.
        try (InputStream stream = context.getAssets().open("cinematic-library.jpg")) {
            Drawable picture = Drawable.createFromStream(stream, null);
            if (picture != null)
                screen.setBackground(picture);
        } catch (IOException e) {
            screen.setBackgroundColor(0xFF080B10);
        }

        // The children are captured before removeAllViews so they can be re-added inside the card.
        View[] views = new View[5];
        for (int index = 0; index < 5; index++)
            views[index] = screen.getChildAt(index);
        screen.removeAllViews();
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(dp(context, 36), dp(context, 22), dp(context, 36), dp(context, 28));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.nabawy_icon);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(icon, new LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)));
        TextView brand = new TextView(context);
        brand.setText(aura ? "AURA TV" : "Nexa TV");
        brand.setTextSize(22.0f);
        brand.setTextColor(0xFFFFFFFF);
        brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brandParams.leftMargin = dp(context, 8);
        header.addView(brand, brandParams);
        screen.addView(header);
        // Pushes the card to the bottom of the screen.
        screen.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1.0f));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 20), dp(context, 16), dp(context, 20), dp(context, 14));
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0xEE08090D);
        surface.setCornerRadius(dp(context, 14));
        surface.setStroke(dp(context, 1), accent);
        card.setBackground(surface);

        // The first two children of the third view change places.
        if (views[2] instanceof LinearLayout) {
            LinearLayout line = (LinearLayout) views[2];
            if (line.getChildCount() == 3) {
                View first = line.getChildAt(0);
                View second = line.getChildAt(1);
                View third = line.getChildAt(2);
                line.removeAllViews();
                line.addView(second);
                line.addView(first);
                line.addView(third);
            }
        }

        // The first original child must be a TextView, otherwise this cast throws.
        TextView title = (TextView) views[0];
        title.setTextSize(24.0f);
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // The title first, then the other views in a new order.
        int[] order = {0, 3, 2, 1, 4};
        for (int index = 0; index < 5; index++)
            card.addView(views[order[index]]);

        TextView note = new TextView(context);
        note.setText("Please keep the app open");
        note.setTextColor(0xFFDDDDDD);
        note.setTextSize(12.0f);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noteParams.topMargin = dp(context, 8);
        card.addView(note, noteParams);

        // The card is the screen width less 72 dp, the left and right padding, and at most 660 dp;
        // at 1920 px and density 2 that is min(1776, 1320), so 1320 px.
        int width = Math.min(context.getResources().getDisplayMetrics().widthPixels - dp(context, 72),
                dp(context, 660));
        screen.addView(card, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Recorded last, so a screen whose rebuild threw before this point is not treated as
        // configured.
        configured.put(screen, Boolean.TRUE);
    }

    /** Lets a rebuilt loading screen fill its parent. */
    public static void adjust(LinearLayout screen, FrameLayout.LayoutParams params) {
        // Only rebuilt screens are changed; the caller must still apply the edited params to the
        // view.
        if (!configured.containsKey(screen))
            return;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.FILL;
        params.setMargins(0, 0, 0, 0);
    }
}
