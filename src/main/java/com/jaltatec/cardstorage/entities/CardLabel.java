/*
 * Lists the colour labels a card can carry, each tied to a radio button id and a marker drawable,
 * with lookups from either a button id or a stored ordinal.
 */
package com.jaltatec.cardstorage.entities;

import com.jaltatec.cardstorage.R;

public enum CardLabel {

    YELLOW(R.id.rbYellow, R.drawable.layout_card_marker_yellowt),
    ORANGE(R.id.rbOrange, R.drawable.layout_card_marker_orange),
    RED(R.id.rbRed, R.drawable.layout_card_marker_red),
    VIOLET(R.id.rbViolet, R.drawable.layout_card_marker_violet),
    BLUE(R.id.rbBlue, R.drawable.transparent_stub);

    private int radioButtonId;
    private int drawableMarker;

    CardLabel(int radioButtonId, int drawableMarker) {
        this.radioButtonId = radioButtonId;
        this.drawableMarker = drawableMarker;
    }

    public int getRadioButtonId() {
        return radioButtonId;
    }

    public int getDrawableMarker() {
        return drawableMarker;
    }

    /**
     * Throws instead of returning null when no constant uses the button id.
     */
    public static CardLabel getLabelByButtonId(int buttonId) {
        for (CardLabel label : CardLabel.values()) {
            if (label.getRadioButtonId() == buttonId) {
                return label;
            }
        }
        throw new IllegalArgumentException("No CardLabel for button " + buttonId);
    }

    /**
     * Card stores labels by ordinal, so reordering or inserting constants changes what saved
     * values mean. Any order outside 0 to 4 throws.
     */
    public static CardLabel getLabelByOrder(int order) {
        for (CardLabel label : CardLabel.values()) {
            if (label.ordinal() == order) {
                return label;
            }
        }
        throw new IllegalArgumentException("No CardLabel with order " + order);
    }
}
