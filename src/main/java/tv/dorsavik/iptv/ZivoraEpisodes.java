/*
 * Builds a full-screen dialog over a details activity that lists a series' episodes by season. The
 * left column holds a row of season tabs above a vertical list of episode cards, and the right
 * column shows a large poster. show refuses to open while the activity's season map is empty;
 * otherwise it builds the page, records the dialog on the activity and focuses a card shortly
 * after showing. Every season change goes through selectSeason, which rebuilds the cards, rewires
 * the up and down focus chain between tabs and cards, and starts artwork loading. Clicking a card
 * closes the dialog and hands the season and episode back to the activity.
 */
package tv.dorsavik.iptv;

import app.ui.DetailsCallback;
import app.ui.ArtworkCache;
import app.ui.MediaItem;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Season tabs with focusable episode cards. */
public final class ZivoraEpisodes {
    /**
     * Owning screen; its season map, cached metadata, playlist item and dialog slot are read and
     * written throughout this class.
     */
    private final DetailsActivity activity;
    private final Dialog dialog;
    /**
     * View that had focus before the dialog opened; the dismiss listener gives focus back to it.
     */
    private final View previousFocus;
    /**
     * Season keys in the map's iteration order; index i here matches index i in tabs, which
     * styleTabs and selectSeason rely on.
     */
    private final ArrayList<String> seasons;
    private final ArrayList<TextView> tabs = new ArrayList<>();
    private final LinearLayout cards;
    private final ImageView heroImage;
    private final TextView heading;
    private final ScrollView scroll;
    /**
     * Key of the season whose cards are currently built; only selectSeason changes it after
     * construction.
     */
    private String season;

    /**
     * Expects a non-empty season map, since seasons.get(0) would throw otherwise; show checks this
     * before constructing.
     */
    private ZivoraEpisodes(DetailsActivity activity) {
        this.activity = activity;
        previousFocus = activity.getCurrentFocus();
        seasons = new ArrayList<>(activity.sourceCache.keySet());
        // Opens on the activity's statusText season when that names a key of the map, else on the
        // first key.
        season = activity.statusText != null && activity.sourceCache.containsKey(activity.statusText)
                ? activity.statusText : seasons.get(0);
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF1A1E29);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(42), dp(20), dp(42), dp(25));
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        TextView brand = text("NEXA TV", 17, 0xFFF4F4F8, true);
        brand.setLetterSpacing(0.10f);
        page.addView(brand);
        TextView title = text(activity.item.name, 24, 0xFFFFFFFF, true);
        title.setMaxLines(2);
        page.addView(title, matchWrap(dp(5), 0, 0, 0));
        LinearLayout content = new LinearLayout(activity);
        // Zero height with weight 1 lets the content row take whatever vertical space the brand
        // and title leave.
        page.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        ((LinearLayout.LayoutParams) content.getLayoutParams()).topMargin = dp(15);
        LinearLayout reviewer = new LinearLayout(activity);
        reviewer.setOrientation(LinearLayout.VERTICAL);
        // Weight 5 here against weight 6 on the preview gives the episode column 5/11 of the row's
        // width.
        content.addView(reviewer, new LinearLayout.LayoutParams(0, -1, 5));
        ((LinearLayout.LayoutParams) reviewer.getLayoutParams()).rightMargin = dp(15);
        HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        tabScroll.addView(row, new FrameLayout.LayoutParams(-2, -1));
        reviewer.addView(tabScroll, new LinearLayout.LayoutParams(-1, dp(40)));
        heading = text("Episodes", 16, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, dp(36));
        headingParams.topMargin = dp(10);
        reviewer.addView(heading, headingParams);
        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        reviewer.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        cards = new LinearLayout(activity);
        cards.setOrientation(LinearLayout.VERTICAL);
        cards.setClipChildren(false);
        scroll.addView(cards, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout preview = new LinearLayout(activity);
        preview.setOrientation(LinearLayout.VERTICAL);
        content.addView(preview, new LinearLayout.LayoutParams(0, -1, 6));
        // Fixed-height spacer that pushes the poster down in the preview column.
        preview.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(86)));
        FrameLayout image = new FrameLayout(activity);
        image.setBackground(shape(0xFF292D38, 0, 9));
        image.setClipToOutline(true);
        preview.addView(image, new LinearLayout.LayoutParams(-1, dp(304)));
        heroImage = new ImageView(activity);
        heroImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        heroImage.setContentDescription("Series poster");
        image.addView(heroImage, new FrameLayout.LayoutParams(-1, -1));
        // Hero artwork prefers the first non-empty entry of sourceList and falls back to the
        // series image.
        String first = activity.sourceList != null && !activity.sourceList.isEmpty()
                && activity.sourceList.get(0) != null && !activity.sourceList.get(0).isEmpty()
                ? activity.sourceList.get(0) : activity.item.image;
        ArtworkCache.load(activity, first, heroImage, true, activity.item.name, false);
        for (String name : seasons) {
            TextView tab = text("Season " + name, 13, 0xFFFFFFFF, true);
            tab.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            tab.setPadding(dp(16), 0, dp(16), 0);
            tab.setFocusable(true);
            tab.setFocusableInTouchMode(true);
            tab.setClickable(true);
            tab.setId(View.generateViewId());
            tabs.add(tab);
            row.addView(tab, new LinearLayout.LayoutParams(-2, -1));
            ((LinearLayout.LayoutParams) tab.getLayoutParams()).rightMargin = dp(8);
            // Focusing a tab switches seasons, so stepping across the tab row changes the list
            // without a click. styleTabs also runs on focus loss so the border follows focus.
            tab.setOnFocusChangeListener((view, focused) -> {
                if (focused && !name.equals(season)) {
                    selectSeason(name);
                }
                styleTabs();
            });
            // A click picks the season and then moves focus onto its first card, when the season
            // has any.
            tab.setOnClickListener(view -> {
                selectSeason(name);
                if (cards.getChildCount() > 0) {
                    cards.getChildAt(0).requestFocus();
                }
            });
            // This listener sees the key before the default focus search. With cards present, Down
            // from a tab lands on the tab's next-focus-down card, or on the first card without one.
            tab.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && cards.getChildCount() > 0) {
                    View target = cards.findViewById(view.getNextFocusDownId());
                    (target != null ? target : cards.getChildAt(0)).requestFocus();
                    return true;
                }
                return false;
            });
        }
        // Builds the opening season's cards; it runs after every tab exists because selectSeason
        // looks up the tab by the season's index.
        selectSeason(season);
        dialog.setContentView(root);
        // Clears the activity's dialog slot only while it still points at this dialog, so a
        // different dialog registered meanwhile stays registered.
        dialog.setOnDismissListener(value -> {
            if (activity.dialog == dialog) {
                activity.dialog = null;
            }
            if (previousFocus != null) {
                previousFocus.requestFocus();
            }
        });
    }

    /**
     * Converts dp to whole pixels with the display density; for example, 42 at density 2.0 gives
     * 84.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView output = new TextView(activity);
        output.setText(value == null ? "" : value);
        output.setTextSize(sp);
        output.setTextColor(color);
        if (bold) {
            output.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return output;
    }

    /**
     * Rounded rectangle whose radius is in dp, with a 2dp border only when stroke is non-zero.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable output = new GradientDrawable();
        output.setColor(fill);
        output.setCornerRadius(dp(radius));
        if (stroke != 0) {
            output.setStroke(dp(2), stroke);
        }
        return output;
    }

    private LinearLayout.LayoutParams matchWrap(int top, int right, int bottom, int left) {
        LinearLayout.LayoutParams output = new LinearLayout.LayoutParams(-1, -2);
        output.setMargins(left, top, right, bottom);
        return output;
    }

    /**
     * Recomputes every tab background: the fill marks the selected season and the border marks
     * focus.
     */
    private void styleTabs() {
        for (int index = 0; index < tabs.size(); index++) {
            TextView tab = tabs.get(index);
            tab.setBackground(shape(seasons.get(index).equals(season) ? 0xFFB6283F : 0xFF343A45,
                    tab.hasFocus() ? 0xFFFFFFFF : 0, 6));
        }
    }

    /**
     * Returns the cached JSON stored under the episode's id, or null when nothing is cached or the
     * value is not a JSONObject.
     */
    private JSONObject metadata(MediaItem item) {
        Object value = activity.requestCache.get(item.itemId);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * Picks card artwork in this order: info.movie_image, info.cover_big, the episode image, then
     * the series image, treating empty strings as missing.
     */
    private String image(MediaItem item, JSONObject data) {
        JSONObject info = data == null ? null : data.optJSONObject("info");
        String output = info == null ? "" : info.optString("movie_image", info.optString("cover_big", ""));
        if (output.isEmpty()) {
            output = item.image;
        }
        return output == null || output.isEmpty() ? activity.item.image : output;
    }

    /**
     * Rebuilds the card list for one season. Old cards are removed and the scroll reset first, so
     * the focus ids and lazy-load arrays built below refer only to the new cards.
     */
    private void selectSeason(String value) {
        season = value;
        styleTabs();
        cards.removeAllViews();
        scroll.scrollTo(0, 0);
        List<MediaItem> source = activity.sourceCache.get(value);
        // An empty or unknown season shows only the message and returns before any focus wiring.
        if (source == null || source.isEmpty()) {
            heading.setText("No episodes in this season");
            return;
        }
        heading.setText("Episodes  ·  " + source.size());
        // Index of the card whose episode is in the player; it stays 0 when none matches.
        int activeIndex = 0;
        View[] focusCards = new View[source.size()];
        ImageView[] images = new ImageView[source.size()];
        // Lazy-load state for this build, shared by every card's focus listener and loadImage;
        // requested[i] stops a second load for the same card.
        boolean[] requested = new boolean[source.size()];
        for (int index = 0; index < source.size(); index++) {
            MediaItem episode = source.get(index);
            if (activity.playlistItem != null && episode.itemId.equals(activity.playlistItem.itemId)) {
                activeIndex = index;
            }
            JSONObject data = metadata(episode);
            // The label uses the metadata's episode_num when present, else the 1-based list
            // position.
            String number = data == null ? String.valueOf(index + 1)
                    : data.optString("episode_num", String.valueOf(index + 1));
            // The description is the metadata title with markup stripped, falling back to the item
            // name when empty.
            String description = data == null ? "" : DetailsActivity.stripMarkup(data.optString("title", ""));
            if (description == null || description.isEmpty()) {
                description = episode.name;
            }
            FrameLayout card = new FrameLayout(activity);
            focusCards[index] = card;
            card.setId(View.generateViewId());
            card.setPadding(dp(3), dp(3), dp(3), dp(3));
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);
            card.setClickable(true);
            card.setContentDescription("Episode " + number + "  " + description);
            card.setBackground(shape(0xFF303540, 0, 8));
            LinearLayout layout = new LinearLayout(activity);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            card.addView(layout, new FrameLayout.LayoutParams(-1, -1));
            ImageView art = new ImageView(activity);
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            art.setBackgroundColor(0xFF242830);
            images[index] = art;
            layout.addView(art, new LinearLayout.LayoutParams(dp(112), -1));
            LinearLayout details = new LinearLayout(activity);
            details.setOrientation(LinearLayout.VERTICAL);
            details.setPadding(dp(10), dp(4), dp(8), dp(4));
            layout.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
            details.addView(text("Episode " + number, 13, 0xFFFFFFFF, true));
            TextView desc = text(description, 12, 0xFFD7D7DF, false);
            desc.setMaxLines(2);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            details.addView(desc);
            // Adds a watch-progress strip along the bottom of the card when a history entry exists
            // for the episode.
            ZivoraProgress.add(card, episode, true);
            int position = index;
            // Focus sets the border and loads artwork from one card above to three below. For
            // example, focusing index 5 of 20 requests indexes 4 to 8, and near either end the
            // range is cut at the list bounds.
            card.setOnFocusChangeListener((view, focused) -> {
                card.setBackground(shape(0xFF303540, focused ? 0xFFB6283F : 0, 8));
                if (focused) {
                    int start = Math.max(0, position - 1);
                    int end = Math.min(source.size() - 1, position + 3);
                    for (int value2 = start; value2 <= end; value2++) {
                        loadImage(source, images, requested, value2);
                    }
                }
            });
            // Dismisses the dialog, then passes the season key and the chosen episode to a
            // DetailsCallback on the activity.
            card.setOnClickListener(view -> {
                dialog.dismiss();
                new DetailsCallback(activity, 2).accept(value, episode);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(96));
            if (index > 0) {
                params.topMargin = dp(8);
            }
            cards.addView(card, params);
        }
        // Tab of the season just built, which becomes the Up target of the first card.
        int tabId = tabs.get(seasons.indexOf(value)).getId();
        for (int index = 0; index < focusCards.length; index++) {
            // Chains the cards so Up and Down step one card at a time, with Up from the first card
            // going to the season tab.
            focusCards[index].setNextFocusUpId(index == 0 ? tabId : focusCards[index - 1].getId());
            if (index + 1 < focusCards.length) {
                focusCards[index].setNextFocusDownId(focusCards[index + 1].getId());
            }
        }
        // Every tab's Down target is the playing episode's card; the tab key listener resolves
        // this id.
        for (TextView tab : tabs) {
            tab.setNextFocusDownId(focusCards[activeIndex].getId());
        }
        // Preloads artwork for up to the first four cards, so the top of the list has images
        // before any card is focused.
        for (int index = 0; index < Math.min(4, source.size()); index++) {
            loadImage(source, images, requested, index);
        }
    }

    /**
     * Starts at most one artwork load per card in each build; the arrays passed in are the ones
     * selectSeason created for the current cards.
     */
    private void loadImage(List<MediaItem> source, ImageView[] images, boolean[] requested, int index) {
        if (requested[index]) {
            return;
        }
        requested[index] = true;
        MediaItem item = source.get(index);
        ArtworkCache.load(activity, image(item, metadata(item)), images[index], false,
                item.name, false);
    }

    public static void show(DetailsActivity activity) {
        // An absent or empty season map leaves nothing to list, so only a toast appears.
        if (activity.sourceCache == null || activity.sourceCache.isEmpty()) {
            Toast.makeText(activity, "Episodes are still loading. Try again in a moment.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ZivoraEpisodes page = new ZivoraEpisodes(activity);
        // Registers the dialog on the activity; the dismiss listener clears this again.
        activity.dialog = page.dialog;
        page.dialog.show();
        // Stretches the window to full screen and hides the system bars in sticky immersive mode.
        Window window = page.dialog.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // After 150 ms, focuses the card of the playing episode in the shown season, or else the
        // first card. Nothing happens when there are no cards.
        page.cards.postDelayed(() -> {
            if (page.cards.getChildCount() <= 0) {
                return;
            }
            int selected = 0;
            // Reads page.season when the delay ends, so the search uses whichever season is shown
            // at that moment.
            List<MediaItem> source = activity.sourceCache.get(page.season);
            if (source != null && activity.playlistItem != null) {
                for (int index = 0; index < source.size(); index++) {
                    if (activity.playlistItem.itemId.equals(source.get(index).itemId)) {
                        selected = index;
                        break;
                    }
                }
            }
            page.cards.getChildAt(selected).requestFocus();
        }, 150L);
    }
}
