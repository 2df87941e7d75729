/*
 * Builds a card that reports the library download: a title, a detail line, three per-category
 * counts, a shimmer progress bar and a retry button. updateState reads the "nabawy_sync" provider
 * preferences and LibrarySync to pick one of four states (finished, failed, waiting on another
 * profile, in progress) and fills every child view from that state. The card is hidden at
 * construction, and refreshTask is posted on attach. In the finished state, updateState re-posts
 * refreshTask for the moment the short finished window closes.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

import tv.dorsavik.iptv.CinematicLoading;
import tv.dorsavik.iptv.Translation;

public final class LibraryProgressView extends LinearLayout {

    /**
     * True on television devices; it selects larger text and the RoundedBackground style, and
     * keeps the retry button's default styling.
     */
    public final boolean compact;
    public final TextView titleView;
    public final TextView subtitleView;
    public final LinearLayout countRow;
    /**
     * Indexed 0 movies, 1 live TV, 2 series, matching the labels built below and the preference
     * keys read in updateState.
     */
    public final TextView[] downloadCounts = new TextView[3];
    public final app.ui.ShimmerBarView progressBar;
    public final TextView retryButton;
    /**
     * Integer formatter for the default locale, so counts get grouping separators, for example
     * 1,234 in an English locale.
     */
    public final NumberFormat numberFormat = NumberFormat.getIntegerInstance();

    /**
     * Posted on attach and, in the finished state, delayed until the finished window ends. It is
     * removed at the start of updateState and on detach, so at most one copy is pending from these
     * calls.
     */
    public final DispatchRunnable refreshTask = new DispatchRunnable(0x7, this);

    public LibraryProgressView(Context context) {
        super(context);
        compact = LibraryUtils.isTelevision(context);
        setTag("library-progress");
        setOrientation(VERTICAL);
        setPadding(dp(22), dp(20), dp(22), dp(20));
        setBackground(compact
            ? new RoundedBackground(this, 24, true)
            : LibraryUtils.createRoundedBackground(context, 24, false, true));

        titleView = UiHelper.createTextView(
            context, "Preparing your library", compact ? 22 : 20, 0xFFF2F6FB);
        // A polite live region lets accessibility services announce status changes without
        // interrupting current speech.
        titleView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(titleView, new LayoutParams(-1, -2));

        subtitleView = UiHelper.createTextView(
            context, "Connecting to your provider…", 13, 0xFFBFC6CF);
        subtitleView.setMaxLines(2);
        LayoutParams subtitleParams = new LayoutParams(-1, -2);
        subtitleParams.topMargin = dp(7);
        addView(subtitleView, subtitleParams);

        countRow = new LinearLayout(context);
        String[] labels = {"Movies", "Live TV", "Series"};
        for (int i = 0; i < 3; i++) {
            LinearLayout cell = UiHelper.createColumn(context);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(4), dp(14), dp(4), dp(14));
            cell.setBackground(UiHelper.createSolidBackground(context, 14, 0x0CFFFFFF));

            downloadCounts[i] = UiHelper.createTextView(
                context, "0", compact ? 24 : 22, 0xFFF2F6FB);
            downloadCounts[i].setTag("download-count-" + i);
            downloadCounts[i].setGravity(Gravity.CENTER);
            downloadCounts[i].setSingleLine(true);
            // Tabular figures give every digit the same width, so the counts do not shift sideways
            // as they change.
            downloadCounts[i].setFontFeatureSettings("tnum");
            cell.addView(downloadCounts[i], new LayoutParams(-1, -2));

            TextView label = UiHelper.createTextView(
                context, labels[i], 11, 0xFFBFC6CF);
            label.setGravity(Gravity.CENTER);
            LayoutParams labelParams = new LayoutParams(-1, -2);
            labelParams.topMargin = dp(4);
            cell.addView(label, labelParams);

            // Zero width with weight 1 splits the row into three equal columns, with an 8dp gap
            // before the second and third.
            LayoutParams cellParams = new LayoutParams(0, -2, 1f);
            if (i > 0) cellParams.leftMargin = dp(8);
            countRow.addView(cell, cellParams);
        }
        LayoutParams countParams = new LayoutParams(-1, -2);
        countParams.topMargin = dp(20);
        addView(countRow, countParams);

        progressBar = new app.ui.ShimmerBarView(context);
        LayoutParams barParams = new LayoutParams(-1, dp(3));
        barParams.topMargin = dp(18);
        addView(progressBar, barParams);

        retryButton = UiHelper.createButton(context, "Try again", new StartupTask(context, 0));
        retryButton.setTextSize(14);
        retryButton.setContentDescription("Retry library download");
        // Outside television mode the retry button drops its focus listener and uses dark text on
        // a gradient background.
        if (!compact) {
            retryButton.setOnFocusChangeListener(null);
            retryButton.setTextColor(0xFF101114);
            retryButton.setBackground(LibraryUtils.createGradientBackground(context));
        }
        LayoutParams retryParams = new LayoutParams(-1, dp(48));
        retryParams.topMargin = dp(18);
        addView(retryButton, retryParams);

        // The card stays hidden until updateState decides there is something to show.
        setVisibility(GONE);
    }

    public final int dp(float value) {
        return DisplayUtil.dpToPx(getContext(), value);
    }

    public final void updateState() {
        DispatchRunnable refresh = refreshTask;
        // Cancels any pending refresh first, so a completion delay scheduled by an earlier call
        // does not stack with the one posted at the end.
        removeCallbacks(refresh);
        SharedPreferences prefs = LibraryUtils.getProviderPrefs(getContext(), "nabawy_sync");
        boolean running = LibrarySync.isSyncRunning(getContext());
        // Deferred means the global LibrarySync.running flag is set while isSyncRunning reports
        // false for this context, the case the text below shows as another profile's library
        // updating.
        boolean deferred = LibrarySync.running.get() && !running;
        boolean ready = LibraryUtils.isLibraryReady(getContext());
        // Time left for showing the finished state after the first download.
        long remaining = prefs.getLong("finished_at", 0L) + 2400L
            - System.currentTimeMillis();
        // Completion holds only inside the finished window. For example, with finished_at = T and
        // the clock at T+1000, remaining is 1400, so "Library ready" shows and a refresh is posted
        // 1400 ms later. Without a stored finished_at, remaining is hugely negative and this is
        // false.
        boolean completion = !running
            && ready
            && !prefs.contains("error")
            && prefs.getBoolean("first_download", false)
            && remaining > 0;
        // Nothing shows without a current account. With one, the card shows while the library is
        // not ready or during the completion window.
        boolean pending = Account.current(getContext()) != null
            && (!ready || completion);
        setVisibility(pending ? VISIBLE : GONE);
        // When the card is hidden, both bar flags are cleared so its animation stops.
        if (!pending) {
            progressBar.running = false;
            progressBar.complete = false;
            progressBar.updateAnimation();
            progressBar.invalidate();
            return;
        }

        // Failed means the library is not ready and no sync runs, here or for another profile;
        // only this state shows the retry button.
        boolean failed = !ready && !running && !deferred;
        int vodCount = prefs.getInt("downloaded_vod", 0);
        int liveCount = prefs.getInt("downloaded_live", 0);
        int seriesCount = prefs.getInt("downloaded_series", 0);
        String error = prefs.getString(
            "error", "The download was interrupted. Try again to finish setup.");
        // This one stored error text is shown as the default setup message instead.
        if ("Your saved library is still available. Refresh to try again.".equals(error)) {
            error = "The download was interrupted. Try again to finish setup.";
        }
        // Precedence is completion, then failed, then deferred, then in progress.
        String status = completion ? "Library ready" : failed ? "Library setup incomplete"
            : deferred ? "Waiting to prepare your library" : "Preparing your library";
        Translation.setText(titleView, status);

        String detail;
        if (completion) {
            // A non-empty stored warning replaces the total. Otherwise, counts of 120, 30 and 50
            // give "200 titles added".
            detail = prefs.getString("warning", "").isEmpty()
                ? numberFormat.format(vodCount + liveCount + seriesCount) + " titles added"
                : prefs.getString("warning", "");
        } else if (failed) {
            detail = error;
        } else {
            detail = deferred
                ? "Another profile’s library is updating. This one will start next."
                : prefs.getString("phase", "Connecting to your provider…");
        }
        Translation.setText(subtitleView, detail);

        Translation.setText(downloadCounts[0], numberFormat.format(vodCount));
        Translation.setText(downloadCounts[1], numberFormat.format(liveCount));
        Translation.setText(downloadCounts[2], numberFormat.format(seriesCount));

        // Focus is read before the button is hidden. If the retry button held focus and is being
        // hidden, focus passes to the parent instead of being left on a gone view.
        boolean focusRetry = retryButton.hasFocus();
        retryButton.setVisibility(failed ? VISIBLE : GONE);
        if (focusRetry && !failed && getParent() instanceof android.view.View) {
            ((android.view.View) getParent()).requestFocus();
        }

        // Card width is the screen width minus 40dp, capped at 430dp; a 360dp-wide screen gives
        // 320dp and a 960dp one gives 430dp.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(40), dp(430));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            width, -2, Gravity.CENTER);
        params.setMargins(dp(20), dp(76),
            dp(compact ? 26 : 20), dp(90));
        CinematicLoading.adjust(this, params);
        FrameLayout.LayoutParams current = getLayoutParams()
            instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) getLayoutParams() : null;
        // Params are reapplied only when width, gravity or bottom margin differ, so repeated
        // updates skip a relayout. A change to the other margins alone is not applied.
        if (current == null || current.width != params.width
            || current.gravity != params.gravity
            || current.bottomMargin != params.bottomMargin) {
            setLayoutParams(params);
        }

        // The bar animates while a sync runs and shows its complete look during the finished
        // window.
        progressBar.running = running;
        progressBar.complete = completion;
        progressBar.updateAnimation();
        progressBar.invalidate();

        // Re-posts refreshTask for the moment the finished window closes, when completion will
        // evaluate to false.
        if (completion) postDelayed(refresh, remaining);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Using post defers the first update until after the attach call has returned.
        post(refreshTask);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Removing the task here stops a pending completion delay from firing on a detached view.
        removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }
}
