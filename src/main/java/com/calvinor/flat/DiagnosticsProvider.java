package com.calvinor.flat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** 只读地向被授予 URI 的应用提供分享目录中的日志压缩包。 */
public final class DiagnosticsProvider extends ContentProvider {

    /** The folder whose files this provider serves. */
    static File shareDir(Context context) {
        return new File(context.getCacheDir(), "shared-logs");
    }

    static Uri uriFor(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".diagnostics")
                .appendPath(file.getName()).build();
    }

    /** Only a file directly in the share folder; no path may lead elsewhere. */
    private File file(Uri uri) throws FileNotFoundException {
        File dir = shareDir(getContext());
        String name = uri.getPathSegments().size() == 1 ? uri.getLastPathSegment() : null;
        File file = name == null ? null : new File(dir, name);
        if (file == null || name.startsWith(".") || !dir.equals(file.getParentFile()) || !file.isFile())
            throw new FileNotFoundException(String.valueOf(uri));
        return file;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("只读：" + uri);
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException missing) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override public String getType(Uri uri) { return "application/zip"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
