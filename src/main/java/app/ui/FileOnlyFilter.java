/*
 * Accepts normal files only; directories and missing paths are rejected.
 */
package app.ui;

public final class FileOnlyFilter implements java.io.FileFilter {
    @Override
    public final boolean accept(java.io.File file) {
        return file.isFile();
    }
}
