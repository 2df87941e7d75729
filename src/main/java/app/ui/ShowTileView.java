/*
 * Builds one row for a list in the season dialog, with a fixed height. The row holds a thumbnail
 * frame with a thin progress bar under the image, a column of three text lines, and a small play
 * icon. The constructor creates and lays out every child once and keeps each in a final field so
 * other code can fill them. setSelectedState only recolours those views to mark the current row.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ShowTileView extends LinearLayout {

    public final SeasonEpisodeDialog host;
    public final ImageView thumbnail;
    public final ProgressBar progressBar;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView detailView;
    public final IconView playButton;

    public ShowTileView(SeasonEpisodeDialog dialog) {
        super((BaseActivity) dialog.context);
        host = dialog;
        final BaseActivity base = (BaseActivity) dialog.context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dialog.dp(8), dialog.dp(7), dialog.dp(13), dialog.dp(7));
        // AbsListView params because the row lives in a list; the height is fixed at 78dp.
        AbsListView.LayoutParams hostParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dialog.dp(78));
        setLayoutParams(hostParams);

        LinearLayout imageFrame = UiHelper.createColumn(base);
        imageFrame.setBackground(UiHelper.createSolidBackground(base, 8, 0x253B4A5C));
        // Clipping to the background's outline lets the frame's shape trim the thumbnail's edges.
        imageFrame.setClipToOutline(true);
        addView(imageFrame, new LayoutParams(dialog.dp(102), dialog.dp(60)));
        thumbnail = new ImageView(base);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Height 0 with weight 1 gives the image all of the frame's 60dp except the 2dp progress
        // bar, so 58dp.
        imageFrame.addView(thumbnail, new LayoutParams(-1, 0, 1f));
        progressBar = new ProgressBar(base, null, android.R.attr.progressBarStyleHorizontal);
        // Progress runs from 0 to 1000, so a value of 500 fills half the bar.
        progressBar.setMax(1000);
        progressBar.setProgressTintList(ColorStateList.valueOf(0xFFC0EFF4));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x554A6272));
        imageFrame.addView(progressBar, new LayoutParams(-1, dialog.dp(2)));

        LinearLayout labels = UiHelper.createColumn(base);
        labels.setPadding(dialog.dp(14), 0, dialog.dp(9), 0);
        // Width 0 with weight 1 gives the text column all the row width left after the 102dp
        // frame, the 18dp icon and the padding.
        addView(labels, new LayoutParams(0, -2, 1f));
        titleView = UiHelper.createTextView(base, "", 11, 0xFFB8CFDD);
        labels.addView(titleView);
        subtitleView = UiHelper.createTextView(base, "", 13, 0xFFF2F6FB);
        // The middle line is kept to one line with an ellipsis so a long text cannot grow the row
        // past its fixed height.
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(subtitleView);
        detailView = UiHelper.createTextView(base, "", 11, 0xFFAABECE);
        detailView.setMaxLines(1);
        detailView.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(detailView);
        playButton = new IconView(base, "play");
        addView(playButton, new LayoutParams(dialog.dp(18), dialog.dp(18)));
    }

    /**
     * The current row switches to darker text and a fully opaque play icon; other rows use lighter
     * text and an icon at 0.4 alpha.
     */
    public final void setSelectedState(boolean current) {
        titleView.setTextColor(current ? 0xFF3C5262 : 0xFFB8CFDD);
        subtitleView.setTextColor(current ? 0xFF132331 : 0xFFFFFFFF);
        detailView.setTextColor(current ? 0xFF3C5262 : 0xFFAABECE);
        playButton.setColor(current ? 0xFF132331 : 0xFFD9E6EF);
        playButton.setAlpha(current ? 1f : 0.4f);
    }
}
