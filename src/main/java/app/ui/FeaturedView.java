/*
 * A swipeable banner that shows up to three media items one at a time. Each item gets a backdrop
 * with a scrim, a title, a meta line and a row of page dots. showItem is the one place that
 * changes selectedIndex and rebuilds the text, artwork and dots. It is called by the constructor,
 * by swipes detected in onTouchEvent and by dot clicks. A touch that moves little becomes a click
 * on the whole banner, which goes to a ClickDispatcher holding the open callback.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import app.details.DispatchTask;
import tv.dorsavik.iptv.DetailsActivity;
import tv.dorsavik.iptv.Translation;

public final class FeaturedView extends FrameLayout {
    public final Activity activity;
    /**
     * A copy of at most the first three items passed in, so later changes to the caller's list do
     * not reach it.
     */
    public final ArrayList items;
    public final ImageView backdropImage;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView overviewView;
    public final LinearLayout dotsLayout;
    /**
     * Kept within 0 to items.size() - 1 by showItem's modulo.
     */
    public int selectedIndex;
    /**
     * Coordinates of the last ACTION_DOWN, used as the origin for both swipe and tap tests.
     */
    public float downX;
    public float downY;
    /**
     * Set once a drag is judged horizontal; decides on release whether to change item or click.
     */
    public boolean swiping;

    public FeaturedView(Activity activity, ArrayList items, String headerLabel, Typeface typeface, PlayRequestConsumer onOpen) {
        super(activity);
        this.activity = activity;
        // Math.min keeps subList in bounds when fewer than three items are given.
        this.items = new ArrayList<>(items.subList(0, Math.min(3, items.size())));
        setTag("Featured titles");
        setClickable(true);
        setFocusable(true);
        this.backdropImage = new ImageView(activity);
        this.backdropImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.backdropImage.setBackgroundColor(-14671063);
        // The backdrop is decorative; the banner's own content description carries the title.
        this.backdropImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(backdropImage, new LayoutParams(-1, -1));
        addView(new ScrimView(activity), new LayoutParams(-1, -1));
        TextView header = UiHelper.createTextView(activity, headerLabel, 18, -1);
        header.setTypeface(typeface, Typeface.BOLD);
        FrameLayout.LayoutParams headerLp = new LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
        headerLp.setMargins(toPx(20), toPx(66), toPx(20), 0);
        addView(header, headerLp);
        LinearLayout content = UiHelper.createColumn(activity);
        content.setPadding(toPx(28), toPx(12), toPx(28), toPx(4));
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        this.titleView = UiHelper.createTextView(activity, "", 28, -1);
        this.titleView.setTypeface(typeface, Typeface.BOLD);
        this.titleView.setGravity(Gravity.CENTER);
        this.titleView.setMaxLines(2);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setLetterSpacing(-0.025f);
        content.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
        UiHelper.addSpacer(content, 8);
        this.subtitleView = UiHelper.createTextView(activity, "", 12, -4536365);
        this.subtitleView.setGravity(Gravity.CENTER);
        this.subtitleView.setMaxLines(2);
        this.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(subtitleView, new LinearLayout.LayoutParams(-1, -2));
        UiHelper.addSpacer(content, 12);
        this.overviewView = UiHelper.createTextView(activity, "", 14, -3089693);
        this.overviewView.setMaxLines(2);
        this.overviewView.setEllipsize(TextUtils.TruncateAt.END);
        this.overviewView.setLineSpacing(toPx(3), 1.0f);
        content.addView(overviewView, new LinearLayout.LayoutParams(-1, -2));
        this.dotsLayout = new LinearLayout(activity);
        this.dotsLayout.setGravity(Gravity.CENTER);
        content.addView(dotsLayout, new LinearLayout.LayoutParams(-1, toPx(40)));
        addView(content, new LayoutParams(-1, -2, Gravity.BOTTOM));
        // Taps anywhere on the banner go through this listener.
        this.setOnClickListener(new ClickDispatcher(this, onOpen, 4));
        this.showItem(0);
    }

    /**
     * Converts dp to pixels using this activity's display metrics.
     */
    public final int toPx(float dp) {
        return DisplayUtil.dpToPx(this.activity, dp);
    }

    public final void showItem(int index) {
        // Wraps around in both directions
        this.selectedIndex = (this.items.size() + index) % this.items.size();
        MediaItem item = (MediaItem) this.items.get(this.selectedIndex);
        this.setContentDescription("Featured: " + item.name + ". Open details");
        String displayTitle = UiHelper.stripYear(item.name);
        Translation.setText(this.titleView, displayTitle);
        String meta = DetailsActivity.buildMetaLine(item, new JSONObject());
        Translation.setText(this.subtitleView, meta);
        // An empty meta line hides the subtitle so it takes no space.
        this.subtitleView.setVisibility(this.subtitleView.length() > 0 ? View.VISIBLE : View.GONE);
        // The overview is cleared on every change, so the previous item's text never lingers.
        Translation.setText(this.overviewView, "");
        this.overviewView.setVisibility(View.GONE);
        ArtworkCache.load(this.activity, item.image, this.backdropImage, true, item.name, false);
        // Dots are rebuilt from scratch on each change; a single item gets none.
        this.dotsLayout.removeAllViews();
        if (this.items.size() > 1) {
            for (int i = 0; i < this.items.size(); i++) {
                final int dotIndex = i;
                FrameLayout btn = new FrameLayout(this.activity);
                btn.setContentDescription("Featured " + (i + 1) + " of " + this.items.size() + ": " + ((MediaItem) this.items.get(i)).name);
                btn.setClickable(true);
                btn.setFocusable(true);
                btn.setSelected(i == this.selectedIndex);
                View dot = new View(this.activity);
                dot.setBackground(UiHelper.createSolidBackground(this.activity, 3, i == this.selectedIndex ? -1 : -11378324));
                // The selected dot is drawn 20dp wide and the others 6dp, all 6dp tall.
                btn.addView(dot, new LayoutParams(toPx(i == this.selectedIndex ? 20 : 6), toPx(6), Gravity.CENTER));
                btn.setOnClickListener(new IndexClickListener(this, dotIndex));
                // Each dot sits in a 48x40dp touch target, much larger than the visible dot.
                dotsLayout.addView(btn, new LinearLayout.LayoutParams(toPx(48), toPx(40)));
            }
        }
        // Posted to the view's queue, so it runs after showItem has returned and the layout is
        // updated.
        this.post(new DispatchTask(this, item, 10));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Claiming the down event lets this view receive the rest of the gesture.
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getX();
                this.downY = event.getY();
                this.swiping = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A mostly horizontal drag becomes a swipe and keeps the parent from scrolling
                float dx = Math.abs(event.getX() - this.downX);
                float dy = Math.abs(event.getY() - this.downY);
                // A swipe needs more than 12dp of horizontal travel, at least 1.5 times the
                // vertical. With dx 30 and dy 15 it swipes, since 30 > 22.5; with dy 25 it does
                // not, since 30 < 37.5.
                if (dx > toPx(12) && dx > dy * 1.5f) {
                    this.swiping = true;
                    // Stops the parent from intercepting, so a vertically scrolling container does
                    // not take over.
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Released on every up, so the parent can scroll again afterwards.
                this.getParent().requestDisallowInterceptTouchEvent(false);
                if (this.swiping && Math.abs(event.getX() - this.downX) > toPx(48)) {
                    // A finger ending left of where it started advances to the next item, and a
                    // rightward swipe goes back. Either way the travel must exceed 48dp.
                    int direction = event.getX() < this.downX ? 1 : -1;
                    this.showItem(this.selectedIndex + direction);
                    return true;
                }
                // A tap counts only if no swipe began and vertical travel stayed under 12dp.
                if (!this.swiping && Math.abs(event.getY() - this.downY) < toPx(12)) {
                    super.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the swipe state and returns scrolling to the parent.
                this.swiping = false;
                this.getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }
}
