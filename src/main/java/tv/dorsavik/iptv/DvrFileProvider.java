/*
 * Serves DVR recordings as read-only MPEG-TS files through a content provider, where uri builds
 * the link for a recording id. openFile accepts only mode "r" and a 36-character hex-and-hyphen id
 * followed by ".ts". It resolves the id through DvrStore.playbackFile and requires the returned
 * file name to match the request. query returns null, and insert, delete and update throw.
 */
package tv.dorsavik.iptv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class DvrFileProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    public static Uri uri(String id) {
        return Uri.parse("content://tv.nexa.offlinetest.dvr.recordings/" + id + ".ts");
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only recording");
        String name = uri.getLastPathSegment();
        // The pattern allows only hex digits and hyphens before ".ts", so the segment cannot
        // contain path separators or dots outside the suffix.
        if (name == null || !name.matches("[0-9a-f-]{36}\\.ts")) throw new FileNotFoundException("Invalid recording");
        File file = DvrStore.playbackFile(getContext(), name.substring(0, 36));
        // A null result or a file whose name differs from the requested segment is reported as
        // unavailable instead of being opened.
        if (file == null || !name.equals(file.getName())) throw new FileNotFoundException("Recording unavailable");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri) { return "video/mp2t"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
