/*
 * Rearranges a LiveTvLayout into a catch-up arrangement when the catch-up check for its activity
 * passes. install moves the toolbar search field to the top of the sidebar. position lays out the
 * sidebar, folder panel, preview frame, preview, guide and the Catch-up header button at absolute
 * positions derived from the layout's current size. position returns false only when the feature
 * is inactive; otherwise it returns true, even when the size is not yet known.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.dorsavik.iptv.ZivoraCatchup;

public final class CatchupLayout {
    /**
     * Converts dp to pixels, so 42 dp at density 2.0 is 84 px.
     */
    private static int dp(View v, float value) {
        return Math.round(value * v.getResources().getDisplayMetrics().density);
    }

    public static void install(LiveTvLayout h) {
        if (!ZivoraCatchup.active(h.activity)) return;
        
        // Detach from the original container if it exists
        EditText search = h.toolbarSearch;
        if (search.getParent() instanceof ViewGroup) {
            ViewGroup searchContainer = (ViewGroup) search.getParent();
            // The field must leave its old parent first, because ViewGroup.addView throws when the
            // child already has a parent; the emptied container is then hidden.
            searchContainer.removeView(search);
            searchContainer.setVisibility(View.GONE);
        }

        // Remove the leading label from the sidebar
        if (h.sidebar.getChildCount() > 0 && h.sidebar.getChildAt(0) instanceof TextView) {
            h.sidebar.removeViewAt(0);
        }

        search.setHint("\u2315   Search");
        search.setTextSize(14f);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(dp(h, 12), 0, dp(h, 8), 0);
        
        h.sidebar.addView(search, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(h, 42)));
    }

    private static void place(View v, int x, int y, int width, int height) {
        ViewGroup.LayoutParams base = v.getLayoutParams();
        // Only views whose params are FrameLayout params are moved. Unchanged values return early,
        // so setLayoutParams is not called again.
        if (!(base instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) base;
        if (p.width == width && p.height == height && p.leftMargin == x && p.topMargin == y
                && p.gravity == (Gravity.LEFT | Gravity.TOP)) return;
        p.width = width;
        p.height = height;
        p.leftMargin = x;
        p.topMargin = y;
        p.rightMargin = 0;
        p.bottomMargin = 0;
        p.gravity = Gravity.LEFT | Gravity.TOP;
        v.setLayoutParams(p);
    }

    public static boolean position(LiveTvLayout h) {
        if (!ZivoraCatchup.active(h.activity)) return false;

        int w = h.getWidth();
        int ht = h.getHeight();
        // Before the first layout pass the size is 0; returning true still reports catch-up mode
        // while skipping placement.
        if (w <= 0 || ht <= 0) return true;

        int edge = dp(h, 5), gap = dp(h, 5), footer = dp(h, 28);
        // Content starts at 16% of the height but never above 68 dp; at 1080 px high, that is 173
        // px.
        int top = Math.max(dp(h, 68), Math.round(ht * .16f));

        // With w = 1920 at density 1.0: the sidebar is 422, chapters 614, chapterLeft 432,
        // previewLeft 1051 and previewWidth 864.
        int sidebar = Math.round(w * .22f), chapters = Math.round(w * .32f);
        int chapterLeft = edge + sidebar + gap, previewLeft = chapterLeft + chapters + gap;
        int previewWidth = w - previewLeft - edge;

        // Preview frame at the top of the right column, the rest of the preview below it.
        int videoHeight = Math.round(ht * .285f);
        // The frame occupies 4 dp to 4 dp + videoHeight, so the preview panel starts 8 dp below
        // it.
        int previewTop = dp(h, 12) + videoHeight;

        place(h.sidebar, edge, top, sidebar, ht - top - footer);
        place(h.folderPanel, chapterLeft, top, chapters, ht - top - footer);
        place(h.preview.frame, previewLeft, dp(h, 4), previewWidth, videoHeight);
        place(h.preview, previewLeft, previewTop, previewWidth, ht - previewTop - footer);

        ViewGroup.LayoutParams guideBase = h.guide.getLayoutParams();
        if (guideBase instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams g = (LinearLayout.LayoutParams) guideBase;
            // The guide fills the preview panel's height less 4 dp; the margin is reset so nothing
            // pushes it down.
            int guideHeight = ht - previewTop - footer - dp(h, 4);
            if (g.height != guideHeight || g.topMargin != 0) {
                g.height = guideHeight;
                g.topMargin = 0;
                h.guide.setLayoutParams(g);
            }
        }

        // Place the "Catch-up" header button.
        for (int i = 0; i < h.getChildCount(); i++) {
            View child = h.getChildAt(i);
            // The button is found by its exact text, so changing that label stops it from being
            // placed.
            if (child instanceof TextView && "Catch-up".contentEquals(((TextView) child).getText())) {
                int buttonWidth = Math.round(w * .24f), buttonHeight = dp(h, 48);
                place(child, Math.round(w * .26f), edge, buttonWidth, buttonHeight);
                // Centre the text within the button.
                ((TextView) child).setGravity(Gravity.CENTER);
            }
        }
        
        return true;
    }
}
