/*
 * Builds a poster card: a rounded image inside a padded frame, a centered play overlay, and a
 * one-line title below. bind fills the card from a MediaItem, and setHighlighted switches between
 * focused and idle styling.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.dorsavik.iptv.PosterProgress;
import tv.dorsavik.iptv.Translation;

public final class PosterCardView extends LinearLayout {
    public MediaItem item;
    public final RoundedFrameLayout posterFrame;
    public final ImageView poster;
    public final FrameLayout playOverlay;
    public final TextView titleView;

    /**
     * When widerPoster is true, a plain ImageView with FIT_CENTER sits in an 82 dp frame.
     * Otherwise a PosterImageView with CENTER_CROP sits in a 160 dp frame. Both are MATCH_PARENT
     * wide.
     */
    public PosterCardView(Context context, boolean widerPoster) {
        super(context);
        setOrientation(VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);
        posterFrame = new RoundedFrameLayout(context);
        posterFrame.setPadding(DisplayUtil.dpToPx(context, 3), DisplayUtil.dpToPx(context, 3), DisplayUtil.dpToPx(context, 3), DisplayUtil.dpToPx(context, 3));
        poster = widerPoster ? new ImageView(context) : new PosterImageView(context);
        poster.setScaleType(widerPoster ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        GradientDrawable background = new GradientDrawable();
        background.setColor(957620530);
        background.setCornerRadius(DisplayUtil.dpToPx(context, 10));
        poster.setBackground(background);
        // Clipping to the outline rounds the image corners to the 10 dp background radius.
        poster.setClipToOutline(true);
        posterFrame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        addView(posterFrame, new LayoutParams(-1, DisplayUtil.dpToPx(context, widerPoster ? 82 : 160)));
        playOverlay = new FrameLayout(context);
        playOverlay.setBackground(UiHelper.createSolidBackground(context, 24, -219285505));
        IconView playIcon = new IconView(context, "play");
        playIcon.setColor(-15587784);
        playOverlay.addView(playIcon, new FrameLayout.LayoutParams(DisplayUtil.dpToPx(context, 21), DisplayUtil.dpToPx(context, 21), Gravity.CENTER));
        posterFrame.addView(playOverlay, new FrameLayout.LayoutParams(DisplayUtil.dpToPx(context, 43), DisplayUtil.dpToPx(context, 43), Gravity.CENTER));
        // The play overlay stays laid out but hidden until setHighlighted(true).
        playOverlay.setVisibility(INVISIBLE);
        titleView = UiHelper.createTextView(context, "", 13, -854277);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(DisplayUtil.dpToPx(context, 5), DisplayUtil.dpToPx(context, 6), DisplayUtil.dpToPx(context, 4), 0);
        addView(titleView, new LayoutParams(-1, DisplayUtil.dpToPx(context, 28)));
    }

    public final void bind(MediaItem channel) {
        item = channel;
        String displayName = UiHelper.stripYear(channel.name);
        Translation.setText(titleView, displayName);
        // The title row shows only for live items. The content description keeps the full name,
        // while the title uses UiHelper.stripYear.
        titleView.setVisibility(channel.type.equals("live") ? VISIBLE : GONE);
        setContentDescription(channel.name);
        ArtworkCache.load(getContext(), channel.image, poster, false, channel.name, false);
        PosterProgress.bind(this, channel);
    }

    public final void setHighlighted(boolean isHighlighted) {
        if (isHighlighted) {
            ArtworkCache.cacheDisplayed(poster);
        }
        // The frame's focused flag is set and then invalidate forces a redraw, because changing
        // the field alone does not repaint.
        posterFrame.focused = isHighlighted;
        posterFrame.invalidate();
        playOverlay.setVisibility(isHighlighted ? VISIBLE : INVISIBLE);
        // Any running animation is cancelled and the scale is reset to 1 on both axes, so the card
        // never stays mid-animation after a highlight change.
        animate().cancel();
        setScaleX(1.0F);
        setScaleY(1.0F);
        int titleColor = isHighlighted ? -1 : -5654071;
        titleView.setTextColor(titleColor);
        titleView.setTypeface(UiHelper.pickTypeface(titleView, isHighlighted ? 700 : 400));
    }
}
