/*
 * Opens and migrates the SQLite database that holds the single cards table; DAO uses these column
 * names in its queries and cursor reads. A fresh install runs the full CREATE statement at version
 * 2. A database still at version 1 is brought forward by adding the two columns that version 2
 * introduced.
 */
package com.jaltatec.cardstorage.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    // database
    private static final int VERSION_1 = 1;
    /**
     * Version 2 added the barcode_value and fav columns. DATABASE_VERSION must name the newest
     * version so that SQLiteOpenHelper calls onUpgrade for older database files.
     */
    private static final int VERSION_2 = 2;
    // database version
    private static final int DATABASE_VERSION = VERSION_2;
    // database file name
    private static final String DATABASE_NAME = "csdb";

    /*
     * Table to store information about cards
     */
    public static final String CARDS_TABLE = "cards";
    public static final String CARD_ID = "id";
    public static final String CARD_TITLE = "title";
    public static final String CARD_DESC = "description";
    public static final String CARD_LABEL = "label";
    public static final String CARD_FRONT = "front";
    public static final String CARD_BACK = "back";
    public static final String CARD_BCODE = "barcode";
    public static final String CARD_BCODE_VALUE = "barcode_value";
    public static final String CARD_FAVOURITE = "fav";

    /**
     * This schema must match what the upgrade steps produce, because new installs get this
     * statement while existing ones get the ALTERs instead.
     */
    private static final String TABLE_CARDS_CREATE = "CREATE TABLE " + CARDS_TABLE + "(" +
            CARD_ID + " integer primary key autoincrement, " +
            CARD_TITLE + " text not null, " +
            CARD_DESC + " text, " +
            CARD_LABEL + " integer not null, " +
            CARD_FRONT + " text, " +
            CARD_BACK + " text, " +
            CARD_BCODE + " text, " +
            CARD_BCODE_VALUE + " text, " +
            CARD_FAVOURITE + " integer default 0)";




    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CARDS_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled; any other pair of old and new versions passes
        // through with no schema change.
        if (newVersion == VERSION_2 && oldVersion == VERSION_1) {
            updateDbFromVersion1to2(db);
        }
    }

    private void updateDbFromVersion1to2(SQLiteDatabase db) {
        String sqlAddColumnBarcodeValue = "ALTER TABLE " + CARDS_TABLE + " ADD COLUMN " + CARD_BCODE_VALUE +
                " text";
        db.execSQL(sqlAddColumnBarcodeValue);
        // The default of 0 makes pre-existing rows read as not favourite, which matches DAO's "fav
        // = 1" filter.
        String sqlAddColumnCardFavourite = "ALTER TABLE " + CARDS_TABLE + " ADD COLUMN " + CARD_FAVOURITE +
                " integer default 0";
        db.execSQL(sqlAddColumnCardFavourite);
    }

}
