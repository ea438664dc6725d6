// Part of the terminal launcher (and of the tests): the files a person picks or saves to, served
// through the ContentResolver as a device's document provider serves them. Not part of the app.
package ru.velvatra.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public final class PickedFiles extends ContentProvider {
    static final String AUTHORITY = "ru.velvatra.stubs.files";

    static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    private static File file(Uri uri) {
        return new File(uri.getPath());
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(file(uri).getName());
    }

    /**
     * Always returns both columns in one row, ignoring the projection, where a device's provider
     * returns just the columns asked for.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file(uri).getName(), file(uri).length()});
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
