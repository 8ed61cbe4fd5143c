package com.jaltatec.cardstorage.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BarcodeHelper {

    public static final String tag = BarcodeHelper.class.getSimpleName();
    /**
     * LinkedHashMap keeps insertion order, so all-format generation yields results in this order;
     * CODABAR has no writer and is never produced.
     */
    private static Map<BarcodeFormat, Writer> barcodeMapping = new LinkedHashMap<BarcodeFormat, Writer>();

    static {
        barcodeMapping.put(BarcodeFormat.CODE_128, new Code128Writer());
        barcodeMapping.put(BarcodeFormat.CODE_39, new Code39Writer());
        barcodeMapping.put(BarcodeFormat.EAN_13, new EAN13Writer());
        barcodeMapping.put(BarcodeFormat.EAN_8, new EAN8Writer());
        barcodeMapping.put(BarcodeFormat.UPC_A, new UPCAWriter());
        barcodeMapping.put(BarcodeFormat.QR_CODE, new QRCodeWriter());
    }

    /**
     * Returns {@link com.google.zxing.Writer} instance for given barcode format
     *
     * @param format Barcode format
     * @return instance that generates barcodes with given format
     */
    public static Writer getAppropriateWriter(BarcodeFormat format) {
        return barcodeMapping.get(format);
    }

    /**
     * Runs barcodes generation for all supported formats
     *
     * @param data     String data to encode
     * @param metrics  DisplayMetrics instance to calculate target image width
     * @param listener {@link BarcodeListener} instance to handle results
     */
    public static void generateAllSupportedBarcodes(String data, DisplayMetrics metrics, BarcodeListener listener) {
        // Runs asynchronously; the listener is called on the UI thread through onPostExecute.
        new BarcodeCreator(data, metrics, listener).execute(barcodeMapping.keySet());
    }

    /**
     * Runs barcode generation for given format
     *
     * @param format   {@link BarcodeFormat} to encode
     * @param data     String data to encode
     * @param metrics  DisplayMetrics instance to calculate target image width
     * @param listener {@link BarcodeListener} instance to handle results
     */
    public static void generateBarcode(BarcodeFormat format, String data, DisplayMetrics metrics, BarcodeListener listener) {
        new BarcodeCreator(data, metrics, listener).execute(Collections.singleton(format));
    }

    private static Bitmap createBarcodeBitmap(BitMatrix barcodeMatrix) {
        int barcodeWidth = barcodeMatrix.getWidth();
        int barcodeHeight = barcodeMatrix.getHeight();
        // RGB_565 has no alpha, which is enough for black and white output and halves memory
        // against ARGB_8888.
        Bitmap bmBarcode = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.RGB_565);
        for (int x = 0; x < barcodeWidth; x++) {
            for (int y = 0; y < barcodeHeight; y++) {
                bmBarcode.setPixel(x, y, barcodeMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmBarcode;
    }

    /**
     * Resolves barcode format that corresponds to given format name
     *
     * @param formatName Name of {@link BarcodeFormat} enum instance
     * @return Resolved barcode format
     */
    public static BarcodeFormat defineBarcodeFormat(String formatName) {
        // Returns null when no enum name matches, case-insensitively, including for a null name.
        BarcodeFormat resultFormat = null;
        for (BarcodeFormat format : BarcodeFormat.values()) {
            if (format.name().equalsIgnoreCase(formatName)) {
                resultFormat = format;
                break;
            }
        }
        return resultFormat;
    }

    /**
     * Listener for barcode generation callback
     */
    public interface BarcodeListener {
        /**
         * This callback method is invoked by {@link BarcodeCreator} instance when barcodes generation ends.
         * Formats that can not encode given data are left out of the result list.
         *
         * @param results List of barcodes with encoded data and their images
         */
        void onBarcodeCreated(List<Barcode> results);
    }

    /**
     * Barcodes generation class
     */
    private static class BarcodeCreator extends AsyncTask<Set<BarcodeFormat>, Void, List<Barcode>> {

        private String data;
        private BarcodeListener listener;
        private int barcodeWidth;
        private int barcodeDefaultHeight;
        private int barcodeQrCodeHeight;

        /**
         * BarcodeCreator constructor
         *
         * @param data     String data to encode
         * @param metrics  DisplayMetrics instance to calculate target image width
         * @param listener {@link BarcodeListener} instance to handle results
         */
        public BarcodeCreator(String data, DisplayMetrics metrics, BarcodeListener listener) {
            this.data = data;
            this.listener = listener;
            barcodeWidth = metrics.widthPixels;
            // Linear barcodes use a 2.5:1 ratio, e.g. a 1080 px wide screen gives a 432 px high
            // image; QR codes are square.
            barcodeDefaultHeight = (int) (barcodeWidth / 2.5F);
            barcodeQrCodeHeight = barcodeWidth;
        }

        @Override
        protected List<Barcode> doInBackground(Set<BarcodeFormat>... params) {
            List<Barcode> barcodes = new ArrayList<Barcode>();
            BitMatrix barcodeMatrix;
            Bitmap bitmap;
            Writer barcodeWriter;
            int height;
            for (BarcodeFormat format : params[0]) {
                if (BarcodeFormatValidator.validate(format, data)) {
                    barcodeWriter = getAppropriateWriter(format);
                    // Formats that pass validation but have no writer, such as CODABAR, are
                    // skipped silently.
                    if (barcodeWriter == null) continue;
                    try {
                        height = (format == BarcodeFormat.QR_CODE) ? barcodeQrCodeHeight : barcodeDefaultHeight;
                        barcodeMatrix = barcodeWriter.encode(data, format, barcodeWidth, height);
                        bitmap = createBarcodeBitmap(barcodeMatrix);
                        barcodes.add(new Barcode(format, bitmap, data));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            return barcodes;
        }

        @Override
        protected void onPostExecute(List<Barcode> result) {
            // The list may be empty when no format could encode the data.
            listener.onBarcodeCreated(result);
        }
    }
}
