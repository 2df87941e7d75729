package tv.dorsavik.iptv;

import app.ui.LibraryUtils;
import app.ui.MediaItem;
import app.ui.PosterCardView;
import app.ui.PrefsHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds a small watch-progress view for poster cards.
 *
 * <p>SharedPreferences values are indexed once per prefs instance and version,
 * so a rebind does not parse every saved entry again.
 */
public final class PosterProgress {

	// Index for the active prefs instance, keyed by history key.
	private static SharedPreferences cachedPrefs;
	/**
	 * cachedPrefs starts null, so the first call always builds the index.
	 */
	private static long cachedVersion = Long.MIN_VALUE;
	private static final Map<String, long[]> cache = new HashMap<>();

	/**
	 * @return 0..1000 for a VOD/series entry with saved progress,
	 * otherwise -1.
	 */
	public static synchronized int progress(Context context, MediaItem item) {
		// synchronized guards the static index. A null item or a type other than vod or series
		// returns -1.
		if (item == null
				|| !("vod".equals(item.type) || "series".equals(item.type))) {
			return -1;
		}

		SharedPreferences p = PrefsHelper.getActivePrefs(
				context, "nabawy_history");
		// Changes that leave _changed_at the same on the same prefs instance are not picked up
		// until it changes.
		long version = p.getLong("_changed_at", 0);

		// Rebuild only when the prefs instance or its version changes.
		if (p != cachedPrefs || version != cachedVersion) {
			cachedPrefs = p;
			cachedVersion = version;
			cache.clear();

			// _changed_at is also in getAll(). Its plain number is not a JSON object, so the catch
			// skips it.
			for (Object value : p.getAll().values()) {
				try {
					JSONObject json = new JSONObject(String.valueOf(value));
					MediaItem entry = MediaItem.fromJson(json);
					if (!"vod".equals(entry.type)
							&& !"series".equals(entry.type)) continue;

					// Keep the record with the greatest watched timestamp per key.
					long watched = json.optLong("position");
					long duration = json.optLong("duration");
					// The timestamp comes from the "watched" field, while the watched amount comes
					// from "position".
					long changedAt = json.optLong("watched");
					// A zero or missing position or duration is skipped, so the division below
					// never sees a zero duration.
					if (watched <= 0 || duration <= 0) continue;

					String id = LibraryUtils.historyKey(entry);
					long[] old = cache.get(id);
					// On equal timestamps, the first record seen is kept, and getAll() order is
					// not defined.
					if (old == null || changedAt > old[0]) {
						cache.put(id, new long[]{
								changedAt, watched, duration});
					}
				} catch (Exception ignored) {
					// Unreadable entries are skipped.
				}
			}
		}

		long[] values = cache.get(LibraryUtils.historyKey(item));
		// Scaled to thousandths and capped: 1800 of 3600 gives 500, and a position beyond the
		// duration gives 1000.
		return values == null ? -1
				: (int) Math.min(1000.0, values[1] * 1000.0 / values[2]);
	}

	/**
	 * Creates, but does not attach, a thin progress bar for a 0..1000 score.
	 */
	public static ProgressBar line(Context context, int score) {
		ProgressBar bar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		bar.setMax(1000);
		bar.setProgress(score);
		bar.setProgressTintList(ColorStateList.valueOf(0xff469ccb));
		bar.setProgressBackgroundTintList(
				ColorStateList.valueOf(0x99000000));
		bar.setContentDescription(
				"Watched " + (score / 10) + " percent");
		return bar;
	}

	/** Adds, replaces or removes the progress marker on one PosterCardView. */
	public static void bind(PosterCardView card, MediaItem item) {
		FrameLayout frame = card.posterFrame;
		// The old bar is always removed first, so rebinding never stacks bars and a card without
		// progress loses its bar.
		View old = frame.findViewWithTag("nova-watch-progress");
		if (old != null) frame.removeView(old);

		int score = progress(card.getContext(), item);
		if (score < 0) return;

		ProgressBar bar = line(card.getContext(), score);
		bar.setTag("nova-watch-progress");
		// 4 dp, but never less than 2 px.
		int height = Math.max(2,
				Math.round(4 * card.getResources().getDisplayMetrics().density));
		frame.addView(bar, new FrameLayout.LayoutParams(-1, height,
				Gravity.BOTTOM));
		// Set only when progress exists. Otherwise the card's description is left as it was.
		card.setContentDescription(item.name + ", watched "
				+ (score / 10) + " percent");
	}

	/** Re-binds the progress marker on every poster card under the view. */
	public static void refresh(View root) {
		// Walks the tree depth first and does not search inside a poster card.
		if (root instanceof PosterCardView) {
			PosterCardView card = (PosterCardView) root;
			if (card.item != null) bind(card, card.item);
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				refresh(group.getChildAt(i));
			}
		}
	}
}
