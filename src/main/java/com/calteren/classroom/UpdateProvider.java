/*
 * Exposes one file, the downloaded update, to other apps. Only the path /update.apk is known:
 * getType reports AppUpdate.MIME for it, and openFile opens AppUpdate.apk() read-only. Any other
 * path gets a null type or a FileNotFoundException. Query, insert, update and delete change
 * nothing and return null or 0.
 */
package com.calteren.classroom;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Hands the downloaded update to the installer as content://com.calteren.classroom.update/update.apk,
 * read-only, through the read grant of AppUpdate's install intent.
 */
public class UpdateProvider extends ContentProvider {
    private static final String PATH = "/update.apk";

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return PATH.equals(uri.getPath()) ? AppUpdate.MIME : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!PATH.equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        // The requested mode is ignored; a caller can only read the file.
        return ParcelFileDescriptor.open(AppUpdate.apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
