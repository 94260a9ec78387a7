package com.dalvaro.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves files from the app's cache dir over a content:// URI so other apps can read them.
 * URIs look like: content://&lt;package&gt;.files/shared/receipt-1.png
 */
public class Files extends ContentProvider {

    static final String[] FOLDERS = { "shared", "photos" };

    /**
     * Creates the folder on first use, so both the code writing files and fileFor can rely on it
     * existing.
     */
    static File folder(Context c, String name) {
        File d = new File(c.getCacheDir(), name);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Only the immediate parent folder's name is used, so the URI resolves back only for files
     * placed directly in one of FOLDERS.
     */
    static Uri uriFor(Context c, File f) {
        return new Uri.Builder()
            .scheme("content")
            .authority(c.getPackageName() + ".files")
            .appendPath(f.getParentFile().getName())
            .appendPath(f.getName())
            .build();
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        if (getContext() == null || uri.getPathSegments().size() != 2) throw new FileNotFoundException();
        String folder = uri.getPathSegments().get(0);
        String name = uri.getPathSegments().get(1);
        boolean known = false;
        for (String allowed : FOLDERS) if (allowed.equals(folder)) { known = true; break; }
        // Names containing a slash or starting with a dot, including "." and "..", are refused
        // before the disk is touched.
        if (!known || name.contains("/") || name.startsWith(".")) throw new FileNotFoundException();
        File dir = folder(getContext(), folder);
        File f = new File(dir, name);
        // make sure nothing escaped the folder (path traversal guard)
        try {
            // The appended separator keeps a sibling such as cacheDir/sharedX from passing a plain
            // prefix check against cacheDir/shared.
            if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException();
            }
        } catch (IOException e) { throw new FileNotFoundException(); }
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileFor(uri);
        int m = ParcelFileDescriptor.MODE_READ_ONLY;
        // Any mode without "w" is opened read-only, whatever else it asks for.
        if (mode != null && mode.contains("w")) m = ParcelFileDescriptor.parseMode(mode);
        return ParcelFileDescriptor.open(f, m);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f;
        try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        // With no projection, the two OpenableColumns are returned; requested columns it doesn't
        // recognise stay null in the single row.
        String[] cols = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        c.addRow(row);
        return c;
    }

    @Override public String getType(Uri uri) {
        String last = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        int dot = last.lastIndexOf('.');
        String mime = null;
        // The extension is lower-cased, so "RECEIPT.PNG" maps like "receipt.png"; no dot, or an
        // unknown extension, falls back to application/octet-stream.
        if (dot >= 0) mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(last.substring(dot + 1).toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
