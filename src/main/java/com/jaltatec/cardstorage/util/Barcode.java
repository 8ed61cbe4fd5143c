/*
 * Immutable holder that pairs a ZXing barcode format with the bitmap drawn for it and the text it
 * encodes. All three values are fixed in the constructor.
 */
package com.jaltatec.cardstorage.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

public class Barcode {

    private final BarcodeFormat format;
    private final Bitmap bitmap;
    private final String data;

    public Barcode(BarcodeFormat format, Bitmap bitmap, String data) {
        this.format = format;
        this.bitmap = bitmap;
        this.data = data;
    }

    public BarcodeFormat getFormat() {
        return format;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getData() {
        return data;
    }
}
