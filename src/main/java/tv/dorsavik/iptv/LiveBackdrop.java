/*
 * Rearranges a LiveTvLayout so the preview's video frame becomes a large rounded backdrop to the
 * right of the category panel. A left-to-right shade darkens it, the preview panel is pinned below
 * it and the guide fills its space. The frame is moved out of preview into the layout, so a second
 * call finds it no longer inside preview and returns without changes.
 */
package tv.dorsavik.iptv;

import app.ui.LivePreview;
import app.ui.LiveTvLayout;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class LiveBackdrop {
    public static void apply(final LiveTvLayout layout) {
        LivePreview preview = layout.preview;
        if (preview == null || preview.frame == null ||
                preview.frame.getParent() != preview) return;
        // The layout's first child is hidden before the frame is added at index 0.
        View backgroundSidebar = layout.getChildAt(0);
        if (backgroundSidebar != null) backgroundSidebar.setVisibility(View.GONE);
        FrameLayout frame = preview.frame;
        preview.removeView(frame);
        android.util.DisplayMetrics metrics = layout.getResources().getDisplayMetrics();
        float density = metrics.density;
        GradientDrawable corners = new GradientDrawable();
        corners.setColor(0xFF000000);
        corners.setCornerRadius(12f * density);
        frame.setBackground(corners);
        frame.setClipToOutline(true);

        FrameLayout.LayoutParams folderParams =
                (FrameLayout.LayoutParams) layout.folderPanel.getLayoutParams();
        int oldPaddingRight = layout.folderPanel.getPaddingRight();
        int sidebarPaddingRight = layout.sidebar.getPaddingRight();
        // The panel's new right edge is its old right edge minus its own right padding: leftMargin
        // 300, width 400, sidebar padding 20 and own padding 16 give leftMargin 280 and width 404,
        // ending at 684.
        folderParams.leftMargin -= sidebarPaddingRight;
        folderParams.width += sidebarPaddingRight - oldPaddingRight;
        layout.folderPanel.setPadding(0, layout.folderPanel.getPaddingTop(), 0,
                layout.folderPanel.getPaddingBottom());
        layout.folderPanel.setLayoutParams(folderParams);

        int navRight = folderParams.leftMargin + folderParams.width;
        int maxPreviewHeight = metrics.heightPixels / 2;
        // 190dp capped at half the screen height: at density 2 on a 720px-high screen, 380 is cut
        // to 360.
        int previewHeight = Math.min(maxPreviewHeight, Math.round(190f * density));
        int gap = Math.round(4f * density);

        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(-1, -1);
        videoParams.leftMargin = navRight;
        videoParams.topMargin = Math.round(65f * density);
        int categoryPaddingTop = layout.folderPanel.getPaddingTop();
        int categoryPaddingBottom = layout.folderPanel.getPaddingBottom();
        // The gray fill starts 65dp down, level with the video's top; InsetDrawable insets act as
        // padding, so the saved padding is restored after it.
        layout.folderPanel.setBackground(new InsetDrawable(
                new ColorDrawable(0xFF303540), 0,
                videoParams.topMargin, 0, 0));
        layout.folderPanel.setPadding(0, categoryPaddingTop, 0, categoryPaddingBottom);
        videoParams.rightMargin = 0;
        // Leaves room below for the preview panel plus a 4dp gap.
        videoParams.bottomMargin = gap + previewHeight;
        // Index 0 draws the video behind every other child.
        layout.addView(frame, 0, videoParams);

        View shade = new View(layout.getContext());
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xE71A1E29, 0x7006101D, 0x0806101D}));
        // Index 1 puts the shade over the video but under later children, spanning the navigation
        // width.
        layout.addView(shade, 1, new FrameLayout.LayoutParams(navRight, -1));

        FrameLayout.LayoutParams previewParams =
                (FrameLayout.LayoutParams) preview.getLayoutParams();
        previewParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        previewParams.leftMargin = navRight;
        previewParams.rightMargin = 0;
        previewParams.topMargin = 0;
        previewParams.bottomMargin = 0;
        previewParams.width = -1;
        previewParams.height = previewHeight;
        preview.setLayoutParams(previewParams);

        if (layout.guide != null) {
            LinearLayout.LayoutParams guideParams =
                    (LinearLayout.LayoutParams) layout.guide.getLayoutParams();
            guideParams.width = -1;
            guideParams.height = -1;
            guideParams.leftMargin = 0;
            guideParams.rightMargin = 0;
            guideParams.topMargin = 0;
            guideParams.bottomMargin = 0;
            layout.guide.setLayoutParams(guideParams);
            // Blocking descendant focus keeps D-pad focus out of the guide's children.
            layout.guide.setDescendantFocusability(
                    android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            GradientDrawable guide = new GradientDrawable();
            guide.setColor(0xFF242830);
            guide.setCornerRadius(8f * density);
            guide.setStroke(Math.max(1, Math.round(density)), 0xFFB6283F);
            layout.guide.setBackground(guide);
        }
    }
}
