/*
 * Restyles a favorites screen through reflection. attach reads the activity's public root, header
 * and dock fields, hides those views and the root's first child, and lays a branded header with a
 * focusable Back button over the top. The Back button carries a tag so that focusNavigation can
 * find it and give it focus. When no such button exists, focusNavigation calls the activity's own
 * public focusNavigation method instead. Reflection failures are only logged.
 */
package tv.dorsavik.iptv;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ZivoraFavorites {
    /**
     * Converts dp to whole pixels with the activity's display density.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** Hides the stock header views and adds a branded header with a Back button. */
    public static void attach(Activity activity) {
        try {
            // getField finds only public fields, so the activity class must expose root, header
            // and dock. All three are read before any view is changed, so a missing field leaves
            // the screen untouched.
            FrameLayout root = (FrameLayout) activity.getClass().getField("root").get(activity);
            View noSecondLevel = (View) activity.getClass().getField("header").get(activity);
            View live = (View) activity.getClass().getField("dock").get(activity);
            if (noSecondLevel != null) {
                noSecondLevel.setVisibility(View.GONE);
            }
            if (live != null) {
                live.setVisibility(View.GONE);
            }
            // Hides the root's first child as well, when the root has any children.
            if (root.getChildCount() > 0) {
                root.getChildAt(0).setVisibility(View.GONE);
            }
            root.setBackgroundColor(0xFF1A1E29);

            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            ImageView logo = new ImageView(activity);
            // The logo drawable is looked up by name in the app's own package at run time.
            logo.setImageResource(activity.getResources().getIdentifier(
                    "nabawy_icon", "drawable", activity.getPackageName()));
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            header.addView(logo, new LinearLayout.LayoutParams(dp(activity, 38), dp(activity, 38)));

            TextView title = new TextView(activity);
            title.setText("NEXA");
            title.setTextSize(18);
            title.setTextColor(0xFFF7F7FA);
            NexaBrand.apply(title);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setLetterSpacing(0.13f);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
            titleParams.leftMargin = dp(activity, 10);
            header.addView(title, titleParams);

            TextView back = new TextView(activity);
            // This tag is the lookup key focusNavigation searches for, so both places must use the
            // same string.
            back.setTag("zivora-favorites-back");
            back.setText("‹  Back");
            back.setTextColor(0xFFF7F7FA);
            back.setTextSize(13);
            back.setGravity(Gravity.CENTER);
            back.setFocusable(true);
            back.setContentDescription("Back to home");
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(0xFF303540);
            shape.setCornerRadius(dp(activity, 8));
            back.setBackground(shape);
            // Builds a fresh background on every focus change, adding a 2dp border only while the
            // button is focused.
            back.setOnFocusChangeListener((view, hasFocus) -> {
                GradientDrawable focused = new GradientDrawable();
                focused.setColor(0xFF303540);
                focused.setCornerRadius(dp(activity, 8));
                if (hasFocus) {
                    focused.setStroke(dp(activity, 2), 0xFFB6283F);
                }
                back.setBackground(focused);
            });
            // Back runs the activity's normal back handling.
            back.setOnClickListener(view -> activity.onBackPressed());
            header.addView(back, new LinearLayout.LayoutParams(dp(activity, 86), dp(activity, 34)));

            // The header is 45dp tall and pinned to the top of the root, with 36dp side margins
            // and a 17dp top margin.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    -1, dp(activity, 45), Gravity.TOP);
            params.leftMargin = params.rightMargin = dp(activity, 36);
            params.topMargin = dp(activity, 17);
            root.addView(header, params);
        } catch (ReflectiveOperationException e) {
            Log.e("ZivoraFavorites", "Unable to create Favorites header", e);
        }
    }

    /** Focuses the header's Back button, or falls back to the activity's own focusNavigation. */
    public static void focusNavigation(Activity activity) {
        // Searches the whole content tree, so the button is found only after attach has added it.
        View back = activity.findViewById(android.R.id.content).findViewWithTag("zivora-favorites-back");
        if (back != null) {
            back.requestFocus();
            return;
        }
        try {
            // The fallback needs a public no-argument focusNavigation method on the activity's
            // class.
            activity.getClass().getMethod("focusNavigation").invoke(activity);
        } catch (ReflectiveOperationException e) {
            Log.e("ZivoraFavorites", "Unable to focus navigation", e);
        }
    }
}
