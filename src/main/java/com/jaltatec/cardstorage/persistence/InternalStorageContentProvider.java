/*
 * Serves one temp JPEG file through a content provider. openFile ignores the URI, creates the file
 * if it is absent and opens it in the requested mode. query and insert return null, and delete and
 * update return 0. defineTempFile is the one place that picks the file's location, so the provider
 * and its callers resolve the same file.
 */
package com.jaltatec.cardstorage.persistence;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the temp photo file at CONTENT_URI so the camera can write it when no external storage
 * is mounted.
 */
public class InternalStorageContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.jaltatec.cardstorage.persistence.InternalStorageContentProvider/");

    private static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

    public static File defineTempFile(Context context) {
        // The location depends on the storage state at the time of the call. If external storage
        // is mounted or unmounted between calls, the calls resolve different files.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME);
        } else {
            return new File(context.getFilesDir(), TEMP_PHOTO_FILE_NAME);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = defineTempFile(getContext());
        try {
            // createNewFile returns false when the file already exists, and that result is not
            // used. Only an IOException is rethrown, as FileNotFoundException, the checked
            // exception openFile declares.
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // parseMode turns a mode string such as "r", "w" or "rw" into descriptor flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
