package com.jaltatec.cardstorage.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Image helper class, contains many useful methods for working with {@link Bitmap} images
 */
public class ImageHelper {

    public enum RoundedSide {
        LEFT, TOP, RIGHT, BOTTOM, ALL
    }

    /**
     * Draws the bitmap with rounded corners. The RoundedSide side parameter indicates the side
     * for which rounded corners must be drawn, so that only a specific image side can be rounded.
     *
     * @param bitmap        Source bitmap
     * @param side          Side for which rounded corners must be drawn
     * @param radiusInPixel Radius in pixels for rounded corner
     * @return Resulting image with rounded corners
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, RoundedSide side, int radiusInPixel) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        Rect range = null;
        // A null side throws NullPointerException here.
        switch (side) {
            case LEFT:
                // The rectangle is stretched past the right edge by the radius so the right-hand
                // corners fall outside the bitmap and only the left side appears rounded; the
                // other cases do the same on their sides.
                range = new Rect(0, 0, bitmap.getWidth() + radiusInPixel, bitmap.getHeight());
                break;
            case TOP:
                range = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight() + radiusInPixel);
                break;
            case RIGHT:
                range = new Rect(0 - radiusInPixel, 0, bitmap.getWidth(), bitmap.getHeight());
                break;
            case BOTTOM:
                range = new Rect(0, 0 - radiusInPixel, bitmap.getWidth(), bitmap.getHeight());
                break;
            case ALL:
                range = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                break;
        }
        final RectF rectF = new RectF(range);
        paint.setAntiAlias(true);
        // Clears the output to fully transparent so corners cut off by the mask stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, radiusInPixel, radiusInPixel, paint);

        // SRC_IN keeps source pixels only where the rounded mask was drawn; the mask colour itself
        // never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Off-bitmap parts of the rectangle, such as negative coordinates, draw nothing.
        canvas.drawBitmap(bitmap, range, range, paint);
        return output;
    }
}
