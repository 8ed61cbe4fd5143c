/*
 * Chooses a directory for export files and builds the path of the export archive inside it.
 */
package com.jaltatec.cardstorage.util;

import android.os.Environment;

import java.io.File;

/**
 * Helper class for reading from/writing to external storage
 */
public class DiskUtil {

    public static final String DUMP_EXPORT_FILENAME = "card_storage.dat";
    public static final String PICTURES_EXPORT_FILENAME = "card_storage.zip";

    public static File getExportZipFile() {
        File writableDir = getWritableDir();
        return new File(writableDir, PICTURES_EXPORT_FILENAME);
    }

    public static File getWritableDir() {
        File writableDir;
        String state = Environment.getExternalStorageState();
        // Falls back to the internal data directory only when external storage is both unmounted
        // and removable; non-removable external storage is returned even when it is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(state) && Environment.isExternalStorageRemovable())
            writableDir = Environment.getDataDirectory();
        else
            writableDir = Environment.getExternalStorageDirectory();
        return writableDir;
    }
}
