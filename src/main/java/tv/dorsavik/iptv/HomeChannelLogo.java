/*
 * Builds and drives round channel-logo image views. attach wraps a name TextView in a horizontal
 * row behind a hidden 44dp oval logo and returns that logo. update later shows and loads artwork
 * into it only for live items that have an image, and otherwise clears and hides it. card restyles
 * a logo already placed in a FrameLayout as a 76dp circle and resizes a badge sibling.
 */
package tv.dorsavik.iptv;

import app.ui.ArtworkCache;
import app.ui.MediaItem;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class HomeChannelLogo {
    /**
     * Converts dp to pixels with rounding, e.g. 44dp at density 1.5 gives 66px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static ImageView attach(Context context, LinearLayout details, TextView nameView) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xFF26384A);
        logo.setBackground(background);
        // Clipping to the oval background keeps the loaded image inside the circle.
        logo.setClipToOutline(true);
        int padding = dp(context, 3);
        logo.setPadding(padding, padding, padding, padding);
        logo.setVisibility(View.GONE);
        LinearLayout.LayoutParams logoParams =
                new LinearLayout.LayoutParams(dp(context, 44), dp(context, 44));
        logoParams.rightMargin = dp(context, 8);
        row.addView(logo, logoParams);
        // Zero width with weight 1 gives the name all the width left after the 44dp logo and its
        // 8dp margin; nameView must have no parent yet, or addView throws.
        row.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1));
        details.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return logo;
    }

    public static void update(Context context, ImageView logo, MediaItem item) {
        if (logo == null) return;
        if (item != null && "live".equals(item.type) &&
                !TextUtils.isEmpty(item.image)) {
            logo.setVisibility(View.VISIBLE);
            ArtworkCache.load(context, item.image, logo, false, item.name, false);
        } else {
            // The displayed image goes to ArtworkCache.cacheDisplayed before the drawable is
            // cleared and the logo hidden.
            ArtworkCache.cacheDisplayed(logo);
            logo.setImageDrawable(null);
            logo.setVisibility(View.GONE);
        }
    }

    public static void card(Context context, MediaItem item, ImageView logo) {
        int size = dp(context, 76);
        logo.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xFFF1F4F6);
        logo.setBackground(background);
        logo.setClipToOutline(true);
        int iconSize = dp(context, 8);
        logo.setPadding(iconSize, iconSize, iconSize, iconSize);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (logo.getParent() instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) logo.getParent();
            // Only a FrameLayout found as the frame's second child is treated as the badge: it
            // becomes 24dp at the bottom-right with 5dp margins, and its first child becomes a
            // centered 14dp icon.
            View badge = frame.getChildCount() > 1 ? frame.getChildAt(1) : null;
            if (badge instanceof FrameLayout) {
                FrameLayout.LayoutParams badgeParams =
                        new FrameLayout.LayoutParams(dp(context, 24), dp(context, 24), Gravity.BOTTOM | Gravity.RIGHT);
                badgeParams.setMargins(0, 0, dp(context, 5), dp(context, 5));
                badge.setLayoutParams(badgeParams);
                FrameLayout badgeFrame = (FrameLayout) badge;
                if (badgeFrame.getChildCount() > 0) {
                    View icon = badgeFrame.getChildAt(0);
                    icon.setLayoutParams(new FrameLayout.LayoutParams(dp(context, 14),
                            dp(context, 14), Gravity.CENTER));
                }
            }
        }
        // Unlike update, this method needs a non-null item.
        ArtworkCache.load(context, item.image, logo, true, item.name, false);
    }
}
