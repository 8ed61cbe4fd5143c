/*
 * Turns one JSON object from a card array into a Card, and is used through Gson's type-adapter
 * registration. An object needs both the title and label keys, or the result is null. Favourite
 * and the string fields are optional. Absent strings are set to null, and an absent favourite
 * leaves the Card's own default.
 */
package com.jaltatec.cardstorage.persistence;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.entities.CardLabel;

import java.lang.reflect.Type;

/**
 * Json deserializer implementation for parsing {@link Card}'s array object.
 */
public class CardDeserializer implements JsonDeserializer<Card> {

    @Override
    public Card deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        Card card = new Card();
        JsonObject cardObject = element.getAsJsonObject();

        // An object missing either required key yields null rather than throwing, so code that
        // parses a whole list must skip null elements.
        if (cardObject.has(Card.KEY_TITLE) && cardObject.has(Card.KEY_LABEL)) {
            String title = cardObject.get(Card.KEY_TITLE).getAsString();
            card.setTitle(title);
            int label = cardObject.get(Card.KEY_LABEL).getAsInt();
            // The label is stored as an enum ordinal, the inverse of CardSerializer writing
            // getLabel().ordinal(). A number outside 0..values().length-1 throws
            // ArrayIndexOutOfBoundsException.
            card.setLabel(CardLabel.values()[label]);
            if (cardObject.has(Card.KEY_FAVORITE)) {
                boolean isFavourite = cardObject.get(Card.KEY_FAVORITE).getAsBoolean();
                card.setFavourite(isFavourite);
            }
            String description = getStringAttribute(cardObject, Card.KEY_DESCRIPTION);
            card.setDescription(description);
            String frontPicture = getStringAttribute(cardObject, Card.KEY_FRONT_PICTURE);
            card.setFrontPicture(frontPicture);
            String backPicture = getStringAttribute(cardObject, Card.KEY_BACK_PICTURE);
            card.setBackPicture(backPicture);
            String barcodePicture = getStringAttribute(cardObject, Card.KEY_BARCODE_PICTURE);
            card.setBarcodePicture(barcodePicture);
            String barcodeValue = getStringAttribute(cardObject, Card.KEY_BARCODE_VALUE);
            card.setBarcodeValue(barcodeValue);
            return card;
        }

        return null;
    }

    /**
     * Returns null for a missing key, so each optional setter below may receive null.
     */
    private String getStringAttribute(JsonObject object, String attrName) {
        if (object.has(attrName))
            return object.get(attrName).getAsString();
        else return null;
    }
}
