/*
 * Builds the JSON object for one Card, using the same keys that CardDeserializer reads back. Null
 * strings are left out entirely rather than written as JSON null. Picture paths are cut down to
 * bare file names, the label is written as its enum ordinal, and favourite is always written. A
 * small private builder collects the properties into a single JsonObject.
 */
package com.jaltatec.cardstorage.persistence;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.jaltatec.cardstorage.entities.Card;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Json serializer implementation for {@link Card}'s array object.
 */
public class CardSerializer implements JsonSerializer<Card> {

    @Override
    public JsonElement serialize(Card card, Type type, JsonSerializationContext context) {
        JsonBuilder builder = new JsonBuilder();
        String cardTitle = card.getTitle();
        builder.set(Card.KEY_TITLE, cardTitle);
        String cardDescription = card.getDescription();
        builder.set(Card.KEY_DESCRIPTION, cardDescription);
        String frontPicture = card.getFrontPicture();
        addFilename(builder, Card.KEY_FRONT_PICTURE, frontPicture);
        String backPicture = card.getBackPicture();
        addFilename(builder, Card.KEY_BACK_PICTURE, backPicture);
        String barcodePicture = card.getBarcodePicture();
        addFilename(builder, Card.KEY_BARCODE_PICTURE, barcodePicture);
        // The ordinal ties the stored number to the enum's declaration order, so reordering
        // CardLabel changes what existing backups decode to.
        int cardLabelId = card.getLabel().ordinal();
        builder.set(Card.KEY_LABEL, cardLabelId);
        boolean isCardFavorite = card.isFavourite();
        builder.set(Card.KEY_FAVORITE, isCardFavorite);
        String barcodeValue = card.getBarcodeValue();
        builder.set(Card.KEY_BARCODE_VALUE, barcodeValue);
        return builder.build();
    }

    /**
     * Keeps only the text after the last File.separator, so "/storage/imgs/front_1.jpg" becomes
     * "front_1.jpg". With no separator, lastIndexOf gives -1 and the whole name is kept. A null
     * filename adds no key.
     */
    private void addFilename(JsonBuilder builder, String key, String filename) {
        if (filename != null) {
            String pictureName = filename.substring(filename.lastIndexOf(File.separator) + 1);
            builder.set(key, pictureName);
        }
    }

    private static class JsonBuilder {

        private JsonObject object = new JsonObject();

        public JsonBuilder() {
        }

        /**
         * A null value adds no property, which is why the deserializer treats every optional key
         * as possibly absent.
         */
        private JsonBuilder set(String key, String value) {
            if (value != null) {
                object.add(key, new JsonPrimitive(value));
            }
            return this;
        }

        private JsonBuilder set(String key, int value) {
            object.add(key, new JsonPrimitive(value));
            return this;
        }

        private JsonBuilder set(String key, boolean value) {
            object.add(key, new JsonPrimitive(value));
            return this;
        }

        public JsonObject build() {
            return object;
        }
    }

}
