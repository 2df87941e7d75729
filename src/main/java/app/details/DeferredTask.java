/*
 * Runs one of two actions chosen by mode, taking its input from payload and flag. In mode 1 it
 * clears cached update files and downloads a small JSON notice. It then compares the notice's
 * version with a hard-coded local one and stores the result and the next check time in
 * UpdateChecker's shared static fields. Finally it clears the shared checking flag and posts an
 * UpdateCheckTask to the main handler. In mode 2 it finishes a folder-picker dialog: it dismisses
 * the dialog and runs its listener when flag is true, or re-enables the Done button with an error
 * message otherwise.
 */
package app.details;

import app.ui.CodecInfo;
import app.ui.FolderPicker;
import app.ui.UpdateCheckTask;
import app.ui.UpdateChecker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Runs one deferred action picked by mode: 1 checks for an update notice, 2 handles a
 * folder-picker result. (Mode 0 and the default, library cases, are left out.)
 * The payload type must match the mode, or the cast in run() throws ClassCastException.
 */
public final class DeferredTask implements Runnable {
    public final int mode;
    public final Object payload;
    public final boolean flag;

    public DeferredTask(Object payload, boolean flag, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 1: {
                Activity context = (Activity) payload;
                boolean manual = flag;
                Context appContext = context.getApplicationContext();
        // Deletes the partial download and the update file, then the folder. File.delete returns
        // false rather than throwing when something is missing, and the folder is only removed
        // once it is empty.
        File dir = new File(appContext.getCacheDir(), "app-updates");
        String[] fileNames = {"download.part", "update.apk"};
        for (int i = 0; i < 2; i++) {
            File stale = new File(dir, fileNames[i]);
            stale.delete();
        }
        dir.delete();
        boolean ok = false;
        try {
            HttpURLConnection c = UpdateChecker.openNoticeConnection();
            try {
                try (InputStream in = c.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[2048];
                    int length;
                    while ((length = in.read(chunk)) != -1) {
                        // Caps the body at 16384 bytes, checking before each write so the read
                        // that would cross the cap throws. For example, with 15000 bytes stored, a
                        // 2048-byte chunk exceeds the 1384 remaining, so the check fails instead
                        // of parsing truncated JSON.
                        if (out.size() > 16384 || length > 16384 - out.size()) {
                            throw new IOException("Oversized release metadata");
                        }
                        out.write(chunk, 0, length);
                    }
                    JSONObject j = new JSONObject(
                            out.toString("UTF-8"));
                    CodecInfo notice = new CodecInfo(0, j.getString("version"));
                    String version = notice.value;
                    // Keep the notice only when the published version is newer than this build.
                    boolean newer = false;
                    // Both strings must be three dot-separated groups of one to four digits, or
                    // newer stays false. Groups are compared in order and the first difference
                    // decides. Remote 2.1.0 against local 2.0.17 gives 1 > 0 in the second group,
                    // so it counts as newer; an equal version leaves newer false.
                    if (version != null && version.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
                            && "2.0.17".matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")) {
                        String[] remote = version.split("\\.");
                        String[] local = "2.0.17".split("\\.");
                        if (remote.length == 3 && local.length == 3) {
                            for (int i = 0; i < 3; i++) {
                                int compare;
                                try {
                                    compare = Integer.compare(Integer.parseInt(remote[i]),
                                            Integer.parseInt(local[i]));
                                } catch (NumberFormatException e) {
                                    break;
                                }
                                if (compare != 0) {
                                    newer = compare > 0;
                                    break;
                                }
                            }
                        }
                    }
                    // A successful check replaces any earlier notice, clearing it when the remote
                    // is not newer. It schedules the next check six hours ahead on the
                    // elapsed-time clock.
                    UpdateChecker.pendingNotice = newer ? notice : null;
                    UpdateChecker.nextCheckTime =
                            SystemClock.elapsedRealtime() + 6L * 60 * 60 * 1000;
                    ok = true;
                }
            } finally {
                c.disconnect();
            }
        } catch (Exception ignored) {
            // Any failure, such as a network error, bad JSON, a missing version key or an
            // oversized body, keeps the previous notice and retries after 15 minutes instead of
            // six hours.
            UpdateChecker.nextCheckTime =
                    SystemClock.elapsedRealtime() + 15L * 60 * 1000;
        } finally {
            // Released in finally, so the shared flag is cleared on success and on failure alike.
            UpdateChecker.checking.set(false);
        }
        // Posted even on failure; ok tells the task whether the check succeeded.
        UpdateChecker.mainHandler.post(
                new UpdateCheckTask(manual, context, ok));
                return;
            }
            case 2: {
                FolderPicker picker = (FolderPicker) payload;
                boolean granted = flag;
                Dialog d = picker.dialog;
        // Ignores a result that arrives after the dialog has closed.
        if (!d.isShowing()) return;
        if (granted) {
            d.dismiss();
            picker.listener.run();
        } else {
            // Leaves the dialog open so the save can be retried.
            picker.doneButton.setEnabled(true);
            picker.countLabel.setText("Could not save. Please try again.");
        }
                return;
            }
        }
    }
}
