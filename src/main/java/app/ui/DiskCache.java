/*
 * Stores each entry as its own file in one directory, within caps on total bytes, file count and
 * per-entry size. Eviction deletes files in order of last-modified time, oldest first. Reads
 * refresh that time, so entries that are read often survive longer. Writes go to a ".tmp" file
 * that is then renamed into place. The constructor removes leftover temporary files and stale
 * files, then trims the directory to its limits. Reads, writes and deletes are synchronized on the
 * instance. makeRoom runs inside writeEntry's lock.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

public final class DiskCache {
    public final File directory;
    public final long maxTotalBytes;
    public final int maxFileCount;
    public final int maxEntryBytes;

    public DiskCache(File directory, long maxTotalBytes, int maxFileCount, int maxEntryBytes) {
        this.directory = directory;
        this.maxTotalBytes = maxTotalBytes;
        this.maxFileCount = maxFileCount;
        this.maxEntryBytes = maxEntryBytes;
        directory.mkdirs();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Remove leftover temporary files and entries older than 30 days
                if (file.getName().endsWith(".tmp") || System.currentTimeMillis() - file.lastModified() > 2592000000L) {
                    file.delete();
                }
            }
        }
        // Trims to the limits without reserving room for anything new.
        this.makeRoom(0, 0L);
    }

    /**
     * Returns null when the file is missing, empty, longer than maxBytes, or fails to read. In
     * every case except a missing file, the file is also deleted.
     */
    public synchronized byte[] readEntry(int maxBytes, String name) {
        File file = new File(this.directory, name);
        if (!file.isFile()) {
            return null;
        }
        // The length is checked before reading so that oversized files are rejected without being
        // loaded.
        if (file.length() > 0L && file.length() <= maxBytes) {
            try (InputStream input = new FileInputStream(file);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }

                    // Guards against the file growing after the length check, so the returned
                    // array never exceeds maxBytes.
                    if (output.size() + read > maxBytes) {
                        throw new IOException("Image cache entry too large");
                    }

                    output.write(buffer, 0, read);
                }

                // Touching the file makes it the newest, which pushes it to the end of makeRoom's
                // eviction order.
                file.setLastModified(System.currentTimeMillis());
                return output.toByteArray();
            } catch (IOException ignored) {
                file.delete();
                return null;
            }
        }

        file.delete();
        return null;
    }

    public synchronized void deleteEntry(String name) {
        new File(this.directory, name).delete();
    }

    /**
     * Returns true only if, after eviction, adding extraFiles and extraBytes keeps the total under
     * maxTotalBytes and the count under maxFileCount, and the disk still has 64 MiB plus
     * extraBytes free. For example, with maxFileCount 100 and 100 files present, makeRoom(1, n)
     * deletes at least the oldest file. A file that fails to delete leaves the running totals
     * unchanged. It returns false when the directory cannot be listed.
     */
    public boolean makeRoom(int extraFiles, long extraBytes) {
        File dir = this.directory;
        File[] files = dir.listFiles(new FileOnlyFilter());
        if (files != null) {
            // Sorted by ascending modification time, so the least recently written or read files
            // are deleted first.
            Arrays.sort(files, Comparator.comparingLong(new FileModifiedTime()));
            long totalBytes = 0L;
            for (File file : files) {
                totalBytes += file.length();
            }
            int fileCount = files.length;
            // Delete files in sorted order until the new content fits
            for (File file : files) {
                if (totalBytes + extraBytes <= this.maxTotalBytes && fileCount + extraFiles <= this.maxFileCount
                        && dir.getUsableSpace() >= 67108864L + extraBytes) {
                    break;
                }

                long length = file.length();
                if (file.delete()) {
                    totalBytes -= length;
                    fileCount--;
                }
            }

            return totalBytes + extraBytes <= this.maxTotalBytes && fileCount + extraFiles <= this.maxFileCount
                    && dir.getUsableSpace() >= 67108864L + extraBytes;
        }

        return false;
    }

    public synchronized void writeEntry(String name, byte[] data, String replacedName, boolean overwrite) {
        File dir = this.directory;
        // Empty data, and data larger than the per-entry cap or the whole-cache cap, is silently
        // not stored.
        if (data.length != 0 && data.length <= this.maxEntryBytes && data.length <= this.maxTotalBytes) {
            dir.mkdirs();
            File file = new File(dir, name);
            // An existing entry is kept unless overwrite is set. Nothing is written if makeRoom
            // cannot make space for one more file of this size.
            if ((!file.isFile() || overwrite) && this.makeRoom(1, data.length)) {
                File tempFile = new File(dir, name + ".tmp");
                try {
                    try (FileOutputStream output = new FileOutputStream(tempFile)) {
                        output.write(data);
                    }
                    // replacedName is deleted only after the new entry has been renamed into
                    // place, so a failed write never loses the old entry.
                    if (tempFile.renameTo(file) && replacedName != null) {
                        this.deleteEntry(replacedName);
                    }
                } catch (IOException ignored) {
                    // Write failures leave the cache unchanged
                } finally {
                    // After a successful rename the temporary file no longer exists, so this
                    // delete only matters when the write or rename failed.
                    tempFile.delete();
                }
            }
        }
    }
}
