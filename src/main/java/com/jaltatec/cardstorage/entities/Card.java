/*
 * Holds one stored card: its title and description, up to three picture paths, a barcode value, a
 * colour label, a favourite flag and a database row id. toContentValues maps the fields to
 * DBHelper columns and stores the label as its ordinal in string form. copy and copyValues
 * duplicate the fields. getImages, updateImagePath and changePicturesRootDirectory work on the
 * three picture paths together, each skipping null ones.
 */
package com.jaltatec.cardstorage.entities;

import android.content.ContentValues;

import com.crashlytics.android.Crashlytics;
import com.jaltatec.cardstorage.persistence.DBHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Card implements Serializable{
    public static final String tag = Card.class.getSimpleName();
    private static final long serialVersionUID = 8225919087571129494L;

    public static final String KEY_BACK_PICTURE = "back_picture";
    public static final String KEY_FRONT_PICTURE = "front_picture";
    public static final String KEY_BARCODE_PICTURE = "barcode_picture";
    public static final String KEY_FAVORITE = "favorite";
    public static final String KEY_LABEL = "label";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_BARCODE_VALUE = "barcode_value";

    /**
     * Transient, so Java serialization drops it. A deserialized card comes back with id 0 and has
     * to be given its row id again through setId.
     */
    private transient long id;
    private String title;
    private String description;
    private String frontPicture;
    private String backPicture;
    private String barcodePicture;
    private String barcodeValue;
    private CardLabel label;
    private boolean isFavourite;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CardLabel getLabel() {
        return label;
    }

    public void setLabel(CardLabel label) {
        this.label = label;
    }

    public String getFrontPicture() {
        return frontPicture;
    }

    public void setFrontPicture(String frontPicture) {
        this.frontPicture = frontPicture;
    }

    public String getBackPicture() {
        return backPicture;
    }

    public void setBackPicture(String backPicture) {
        this.backPicture = backPicture;
    }

    public String getBarcodePicture() {
        return barcodePicture;
    }

    public void setBarcodePicture(String barcodePicture) {
        this.barcodePicture = barcodePicture;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBarcodeValue() {
        return barcodeValue;
    }

    public void setBarcodeValue(String barcodeValue) {
        this.barcodeValue = barcodeValue;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    /**
     * Copies every field, including id. All fields are strings, an enum or primitives, so nothing
     * shared can be changed through the copy.
     */
    public Card copy() {
        Card card = new Card();
        card.id = id;
        card.title = title;
        card.label = label;
        card.description = description;
        card.frontPicture = frontPicture;
        card.backPicture = backPicture;
        card.barcodePicture = barcodePicture;
        card.barcodeValue = barcodeValue;
        card.isFavourite = isFavourite;
        return card;
    }

    /**
     * Order is front, back, barcode, with nulls skipped. A card with only back and barcode
     * pictures gives the two-element list [back, barcode], so an index does not stand for a fixed
     * side.
     */
    public List<String> getImages() {
        List<String> images = new ArrayList<String>();
        if (frontPicture != null) {
            images.add(frontPicture);
        }
        if (backPicture != null) {
            images.add(backPicture);
        }
        if (barcodePicture != null) {
            images.add(barcodePicture);
        }
        return images;
    }

    /**
     * Takes every field except id, so this card keeps its own row identity while its contents
     * match the other card.
     */
    public void copyValues(Card card) {
        this.title = card.title;
        this.description = card.description;
        this.label= card.label;
        this.frontPicture = card.frontPicture;
        this.backPicture = card.backPicture;
        this.barcodePicture = card.barcodePicture;
        this.barcodeValue = card.barcodeValue;
        this.isFavourite = card.isFavourite;
    }

    /**
     * The label must be set, since its ordinal is read directly. RED, the third constant, is
     * stored as "2" and maps back with CardLabel.getLabelByOrder.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(DBHelper.CARD_TITLE, title);
        cv.put(DBHelper.CARD_LABEL, Integer.valueOf(label.ordinal()).toString());
        cv.put(DBHelper.CARD_FRONT, frontPicture);
        cv.put(DBHelper.CARD_BACK, backPicture);
        cv.put(DBHelper.CARD_BCODE, barcodePicture);
        cv.put(DBHelper.CARD_DESC, description);
        cv.put(DBHelper.CARD_BCODE_VALUE, barcodeValue);
        cv.put(DBHelper.CARD_FAVOURITE, isFavourite);
        return cv;
    }

    /**
     * Prefixes each non-null picture with the directory, so it expects bare file names: dir /a/b
     * with frontPicture f.jpg gives /a/b/f.jpg. Run on names that are already full paths, it
     * prefixes them again.
     */
    public void updateImagePath(File dir) {
        if (frontPicture != null) {
            frontPicture = dir.getAbsolutePath() + File.separator + frontPicture;
        }
        if (backPicture != null) {
            backPicture = dir.getAbsolutePath() + File.separator + backPicture;
        }
        if (barcodePicture != null) {
            barcodePicture = dir.getAbsolutePath() + File.separator + barcodePicture;
        }
    }

    /**
     * Moves each existing picture file into the new directory under the same file name, and points
     * the field at its new absolute path.
     */
    public void changePicturesRootDirectory(File newDirectory) {
        if (frontPicture != null) {
            frontPicture = updatePicturePath(frontPicture, newDirectory);
        }
        if (backPicture != null) {
            backPicture = updatePicturePath(backPicture, newDirectory);
        }
        if (barcodePicture != null) {
            barcodePicture = updatePicturePath(barcodePicture, newDirectory);
        }
    }

    /**
     * Keeps only the file name: /cards/x.png with new root /sd/new becomes /sd/new/x.png. Two
     * pictures with the same name would target the same new file.
     */
    private String updatePicturePath(String path, File newRootDirectory) {
        File oldFile = new File(path);
        String filename = oldFile.getName();
        File newFile = new File(newRootDirectory, filename);
        // File.renameTo returns false on failure, for example across file systems. The field then
        // keeps the old path, made absolute, so it still names the file that exists.
        if (oldFile.renameTo(newFile)) {
            Crashlytics.log("file successfully renamed!");
            return newFile.getAbsolutePath();
        } else {
            Crashlytics.log("file wasn't renamed!");
            return oldFile.getAbsolutePath();
        }
    }
}
