/*
 * Maps each content URI to a table by its last path segment and passes the call straight to the
 * shared helper's SQLite database, with no change notifications and no URI matching beyond the
 * name check.
 */
package com.welrerio.se.home3d;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the FileURLInfo and Theme tables of the home database.
 */
public class HomeProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private SEHomeDataBaseHelper getHelper() {
        return SEHomeDataBaseHelper.getInstance(getContext());
    }

    /**
     * Only FileURLInfo and Theme pass; a URI naming model_info or any other table throws
     * IllegalArgumentException.
     */
    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!ProviderUtils.FileURLInfoColumns.TABLE.equals(table) && !ProviderUtils.ThemeColumns.TABLE.equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getHelper().getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = getHelper().getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, so that case yields null instead of a URI
        // ending in -1.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getHelper().getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getHelper().getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for either table.
        return null;
    }
}
