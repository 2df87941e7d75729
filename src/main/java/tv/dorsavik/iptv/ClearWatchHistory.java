package tv.dorsavik.iptv;

import app.ui.PrefsHelper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Clears the active profile's watch history, for one content type or for all of them.
 */
public final class ClearWatchHistory {

	public static void open(final Activity context) {
		final String[] choices = {"Live TV", "Movies", "Series", "Everything"};
		new CinemaDialog(context)
		.withDividers()
			.setTitle("Clear watch history")
			.setItems(choices, (dialog, which) -> {
				// The label is used only in the confirmation title.
				String label = choices[which];
				new CinemaDialog(context)
					.setTitle("Clear " + label + " history?")
					.setMessage("This removes watched items and saved playback positions for this profile.")
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Clear history", (confirm, button) -> {
						// The last choice, Everything, clears every type.
						String type = which == 0 ? "live" : which == 1 ? "vod" : which == 2 ? "series" : "";
						// An empty type clears every entry.
						clear(context, type);
						Toast.makeText(context, "Watch history cleared", Toast.LENGTH_SHORT).show();
					}).show();
			})
			.setNegativeButton("Cancel", null)
			.show();
	}

	/** Removes the history entries of one type, or every entry when the type is empty. */
	public static void clear(Activity context, String type) {
		String active = PrefsHelper.getActiveId(context);
		SharedPreferences history = PrefsHelper.getProfilePrefs(context, "nabawy_history", active);
		SharedPreferences.Editor stripped = history.edit();
		if (type.isEmpty()) {
			stripped.clear();
		} else {
			// Matches on the type plus a colon, so "vod" removes "vod:123" but not "vodx:1".
			for (String key : history.getAll().keySet())
				if (key.startsWith(type + ":"))
					stripped.remove(key);
		}
		// SharedPreferences runs clear() before any put, so the change time survives a full clear.
		stripped.putLong("_changed_at", System.currentTimeMillis()).apply();

		// Recently watched live channels are kept in a store of their own.
		if (type.isEmpty() || "live".equals(type))
			PrefsHelper.getProfilePrefs(context, "dorsavik_live_recent", active)
				.edit().clear().apply();
	}
}
