/*
 * Shows a two-option storage dialog, both options preselected, then asks for confirmation before
 * applying. Reset clears the preferences on the calling thread. Cache clearing runs on a single
 * background worker, and the toast and any recreate happen back on the UI thread. File removal
 * stays within the canonical cache root.
 */
package tv.dorsavik.iptv;

import app.ui.ArtworkCache;
import app.ui.ResponseCache;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StorageSettings {
    /**
     * One thread, so overlapping applies run one after another.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public static void open(Activity activity) {
        // Index 0 is cache and index 1 is settings; both dialogs' lambdas read this array, and the
        // checkbox listener updates it.
        boolean[] choices = new boolean[]{true, true};
        new CinemaDialog(activity)
                .setTitle("Storage")
                .setMultiChoiceItems(new String[]{"Clear cache", "Reset settings"}, choices,
                        (dialog, index, checked) -> choices[index] = checked)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Apply selected", (dialog, action) -> {
                    if (!choices[0] && !choices[1]) {
                        Toast.makeText(activity, "Choose at least one option", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new CinemaDialog(activity)
                            .setTitle("Apply storage options?")
                            .setMessage("Selected options will clear temporary files and/or restore display and playback settings. Your playlists, history and parental PIN are kept.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Apply", (confirm, value) -> apply(activity, choices[0], choices[1]))
                            .show();
                })
                .show();
    }

    private static void apply(Activity activity, boolean cache, boolean settings) {
        // Cleared before the worker starts, so recreate() below sees defaults.
        // The settings live in nabawy_settings (picture, autoplay, subtitle size, quality,
        // language).
        if (settings) activity.getSharedPreferences("nabawy_settings", Activity.MODE_PRIVATE)
                .edit().clear().apply();
        WORKER.execute(() -> {
            boolean success = true;
            if (cache) {
                ResponseCache.invalidateAll();
                ArtworkCache.trimMemory(true);
                success = clearFiles(activity.getCacheDir());
                File external = activity.getExternalCacheDir();
                // clearFiles is called before && so the external cache is cleared even when the
                // internal one failed.
                if (external != null) success = clearFiles(external) && success;
            }
            boolean done = success;
            activity.runOnUiThread(() -> {
                // When the activity is already going away, neither the toast nor the recreate
                // happens.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                Toast.makeText(activity, done ? "Storage options applied" : "Some cache files could not be cleared",
                        Toast.LENGTH_LONG).show();
                if (settings) activity.recreate();
            });
        });
    }

    private static boolean clearFiles(File directory) {
        // Resolving the root canonically lets children be compared by real path; an IOException
        // reports failure.
        try { return clearFiles(directory, directory.getCanonicalFile()); }
        catch (IOException ignored) { return false; }
    }

    private static boolean clearFiles(File directory, File root) throws IOException {
        File[] children = directory.listFiles();
        // When listing fails, it counts as success only if the directory no longer exists.
        if (children == null) return !directory.exists();
        boolean success = true;
        // Appending the separator to the root path stops a sibling such as "cache2" passing as
        // inside "cache". Only contents are removed, and the root is kept.
        for (File child : children) {
            // Skip anything that resolves outside the root (e.g. symbolic links).
            if (!child.getCanonicalFile().getPath().startsWith(root.getPath() + File.separator)) {
                success = false;
            } else if (child.isDirectory()) {
                // Subdirectories are emptied but not deleted themselves.
                success = clearFiles(child, root) && success;
            } else if (!child.delete() && child.exists()) {
                // A failed delete counts only if the file still exists afterwards.
                success = false;
            }
        }
        return success;
    }
}
