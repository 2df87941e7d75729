/*
 * Shows a details screen for one media item that arrives as JSON in the "item" intent extra. The
 * screen has a backdrop, a title, metadata chips, a genre line, a primary watch button and a row
 * of action buttons. onCreate builds the whole layout first. If ResponseCache already holds
 * details, they pick the backdrop and start artwork loading at once, and ResponseCache.load is
 * then started with a callback. The view fields, pendingLoad and trailerPlayer are shared state
 * that the lifecycle methods tear down. The static helpers turn detail JSON into a meta line,
 * plain text and a trailer URL.
 */
package tv.dorsavik.iptv;

import app.ui.AlwaysTrueSupplier;
import app.ui.BaseActivity2;
import app.ui.ArtworkCache;
import app.ui.ArtworkPicker;
import app.ui.DetailsActionRunnable;
import app.ui.DetailsCallback;
import app.ui.DetailsFocusListener;
import app.ui.FocusChangeDispatcher;
import app.ui.RoundedBackground;
import app.ui.FocusKeyListener2;
import app.ui.IconView;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PageLoader;
import app.ui.PrefsHelper;
import app.ui.ResponseCache;
import app.ui.RunnableClickListener;
import app.ui.DisplayUtil;
import app.ui.TrailerPlayerView;
import app.ui.UiHelper;
import app.ui.YoutubeTrailer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DetailsActivity extends BaseActivity2 {
    public static final int DEFAULT_FLAGS = 0;

    public MediaItem item;
    public JSONObject detailsJson;
    public Bitmap backdrop;
    public boolean backdropLoaded;
    /**
     * Starts empty so the first refreshSources call always differs and starts a load; later calls
     * compare against it to skip identical candidate lists.
     */
    public List<String> sourceList = Collections.emptyList();
    public final LinkedHashMap<String, List<MediaItem>> sourceCache = new LinkedHashMap<>();
    public final HashMap requestCache = new HashMap<>();
    /**
     * Holds at most one artwork load: refreshSources cancels it before replacing it, and onDestroy
     * cancels whatever is still held.
     */
    public PageLoader pendingLoad;
    public Dialog dialog;
    /**
     * Target that stopTrailer(true) returns focus to after closing the inline trailer.
     */
    public View lastFocusView;
    /**
     * Non-null only while an inline trailer is attached; handleBack, dispatchKeyEvent and
     * stopTrailer all branch on it, and stopTrailer resets it to null.
     */
    public TrailerPlayerView trailerPlayer;

    public LinearLayout contentColumn;
    public LinearLayout infoRow;
    public TextView loadingText;
    public TextView overviewText;
    public TextView primaryButton;
    public TextView episodesButton;
    public TextView favoriteButton;
    public LinearLayout actionRow;
    public LinearLayout episodeRow;
    public TextView typeLabel;
    public LinearLayout textColumn;
    public MediaItem playlistItem;
    public String statusText = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception while parsing the extra or building the item finishes the activity and
            // returns, so nothing below runs with a null item.
            JSONObject json = new JSONObject(getIntent().getStringExtra("item"));
            item = MediaItem.fromJson(json);
        } catch (Exception ex) {
            finish();
            return;
        }

        // May be null; in that case the thumbnail artwork is requested near the end of onCreate.
        backdrop = ArtworkCache.getCachedBitmap(item.image);
        JSONObject cachedDetails = ResponseCache.peekCached(this, item);
        // Cached details can offer a better landscape image than the thumbnail; backdropLoaded is
        // set only when the picker actually returns one.
        if (cachedDetails != null) {
            Bitmap bestBackdrop =
                    ArtworkPicker.pickLandscape(ArtworkPicker.buildCandidates(item, cachedDetails));
            if (bestBackdrop != null) {
                backdrop = bestBackdrop;
                backdropLoaded = true;
            }
        }
        DisplayUtil.setAlphaAndClip(1f, -1, -1);
        DisplayUtil.setBackgroundBitmap(backdrop, false);

        textColumn = UiHelper.createColumn(this);
        // Uppercasing with Locale.ROOT keeps the label identical whatever the device locale is.
        TextView brand = UiHelper.createTextView(this, "Nexa TV".toUpperCase(Locale.ROOT), 11, 0xffc0d3df);
        brand.setLetterSpacing(0.20f);
        textColumn.addView(brand);
        UiHelper.addSpacer(textColumn, 12);
        TextView title = UiHelper.createTextView(this, UiHelper.stripYear(item.name), 32, 0xfff2f6fb);
        title.setGravity(Gravity.LEFT);
        title.setTypeface(UiHelper.pickTypeface(title, 500));
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setShadowLayer(8f, 0, 2f, 0x88000000);
        textColumn.addView(title);

        contentColumn = UiHelper.createColumn(this);
        // 568dp wide, anchored bottom-left with a 105dp bottom margin; stopTrailer restores this
        // same width.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(DisplayUtil.dpToPx(this, 568.0F), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        contentParams.setMargins(DisplayUtil.dpToPx(this, 58.0F), 0, 0, DisplayUtil.dpToPx(this, 105.0F));
        root.addView(contentColumn, contentParams);
        contentColumn.addView(textColumn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        UiHelper.addSpacer(contentColumn, 18);

        infoRow = new LinearLayout(this);
        infoRow.setGravity(Gravity.TOP);
        infoRow.setPadding(0, DisplayUtil.dpToPx(this, 2.0F), 0, 0);
        contentColumn.addView(infoRow);

        typeLabel = UiHelper.createTextView(this, item.type.equals("series") ? "Series" : "Movie", 12, 0xffbfd0de);
        typeLabel.setMaxLines(1);
        typeLabel.setEllipsize(TextUtils.TruncateAt.END);
        contentColumn.addView(typeLabel);
        UiHelper.addSpacer(contentColumn, 9);

        loadingText = UiHelper.createTextView(this, "Loading information…", 14, 0xffe0e8ef);
        loadingText.setMaxLines(3);
        loadingText.setLineSpacing(DisplayUtil.dpToPx(this, 2.0F), 1.0f);
        loadingText.setEllipsize(TextUtils.TruncateAt.END);
        contentColumn.addView(loadingText);
        UiHelper.addSpacer(contentColumn, 11);

        overviewText = UiHelper.createTextView(this, "", 12, 0xffc1d1df);
        overviewText.setMaxLines(2);
        overviewText.setEllipsize(TextUtils.TruncateAt.END);
        contentColumn.addView(overviewText);

        actionRow = new LinearLayout(this);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        contentColumn.addView(actionRow);

        View actionsDivider = new View(this);
        actionsDivider.setBackgroundColor(0x37c8dde9);
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 1.0F), Gravity.BOTTOM);
        // Sits 87dp above the bottom, between the CTA row (26dp margin plus 48dp height, so
        // 26–74dp) and the content column, which starts at 105dp.
        dividerParams.setMargins(DisplayUtil.dpToPx(this, 58.0F), 0, DisplayUtil.dpToPx(this, 48.0F), DisplayUtil.dpToPx(this, 87.0F));
        root.addView(actionsDivider, dividerParams);

        LinearLayout ctaRow = new LinearLayout(this);
        ctaRow.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams ctaParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 48.0F), Gravity.BOTTOM);
        ctaParams.setMargins(DisplayUtil.dpToPx(this, 58.0F), 0, DisplayUtil.dpToPx(this, 48.0F), DisplayUtil.dpToPx(this, 26.0F));
        root.addView(ctaRow, ctaParams);

        boolean isSeries = item.type.equals("series");
        // The saved position is only looked up for movies; series open the episode picker.
        String primaryText = isSeries ? "Choose episode"
                : (LibraryUtils.getSavedPosition(this, item, PrefsHelper.getActiveId(this)) > 30_000L ? "▶  Resume" : "▶  Watch now");
        primaryButton = UiHelper.createButton(this, primaryText, new DetailsActionRunnable(this, 0));
        primaryButton.setTextColor(0xff132331);
        primaryButton.setBackground(UiHelper.createSolidBackground(this, 25, 0xffdcebf3));
        primaryButton.setOnFocusChangeListener(new FocusChangeDispatcher(1, this));
        ctaRow.addView(primaryButton, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 217.0F), DisplayUtil.dpToPx(this, 43.0F)));

        // A zero-width spacer with weight 1 takes all the free width, pushing episodeRow to the
        // right end of the CTA row.
        ctaRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        episodeRow = new LinearLayout(this);
        episodeRow.setGravity(Gravity.CENTER_VERTICAL);
        ctaRow.addView(episodeRow);
        // Only series get an Episodes button, so episodeRow holds one more child for series than
        // for movies.
        if (isSeries) {
            episodesButton = addActionButton("series", "Episodes", new DetailsActionRunnable(this, 3));
        }

        boolean saved = LibraryUtils.isFavorite(this, item);
        // Reflects the favorite state at creation time; onResume calls refreshFavoriteButton to
        // pick up changes made elsewhere.
        favoriteButton = addActionButton(saved ? "check" : "plus", saved ? "In Favorites" : "Favorites", new DetailsActionRunnable(this, 4));
        // "● Record" (DVR) ends the action row; nothing added it before.
        MediaRecord.add(this);

        // Snapshots the buttons present now, so any button added to episodeRow after this call is
        // not in the key-navigation list.
        wireKeyNavigation();
        MovieDiscovery.attach(this);

        primaryButton.requestFocus();
        announceFocus(primaryButton, "Watch");
        // Fills chips before any details arrive. With an empty object the date and duration chips
        // are skipped, the type chip is shown, the rating falls back to item.rating, and the genre
        // label is hidden.
        fillInfoRows(new JSONObject());
        loadingText.setText("Loading information…");

        // The thumbnail is fetched only when no cached bitmap was found above.
        if (backdrop == null) {
            ArtworkCache.request(this, item.image, false, new DetailsCallback(this, 0), new AlwaysTrueSupplier(), false, false);
        }

        // Cached details start the artwork candidate load immediately instead of waiting for
        // ResponseCache.load to finish.
        if (cachedDetails != null) {
            refreshSources(cachedDetails);
        }
        ResponseCache.load(this, item, true, new DetailsCallback(this, 1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Favorites may have changed on another screen, and the background is set through static
        // DisplayUtil calls, so both are reapplied on return.
        refreshFavoriteButton();
        DisplayUtil.setAlphaAndClip(1f, -1, -1);
        if (backdrop != null) {
            DisplayUtil.setBackgroundBitmap(backdrop, false);
        }
    }

    @Override
    public final void onPause() {
        // Tears the trailer down without restoring focus before the activity leaves the
        // foreground.
        stopTrailer(false);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Cancels the outstanding artwork load and closes the trailer and dialog so none outlives
        // the activity.
        if (pendingLoad != null) {
            pendingLoad.cancel();
        }
        stopTrailer(false);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public final void handleBack() {
        // Order matters: the navigator gets the key first, then an open trailer is closed with
        // focus restored, and only then does the default back handling run.
        if (navigator != null && navigator.handleBack()) {
            return;
        }
        if (trailerPlayer != null) {
            stopTrailer(true);
            return;
        }
        super.handleBack();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // The key is offered to this hook first; when it returns true, nothing below sees the
        // event.
        if (ZivoraTrailerPlayer.onKey(this, event)) return true;
        // While the inline trailer is shown, play/pause toggles it and is consumed.
        if (trailerPlayer != null && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Toggles only on the first key down with no repeats. stopTrailer sets prepared to
            // true during teardown, so once teardown has begun the toggle is skipped.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0
                    && !trailerPlayer.prepared
                    && trailerPlayer.trailerView != null
                    && trailerPlayer.playing) {
                if (trailerPlayer.trailerView.isPlaying()) trailerPlayer.trailerView.pause();
                else trailerPlayer.trailerView.start();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Can be called repeatedly: a null player returns at once, and the prepared flag keeps the
     * view teardown to a single run. The layout reset below runs on every call that finds a
     * player.
     */
    public final void stopTrailer(boolean restoreFocusAfterStop) {
        if (trailerPlayer == null) {
            return;
        }
        if (!trailerPlayer.prepared) {
            trailerPlayer.prepared = true;
            // Cancels any running animation before the view is removed, and stops playback before
            // the video view reference is dropped.
            trailerPlayer.animate().cancel();
            if (trailerPlayer.trailerView != null) {
                trailerPlayer.trailerView.stopPlayback();
                trailerPlayer.trailerView = null;
            }
            if (trailerPlayer.getParent() instanceof ViewGroup) {
                ((ViewGroup) trailerPlayer.getParent()).removeView(trailerPlayer);
            }
        }
        trailerPlayer = null;
        DisplayUtil.setFullscreen(false);
        DisplayUtil.setDimmed(false);
        ViewGroup.LayoutParams contentParams = contentColumn.getLayoutParams();
        contentParams.width = DisplayUtil.dpToPx(this, 568.0F);
        // textColumn was added with MATCH_PARENT; after a trailer stops it keeps a fixed 495dp
        // width instead.
        textColumn.getLayoutParams().width = DisplayUtil.dpToPx(this, 495.0F);
        contentColumn.requestLayout();
        textColumn.requestLayout();
        if (restoreFocusAfterStop && lastFocusView != null) {
            lastFocusView.requestFocus();
        }
    }

    /**
     * Builds the focus order: the primary button first, then episodeRow's children from left to
     * right. Each key listener gets the same shared list and its own index.
     */
    public final void wireKeyNavigation() {
        ArrayList items = new ArrayList();
        items.add(primaryButton);
        for (int index = 0; index < episodeRow.getChildCount(); ++index) {
            items.add(episodeRow.getChildAt(index));
        }
        for (int index = 0; index < items.size(); ++index) {
            View view = (View) items.get(index);
            view.setOnKeyListener(new FocusKeyListener2(items, index, 0));
        }
    }

    public final void refreshSources(JSONObject json) {
        ArrayList<String> candidates = ArtworkPicker.buildCandidates(item, json);
        // An equal candidate list means the same artwork is already loading or loaded, so nothing
        // is restarted.
        if (candidates.equals(sourceList)) {
            return;
        }
        sourceList = candidates;
        if (pendingLoad != null) {
            pendingLoad.cancel();
        }
        // The current backdrop is passed along with the candidates, and the returned loader is
        // kept so the next call or onDestroy can cancel it.
        pendingLoad =
                ArtworkPicker.loadArtwork(this, candidates, item, backdrop, new DetailsCallback(this, 3));
    }

    public final void fillInfoRows(JSONObject json) {
        // Cleared first, so each call replaces the chips instead of adding to them.
        infoRow.removeAllViews();
        boolean hasDate = false;
        // Reads "releasedate", falling back to "releaseDate". For example "2019-05-01" gives a
        // 2019 chip, while "May 2019" gives no date chip.
        String date = json.optString("releasedate", json.optString("releaseDate", ""));
        if (date.matches("[0-9]{4}.*")) {
            hasDate = true;
        }
        if (hasDate) {
            addInfoChip("calendar", date.substring(0, 4));
        }

        boolean isSeries = item.type.equals("series");
        addInfoChip(isSeries ? "series" : "movies", isSeries ? "Series" : "Movie");

        String duration = json.optString("duration");
        // "01:45:00" becomes "1h 45m", "00:45:00" becomes "45m" and "02:00:00" becomes "2h ". A
        // value like "00:00:30" becomes empty and addInfoChip drops it. A non-numeric part keeps
        // the raw string through the catch.
        if (!duration.isEmpty() && !duration.equals("00:00:00")) {
            try {
                String[] parts = duration.split(":");
                if (parts.length >= 2) {
                    int hours = Integer.parseInt(parts[0]);
                    int minutes = Integer.parseInt(parts[1]);
                    StringBuilder builder = new StringBuilder();
                    if (hours > 0) {
                        builder.append(hours).append("h ");
                    }
                    if (minutes > 0) {
                        builder.append(minutes).append("m");
                    }
                    duration = builder.toString();
                }
            } catch (Exception ignored) {
            }
            addInfoChip("history", duration);
        }

        // A JSON rating wins over item.rating. "7" is shown as "7.0", while a non-numeric value
        // such as "null" stays raw and is then dropped by addInfoChip.
        String rating = json.optString("rating", item.rating);
        if (rating != null && !rating.isEmpty() && !rating.equals("0") && !rating.equals("0.0")) {
            String formattedRating = rating;
            try {
                formattedRating = String.format(Locale.US, "%.1f", Double.parseDouble(rating));
            } catch (Exception ignored) {
            }
            addInfoChip("star", formattedRating);
        }

        String genre = json.optString("genre", "");
        // The literal string "null" is treated as no genre, and the label is hidden whenever it
        // ends up empty.
        Translation.setText(typeLabel, genre.equals("null") ? "" : genre);
        typeLabel.setVisibility(typeLabel.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public final void addInfoChip(String iconName, String value) {
        // Skips null, empty and literal "null" values so callers can pass optString results
        // directly.
        if (value == null || value.isEmpty() || value.equals("null")) {
            return;
        }
        LinearLayout chip = new LinearLayout(this);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(DisplayUtil.dpToPx(this, 9.0F), DisplayUtil.dpToPx(this, 5.0F), DisplayUtil.dpToPx(this, 10.0F), DisplayUtil.dpToPx(this, 5.0F));
        chip.setBackground(new RoundedBackground(chip, 8.0f, false));
        IconView icon = new IconView(this, iconName);
        icon.setColor(0xffb9d2df);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 12.0F), DisplayUtil.dpToPx(this, 12.0F));
        iconParams.rightMargin = DisplayUtil.dpToPx(this, 6.0F);
        chip.addView(icon, iconParams);
        TextView text = UiHelper.createTextView(this, value, 11, 0xffe6f0f6);
        // Caps the value at 128dp on one ellipsized line so long values do not push the other
        // chips off the row.
        text.setMaxWidth(DisplayUtil.dpToPx(this, 128.0F));
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        chip.addView(text);
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chipParams.rightMargin = DisplayUtil.dpToPx(this, 7.0F);
        chipParams.bottomMargin = DisplayUtil.dpToPx(this, 8.0F);
        infoRow.addView(chip, chipParams);
    }

    /**
     * Returns the label TextView, not the row. refreshFavoriteButton relies on this structure: the
     * label's parent is the row, whose child 0 is the icon chip, whose child 0 is the IconView.
     */
    public final TextView addActionButton(String iconName, String label, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        row.setClickable(true);
        row.setContentDescription(label);

        FrameLayout iconChip = new FrameLayout(this);
        iconChip.setBackground(new RoundedBackground(iconChip, 24.0f, false));
        row.addView(iconChip, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(this, 34.0F), DisplayUtil.dpToPx(this, 34.0F)));
        IconView icon = new IconView(this, iconName);
        iconChip.addView(icon, new FrameLayout.LayoutParams(DisplayUtil.dpToPx(this, 18.0F), DisplayUtil.dpToPx(this, 18.0F), Gravity.CENTER));

        TextView text = UiHelper.createTextView(this, label, 12, 0xfff2f6fb);
        text.setPadding(DisplayUtil.dpToPx(this, 7.0F), 0, DisplayUtil.dpToPx(this, 18.0F), 0);
        row.addView(text);
        episodeRow.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtil.dpToPx(this, 44.0F)));
        // The row, not the label, is focusable and clickable, so the click listener and focus
        // styling both sit on it.
        row.setOnClickListener(new RunnableClickListener(action, 0));
        row.setOnFocusChangeListener(new DetailsFocusListener(this, iconChip, icon, text, row, label));
        return text;
    }

    public final void refreshFavoriteButton() {
        // The guard covers a call that arrives before onCreate has created the button.
        if (favoriteButton == null) {
            return;
        }
        boolean saved = LibraryUtils.isFavorite(this, item);
        Translation.setText(favoriteButton, saved ? "In Favorites" : "Favorites");
        LinearLayout row = (LinearLayout) favoriteButton.getParent();
        FrameLayout chip = (FrameLayout) row.getChildAt(0);
        IconView icon = (IconView) chip.getChildAt(0);
        // The icon name is changed in place and the view redrawn, and the content description
        // switches between the add and remove wording.
        icon.iconName = saved ? "check" : "plus";
        icon.invalidate();
        row.setContentDescription(saved ? "Remove from Favorites" : "Add to Favorites");
    }

    public final void showEpisodes() {
        ZivoraEpisodes.show(this);
    }

    /**
     * Joins the parts with "  ·  ". Date "2019-05-01", genre "Drama", duration "01:45:00" and
     * rating "7.5" give "2019  ·  Drama  ·  01:45:00  ·  ★ 7.5". Unlike the chips, duration and
     * rating stay unformatted, and the result is "" when no part qualifies.
     */
    public static String buildMetaLine(MediaItem item, JSONObject details) {
        ArrayList parts = new ArrayList();
        String date = details.optString("releasedate", details.optString("releaseDate", ""));
        if (date.matches("[0-9]{4}.*")) {
            parts.add(date.substring(0, 4));
        }
        String genre = details.optString("genre");
        if (!genre.isEmpty() && !genre.equals("null")) {
            parts.add(genre);
        }
        String duration = details.optString("duration");
        if (!duration.isEmpty() && !duration.equals("null") && !duration.equals("00:00:00")) {
            parts.add(duration);
        }
        String rating = details.optString("rating", item.rating);
        if (rating != null
                && !rating.isEmpty()
                && !rating.equals("0")
                && !rating.equals("0.0")
                && !rating.equals("null")) {
            parts.add("★ " + rating);
        }
        return TextUtils.join("  ·  ", parts);
    }

    public static String stripMarkup(String value) {
        // Turns literal backslash escapes into real newlines. The \r\n form is replaced first;
        // otherwise the \n rule would leave a stray literal \r. Tags are stripped afterwards, and
        // a null value throws NullPointerException.
        return value.replace("\\r\\n", "\n")
                .replace("\\n", "\n")
                .replaceAll("<[^>]+>", "")
                .trim();
    }

    /**
     * Tries the three keys in order and returns the URL of the first one YoutubeTrailer.parse
     * accepts; returns "" for null details or when no key parses.
     */
    public static String findTrailerUrl(JSONObject details) {
        if (details == null) {
            return "";
        }
        String[] keys = {"youtube_trailer", "trailer", "trailer_url"};
        for (int index = 0; index < 3; ++index) {
            YoutubeTrailer trailer = YoutubeTrailer.parse(details.optString(keys[index], ""));
            if (trailer != null) {
                return trailer.url;
            }
        }
        return "";
    }

}
