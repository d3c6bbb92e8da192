package com.melnozo.apps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves cached APK files to the system package installer via a content:// URI. */
public class ApkProvider extends ContentProvider {

    /** content:// URI for a file name in the app cache, served by this provider. */
    static Uri uriFor(String pkg) {
        // Uri.encode escapes slashes and other reserved characters, so the whole name becomes one
        // path segment that fileFor reads back.
        return Uri.parse("content://com.melnozo.apps.files/" + Uri.encode(pkg));
    }

    private File fileFor(Uri uri) {
        // getLastPathSegment returns the decoded segment, or null for a URI with no path, which
        // callers treat as a missing file.
        String pkg = uri.getLastPathSegment();
        if (pkg == null) return null;
        // Security: never trust a caller-supplied path. Strip any leading
        // directories and resolve strictly inside the app cache, so a crafted
        // URI can't escape the cache directory.
        String name = new File(pkg).getName();
        // Example: a decoded segment "../../x.apk" becomes x.apk, looked up directly in the cache
        // directory.
        return new File(getContext().getCacheDir(), name);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String s, String[] a, String sort) {
        File f = fileFor(uri);
        if (f == null || !f.exists()) return null;
        // Without a projection the row carries the display name and size; requested columns not
        // handled here get null.
        String[] cols = (projection == null) ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor c = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
            else row[i] = null;
        }
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileFor(uri);
        if (f == null || !f.exists()) throw new FileNotFoundException(String.valueOf(uri));
        // The requested mode is ignored; the file is always opened read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public boolean onCreate() { return true; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
