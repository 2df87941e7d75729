/*
 * Adds a ranked Trending shelf to HomeActivity's home section. attach puts an empty host layout
 * into shelfContainer at once. It then gathers up to five movies and five series on a single
 * background thread, either straight from the library for demo accounts or by matching catalog
 * titles to library items. Back on the main thread it builds the shelf inside host through
 * addShelf, moves the new row in shelfRows to host's position, rebuilds D-pad listeners for every
 * row and overlays #1, #2 … badges on the cards.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.DpadNavListener;
import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PosterCardView;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeTrending {
    /**
     * One worker thread runs the loads of successive attach calls one at a time, in order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Matches a standalone year from 1900 to 2099.
     */
    private static final Pattern YEAR = Pattern.compile("\\b(19\\d{2}|20\\d{2})\\b");

    private static int dp(HomeActivity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public static void attach(final HomeActivity activity) {
        if (!activity.isHomeSection() || activity.shelfContainer == null) return;
        final LinearLayout host = new LinearLayout(activity);
        host.setOrientation(LinearLayout.VERTICAL);
        activity.shelfContainer.addView(host, new LinearLayout.LayoutParams(-1, -2));
        activity.setTrendingContainer(host);
        // Rows counted now sit above host, so the finished row is later inserted at this index.
        final int existingCount = activity.shelfRows.size();
        final Handler handler = new Handler(Looper.getMainLooper());
        WORKER.execute(new Runnable() {
            public void run() {
                ArrayList<MediaItem> movies = new ArrayList<MediaItem>();
                ArrayList<MediaItem> shows = new ArrayList<MediaItem>();
                try {
                    Account account = Account.current(activity);
                    if (account == null) return;
                    if (account.demo) {
                        movies.addAll(LibraryUtils.queryItems(activity, "vod", "", "", 5, 0));
                        shows.addAll(LibraryUtils.queryItems(activity, "series", "", "", 5, 0));
                    } else {
                        // Each step has its own catch, so one failing type or catalog still lets
                        // the others fill their lists.
                        try { CategoryVisibility.categoryNames(activity, "vod",
                                LibraryUtils.getFolders(activity, "vod", true)); } catch (Exception ignored) {}
                        try { CategoryVisibility.categoryNames(activity, "series",
                                LibraryUtils.getFolders(activity, "series", true)); } catch (Exception ignored) {}
                        try { addMatches(activity, "vod", MovieDiscovery.catalogFor("movie", ""), movies); }
                        catch (Exception ignored) {}
                        try { addMatches(activity, "series", MovieDiscovery.catalogFor("series", ""), shows); }
                        catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}

                final ArrayList<MediaItem> trending = new ArrayList<MediaItem>();
                // Interleaves a movie then a show at each index until 10 items: with 5 movies and
                // 3 shows the order is M0 S0 M1 S1 M2 S2 M3 M4. Since five of each is the most
                // either list holds, the total never passes 10.
                for (int index = 0; index < Math.max(movies.size(), shows.size()) && trending.size() < 10; index++) {
                    if (index < movies.size()) trending.add(movies.get(index));
                    if (index < shows.size()) trending.add(shows.get(index));
                }

                handler.post(new Runnable() {
                    public void run() {
                        // The load may finish after the user has left, so nothing is added to a
                        // finished activity, another section or a detached host.
                        if (activity.isFinishing() || activity.isDestroyed() ||
                                !activity.isHomeSection() || !host.isAttachedToWindow()) return;
                        if (trending.isEmpty()) {
                            TextView title = new TextView(activity);
                            title.setText("Trending"); title.setTextSize(14);
                            title.setTextColor(0xFFF2F5F9); host.addView(title);
                            TextView empty = new TextView(activity);
                            empty.setText("No popular titles available in your library");
                            empty.setTextSize(13); empty.setTextColor(0xFFAEBDCC); host.addView(empty);
                            return;
                        }
                        // addShelf builds into activity.shelfContainer, so it is pointed at host
                        // for the call and restored in finally even if addShelf throws.
                        LinearLayout originalContainer = activity.shelfContainer;
                        activity.shelfContainer = host;
                        try { activity.addShelf("Trending", trending, false); }
                        finally { activity.shelfContainer = originalContainer; }
                        // addShelf appended its row last; it moves to existingCount so row order
                        // matches screen order, capped by the current size in case rows were
                        // removed meanwhile.
                        ArrayList<PosterCardView> row =
                                (ArrayList<PosterCardView>) activity.shelfRows.remove(activity.shelfRows.size() - 1);
                        int insertion = Math.min(existingCount, activity.shelfRows.size());
                        activity.shelfRows.add(insertion, row);
                        // The insertion shifts the indices of later rows, so every card's key
                        // listener is rebuilt with its current row and column.
                        for (int rowIndex = 0; rowIndex < activity.shelfRows.size(); rowIndex++) {
                            ArrayList<PosterCardView> cards = (ArrayList<PosterCardView>) activity.shelfRows.get(rowIndex);
                            for (int column = 0; column < cards.size(); column++) {
                                cards.get(column).setOnKeyListener(new DpadNavListener(
                                        activity, column, cards, rowIndex));
                            }
                        }
                        StartupFavorite.offerTrending(activity, trending.get(0));
                        // Badges are numbered from 1 in row order and sit at the top-left of each
                        // poster frame.
                        for (int rank = 0; rank < row.size(); rank++) {
                            PosterCardView card = row.get(rank);
                            TextView badge = new TextView(activity);
                            badge.setText("#" + (rank + 1));
                            badge.setTextSize(18); badge.setTypeface(null, android.graphics.Typeface.BOLD);
                            badge.setTextColor(0xFFFFFFFF); badge.setGravity(Gravity.CENTER);
                            GradientDrawable bg = new GradientDrawable();
                            bg.setColor(0xD9000000); bg.setCornerRadius(dp(activity, 5));
                            badge.setBackground(bg);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    dp(activity, 42), dp(activity, 30), Gravity.TOP | Gravity.LEFT);
                            params.setMargins(dp(activity, 5), dp(activity, 5), 0, 0);
                            card.posterFrame.addView(badge, params);
                        }
                    }
                });
            }
        });
    }

    /**
     * Walks at most the first 80 catalog entries and stops once out holds five. For each title it
     * searches the library and takes the first result whose normalized name, with years removed,
     * equals the catalog title, or contains it when the title is at least 5 characters, and whose
     * year agrees whenever both sides have one; seen keeps an itemId from being added twice.
     * Example: catalog Amélie with releaseInfo 2001 expects amelie; local Amelie (2001) HD becomes
     * ameliehd, contains amelie, and its year matches.
     */
    private static void addMatches(HomeActivity activity, String type, JSONArray catalog,
                                   ArrayList<MediaItem> out) {
        HashSet<Object> seen = new HashSet<Object>();
        for (int index = 0; index < Math.min(80, catalog.length()) && out.size() < 5; index++) {
            JSONObject movie = catalog.optJSONObject(index);
            if (movie == null) continue;
            String title = movie.optString("name", "");
            if (title.length() < 3) continue;
            String expected = normalized(title);
            Matcher yearMatch = YEAR.matcher(movie.optString("releaseInfo", ""));
            String year = yearMatch.find() ? yearMatch.group(1) : "";
            try {
                for (MediaItem item : (ArrayList<MediaItem>) LibraryUtils.queryItems(activity, type, "", title, 20, 0)) {
                    String local = normalized(YEAR.matcher(item.name).replaceAll(""));
                    boolean sameTitle = local.equals(expected) ||
                            (expected.length() >= 5 && local.contains(expected));
                    Matcher localYearMatch = YEAR.matcher(item.name);
                    boolean sameYear = year.isEmpty() || !localYearMatch.find() ||
                            year.equals(localYearMatch.group(1));
                    if (sameTitle && sameYear && seen.add(item.itemId)) { out.add(item); break; }
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Decomposes accents, strips the marks, lowercases with the root locale and drops everything
     * but letters and digits, so Spider-Man: No Way Home becomes spidermannowayhome.
     */
    private static String normalized(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
