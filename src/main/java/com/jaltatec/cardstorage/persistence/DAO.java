package com.jaltatec.cardstorage.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.entities.CardLabel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Every method opens its own database connection and closes it before returning.
 */
public class DAO {
    private DBHelper helper;

    public DAO(Context context) {
        helper = new DBHelper(context);
    }

    /**
     * Adds all cards to the database.
     * <br><b>Warning:</b>No checking for any card duplication will be provided.
     *
     * @param entities - collection of entities to insert.
     */
    public void insertAll(Collection<Card> entities) {
        // Each card is inserted separately, with its own connection and no transaction, so a
        // failure midway leaves earlier cards stored.
        for (Card card : entities) {
            insertCard(card);
        }
    }

    /**
     * Insert new card to the database
     *
     * @param card - card what must be added
     * @return row id of the new card in db
     */
    public long insertCard(Card card) {
        String frontPicPath = card.getFrontPicture();
        String backPicPath = card.getBackPicture();
        String bcodePicPath = card.getBarcodePicture();
        Log.e("zz", "zzz - " + frontPicPath + " " + backPicPath + " " + bcodePicPath);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Returns -1 when the insert fails, as SQLiteDatabase.insert does.
        long res = db.insert(DBHelper.CARDS_TABLE, null, card.toContentValues());
        db.close();
        return res;
    }

    /**
     * Updated card in db
     *
     * @param card - card hat must be updated
     * @return number of row affected in db
     */
    public int updateCard(Card card) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Matches by the card's id; a card never read from the database keeps its default id and
        // updates nothing.
        int res = db.update(DBHelper.CARDS_TABLE, card.toContentValues(), DBHelper.CARD_ID + "=?", new String[]{Long.valueOf(card.getId()).toString()});
        db.close();
        return res;
    }

    /**
     * Delete card from db
     *
     * @param card - card what must be deleted
     * @return number of row affected in db
     */
    public int deleteCard(Card card) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int res = db.delete(DBHelper.CARDS_TABLE, DBHelper.CARD_ID + "=?", new String[]{Long.valueOf(card.getId()).toString()});
        db.close();
        return res;
    }

    /**
     * Delete all cards from db
     *
     * @return number of row affected in db
     */
    public int deleteAllCards() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // An empty where clause deletes every row in the table.
        int res = db.delete(DBHelper.CARDS_TABLE, "", null);
        db.close();
        return res;
    }


    /**
     * Method returns card if it exists in db by given unique id
     *
     * @param id - unique identifier of the card
     * @return card if exists, null if no such card in db
     */
    public Card getCardById(long id) {
        Card result = null;
        // The id is a long, so concatenating it into the query cannot inject SQL text.
        String qry = "SELECT * FROM " + DBHelper.CARDS_TABLE + " WHERE " + DBHelper.CARD_ID + "=" + id;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(qry, null);
        if (cursor.moveToFirst()) {
            result = extractCardObject(cursor);
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Returns all cards what exists in db
     *
     * @return list with all cards
     */
    public List<Card> getCards() {
        String qry = "SELECT * FROM " + DBHelper.CARDS_TABLE;
        return getCards(qry);
    }

    /**
     * Returns cards with the given label what exists in db
     *
     * @return list with all cards matching given parameter
     */
    public List<Card> getCards(CardLabel sortBy) {
        // Filters on the stored ordinal of the label, the same encoding used when cards are
        // written.
        String qry = "SELECT * FROM " + DBHelper.CARDS_TABLE + " WHERE " + DBHelper.CARD_LABEL + "=" + sortBy.ordinal();
        return getCards(qry);
    }

    /**
     * Returns all favourite cards what exists in db
     *
     * @return list with all cards filter by fav column
     */
    public List<Card> getFavouriteCards() {
        String qry = "SELECT * FROM " + DBHelper.CARDS_TABLE + " WHERE " + DBHelper.CARD_FAVOURITE + "= 1";
        return getCards(qry);
    }

    /**
     * General method for getting cards list from DB
     *
     * @param rawQuery raw query to make
     * @return list with all cards
     */

    private List<Card> getCards(String rawQuery) {
        List<Card> result = new ArrayList<Card>();

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(rawQuery, null);
        // The count check returns an empty list for an empty result without moving the cursor.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                result.add(extractCardObject(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();

        return result;
    }

    private Card extractCardObject(Cursor cursor) {
        Card result = new Card();
        long id = cursor.getLong(cursor.getColumnIndex(DBHelper.CARD_ID));
        result.setId(id);

        result.setTitle(cursor.getString(cursor.getColumnIndex(DBHelper.CARD_TITLE)));
        int labelOrdinal = cursor.getInt(cursor.getColumnIndex(DBHelper.CARD_LABEL));
        // Uses CardLabel's lookup by order rather than indexing values() directly.
        CardLabel cardLabel = CardLabel.getLabelByOrder(labelOrdinal);
        result.setLabel(cardLabel);

        String frontImagePath = cursor.getString(cursor.getColumnIndex(DBHelper.CARD_FRONT));
        result.setFrontPicture(frontImagePath);

        String backImagePath = cursor.getString(cursor.getColumnIndex(DBHelper.CARD_BACK));
        result.setBackPicture(backImagePath);

        String barcodePath = cursor.getString(cursor.getColumnIndex(DBHelper.CARD_BCODE));
        result.setBarcodePicture(barcodePath);

        String description = cursor.getString(cursor.getColumnIndex(DBHelper.CARD_DESC));
        result.setDescription(description);

        String barcodeValue = cursor.getString(cursor.getColumnIndex(DBHelper.CARD_BCODE_VALUE));
        result.setBarcodeValue(barcodeValue);

        // Only the value 1 counts as favourite; the column defaults to 0.
        result.setFavourite(cursor.getInt(cursor.getColumnIndex(DBHelper.CARD_FAVOURITE)) == 1);

        return result;
    }

}
