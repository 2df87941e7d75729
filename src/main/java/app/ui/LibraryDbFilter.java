/*
 * Accepts names such as library-2.db, which start with "library-" and end with ".db". Both
 * branches apply the same test, so mode does not change the result.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;

// FilenameFilter for library-*.db files
public final class LibraryDbFilter implements FilenameFilter {
    public final int mode;
    
    public LibraryDbFilter(int mode) {
        this.mode = mode;
    }
@Override public final boolean accept(File directory, String name) {
        switch (mode) {
                case 0:
            return name.startsWith("library-") && name.endsWith(".db");
            default: return
            name.startsWith("library-") && name.endsWith(".db");
        }
    }
}
