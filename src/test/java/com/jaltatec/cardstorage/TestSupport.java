package com.jaltatec.cardstorage;

import android.graphics.Bitmap;
import android.os.Looper;

import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.entities.CardLabel;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's start, waiting for its background work, and cards with real pictures.
 */
public class TestSupport {

    /**
     * The activity runs through create, start and resume before its background work is awaited.
     */
    public static CardStorageActivity startApp() {
        CardStorageActivity activity = Robolectric.buildActivity(CardStorageActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the image and barcode threads have had time to post their results. */
    public static void settle() {
        // Ten rounds with a 30 ms sleep give other threads about 300 ms; the last idle runs what
        // they post during the final sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void settleUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so nothing runs when it already holds; if it
        // is still false after five seconds, this returns without failing.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            settle();
        }
    }

    public static File picture(File dir, String name, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(200, 126, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    public static Card card(String title, CardLabel label, String frontPicture) {
        Card card = new Card();
        card.setTitle(title);
        card.setDescription(title.toLowerCase());
        card.setLabel(label);
        card.setFrontPicture(frontPicture);
        return card;
    }
}
