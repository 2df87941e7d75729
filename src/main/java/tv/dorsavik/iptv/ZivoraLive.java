package tv.dorsavik.iptv;

import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Visual tweaks for live channel and category rows. */
public final class ZivoraLive {
    /** Clips the logo to a circle. */
    public static void circleLogo(ImageView logo) {
        // The oval is computed from the view's current size, so it follows resizes. A non-square
        // view gives an ellipse.
        logo.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        logo.setClipToOutline(true);
    }

    /** Sizes a category row's name and count to their text, with spacing between them. */
    public static void categoryCounts(LinearLayout row) {
        // The first TextView child is taken as the name and the second as the count. With fewer
        // than two, the row is left unchanged.
        TextView name = null;
        TextView count = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (!(child instanceof TextView)) {
                continue;
            }
            if (name == null) {
                name = (TextView) child;
            } else {
                count = (TextView) child;
                break;
            }
        }
        if (name == null || count == null) {
            return;
        }

        // Wrap the name to its text, capped at 200dp.
        LinearLayout.LayoutParams nameParams =
                (LinearLayout.LayoutParams) name.getLayoutParams();
        nameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Weight must be zero, or LinearLayout hands out leftover space and the wrap_content width
        // would not hold.
        nameParams.weight = 0;
        name.setLayoutParams(nameParams);
        float density = row.getResources().getDisplayMetrics().density;
        name.setMaxWidth(Math.round(200 * density));

        // Anchor adjacent to the natural title instead of the row's far trailing edge.
        LinearLayout.LayoutParams countParams =
                (LinearLayout.LayoutParams) count.getLayoutParams();
        countParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        countParams.weight = 0;
        count.setLayoutParams(countParams);
        count.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Only the start padding changes, giving an 8dp gap after the name.
        count.setPaddingRelative(Math.round(8 * density), count.getPaddingTop(),
                count.getPaddingEnd(), count.getPaddingBottom());
    }
}
