/*
 * Builds one 48dp list row for a live channel: a small framed logo on the left and a title of up
 * to two lines, cut with an ellipsis, that fills the rest. bind reuses the row for another channel
 * and marks the playing one with a dot prefix. It swaps in a name badge as the logo only when the
 * channel id or image changes. revision counts logo resets and detaches, and each deferred logo
 * step is posted with the value current at that moment.
 */
package app.ui;

import android.content.Context;

import tv.dorsavik.iptv.LiveLayout;
import tv.dorsavik.iptv.Translation;

public final class ChannelRowView extends android.widget.LinearLayout {

    public final android.widget.ImageView logo;
    public final android.widget.TextView title;
    public MediaItem channel;
    public LiveHeart liveHeart;
    public int revision;

    public ChannelRowView(Context context, int fontUnit) {
        super(context);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        setPadding(DisplayUtil.dpToPx(context, 11), 0, DisplayUtil.dpToPx(context, 9), 0);
        // AbsListView params are needed because rows live in a list adapter.
        setLayoutParams(new android.widget.AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(context, 48)));
        logo = new android.widget.ImageView(context);
        logo.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        logo.setBackground(UiHelper.createSolidBackground(context, 6, 0x28172330));
        logo.setPadding(DisplayUtil.dpToPx(context, 3), DisplayUtil.dpToPx(context, 3), DisplayUtil.dpToPx(context, 3), DisplayUtil.dpToPx(context, 3));
        logo.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(logo, new android.widget.LinearLayout.LayoutParams(DisplayUtil.dpToPx(context, 34), DisplayUtil.dpToPx(context, 34)));
        title = UiHelper.createTextView(context, "", fontUnit, 0xfff2f6fb);
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        android.widget.LinearLayout.LayoutParams titleParams =
                new android.widget.LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = DisplayUtil.dpToPx(context, 10);
        addView(title, titleParams);
    }

    public final void bind(MediaItem channel, boolean current) {
        // A reused row compares against the channel it showed before. A first bind, with channel
        // still null, always counts as changed, and Objects.equals lets null images compare
        // without throwing.
        boolean logoChanged = this.channel == null
                || !this.channel.itemId.equals(channel.itemId)
                || !java.util.Objects.equals(this.channel.image, channel.image);
        this.channel = channel;
        String titlePrefix = "";
        if (current) titlePrefix = "\u25CF  ";
        Translation.setText(title, titlePrefix + app.ui.LiveNames.clean(channel.name));
        title.setTypeface(UiHelper.pickTypeface(title, 500));
        setContentDescription(app.ui.LiveNames.clean(channel.name) + (current ? ", now playing" : ""));
        if (logoChanged) {
            // Bumping revision before posting means anything posted earlier for the old channel
            // carries an older value than the field.
            ++this.revision;
            android.graphics.drawable.Drawable placeholder = new app.ui.BadgeDrawable(getContext(), channel.name);
            logo.setImageDrawable(placeholder);
            // While detached nothing is posted here, because onAttachedToWindow posts the deferred
            // step once the row is attached.
            if (isAttachedToWindow()) post(new DeferredAction(this, this.revision, 0));
        }
    }

    public final void setHighlighted(boolean selected) {
        setBackground(selected ? UiHelper.createOutlineBackground(getContext(), 10) : null);
        title.setTextColor(selected ? 0xff152737 : 0xffffffff);
        LiveLayout.highlight(this, selected);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new DeferredAction(this, this.revision, 0));
    }

    @Override
    public final void onDetachedFromWindow() {
        // Detaching bumps revision and clears the logo tag, so any step posted before the detach
        // holds a stale revision.
        ++this.revision;
        logo.setTag(null);
        super.onDetachedFromWindow();
    }

}
