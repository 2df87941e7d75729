/*
 * A star toggle appended to a channel row that adds the row's channel to favourites, or removes
 * it, when clicked. bind creates it once per row and keeps it on row.liveHeart, so a reused row
 * keeps the same view; each bind recomputes the outlined state, and refresh updates the colour and
 * description. It is never focusable, and its outline shows only while the layout is in heart mode
 * on that row.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.dorsavik.iptv.Translation;

public final class LiveHeart extends TextView
        implements View.OnClickListener {

    private final ChannelRowView row;
    private final LiveTvLayout owner;

    public LiveHeart(ChannelRowView parent, LiveTvLayout panel) {
        super(parent.getContext());

        Context context = getContext();
        row = parent;
        owner = panel;

        setGravity(Gravity.CENTER);
        setTextSize(14);
        setOnClickListener(this);
        setFocusable(false);

        StateListDrawable background = new StateListDrawable();

        GradientDrawable selectedShape =
                UiHelper.createSolidBackground(
                        context,
                        14,
                        Color.TRANSPARENT
                );

        selectedShape.setStroke(
                DisplayUtil.dpToPx(context, 2),
                0xffb6283f
        );

        // The activated state must be added before the empty state set, because a
        // StateListDrawable uses the first entry that matches and the empty set matches
        // everything.
        background.addState(
                new int[]{android.R.attr.state_activated},
                selectedShape
        );

        background.addState(
                new int[0],
                new ColorDrawable(Color.TRANSPARENT)
        );

        setBackground(background);

        row.addView(
                this,
                new LinearLayout.LayoutParams(
                        DisplayUtil.dpToPx(context, 28),
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
    }

    public static void bind(
            ChannelRowView row,
            LiveTvLayout panel,
            int position
    ) {
        LiveHeart heart = row.liveHeart;

        if (heart == null) {
            heart = new LiveHeart(row, panel);
            row.liveHeart = heart;
        }

        // Only the row at the selected position shows the outline, and only in heart mode; every
        // other bound row is cleared.
        heart.setActivated(
                panel.heartMode
                        && panel.selectedPosition == position
        );

        heart.refresh();
    }

    public void onClick(View view) {
        owner.toggleLiveFavorite(row.channel);
    }

    public void refresh() {
        MediaItem channel = row.channel;

        boolean favorite =
                LibraryUtils.isFavorite(
                        getContext(),
                        channel
                );

        String description =
                favorite
                        ? "Remove channel from Favorites"
                        : "Add channel to Favorites";

        int color =
                favorite
                        ? 0xffb6283f
                        : 0xffffffff;

        // The star is set only when the text differs, so repeated binds skip redundant text
        // updates.
        if (!TextUtils.equals("★", getText())) {
            Translation.setText(this, "★");
        }

        setContentDescription(description);
        setTextColor(color);
    }
}
