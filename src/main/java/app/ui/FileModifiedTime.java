/*
 * Returns a File's last-modified time; non-File arguments throw ClassCastException.
 */
package app.ui;

public final class FileModifiedTime implements java.util.function.ToLongFunction {
    @Override
    public final long applyAsLong(java.lang.Object obj) {
        return ((java.io.File) obj).lastModified();
    }
}
