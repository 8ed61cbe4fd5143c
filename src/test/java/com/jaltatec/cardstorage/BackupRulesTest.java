/*
 * Tests the backup format and restore rules under Robolectric. A card list is written with
 * CardSerializer and read back with CardDeserializer. Restores are driven by building a zip in the
 * cache folder and running BackupProcessingService with the zip as the "downloaded_file" extra.
 * Each test then checks the last broadcast action, the stored cards and the files left on disk.
 */
package com.jaltatec.cardstorage;

import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.entities.CardLabel;
import com.jaltatec.cardstorage.persistence.CardDeserializer;
import com.jaltatec.cardstorage.persistence.CardSerializer;
import com.jaltatec.cardstorage.persistence.DAO;
import com.jaltatec.cardstorage.sync.BackupProcessingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the Drive backup rests on: its JSON card list and what a restore takes from a backup zip. */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {

    /**
     * TypeToken captures the generic List<Card> type, which a class literal cannot express, so
     * Gson knows the element type.
     */
    private static final Type CARD_LIST = new TypeToken<List<Card>>() {
    }.getType();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reader with only the card deserializer registered. The serializer is built inline in the one
     * test that writes.
     */
    private final Gson reader = new GsonBuilder().registerTypeAdapter(Card.class, new CardDeserializer()).create();

    @Test
    public void cardListKeepsPictureFileNamesLabelOrdinalAndFavouriteBothWays() {
        // Full paths go in. The JSON keeps only file names, and reading it back gives those names
        // in getImages, front first.
        Card card = TestSupport.card("Shop", CardLabel.VIOLET, "/data/images/front.jpg");
        card.setBackPicture("/data/images/back.jpg");
        card.setFavourite(true);

        String json = new GsonBuilder().registerTypeAdapter(Card.class, new CardSerializer()).create()
                .toJson(Collections.singletonList(card));
        JsonObject written = JsonParser.parseString(json).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("front.jpg", written.get("front_picture").getAsString());
        assertEquals("back.jpg", written.get("back_picture").getAsString());
        // The label is stored as its enum ordinal, so the order of CardLabel constants decides how
        // saved lists read back.
        assertEquals(CardLabel.VIOLET.ordinal(), written.get("label").getAsInt());
        assertTrue(written.get("favorite").getAsBoolean());

        Card read = reader.<List<Card>>fromJson(json, CARD_LIST).get(0);
        assertEquals("Shop", read.getTitle());
        assertEquals(CardLabel.VIOLET, read.getLabel());
        assertEquals(Arrays.asList("front.jpg", "back.jpg"), read.getImages());
        assertTrue(read.isFavourite());
    }

    @Test
    public void entriesWithoutTitleOrLabelAreSkippedAndTheOtherCardsRestored() throws Exception {
        // The first entry lacks a title and the second a label, so only the third becomes a card.
        // Skipping entries still ends in the completed broadcast.
        restore(zip("card_storage.dat", "[{\"label\": 1}, {\"title\": \"Other\"}, {\"title\": \"Shop\", \"label\": 0}]"));

        assertEquals(BackupProcessingService.ACTION_BACKUP_RESTORE_COMPLETED, lastBroadcast());
        List<Card> restored = new DAO(app).getCards();
        assertEquals(1, restored.size());
        assertEquals("Shop", restored.get(0).getTitle());
    }

    @Test
    public void pictureThatCannotBeReadGivesExtractionErrorAndKeepsTheBackup() throws Exception {
        // The picture is the first entry, so its compressed data sits right after the first local
        // header, where the byte below is overwritten.
        File backup = zip("shop.jpg", "picture", "card_storage.dat", "[{\"title\": \"Shop\", \"label\": 0, \"front_picture\": \"shop.jpg\"}]");
        byte[] bytes = Files.readAllBytes(backup.toPath());
        // The first entry's data starts after its 30-byte header, its name and its extra field; 0xFF opens an invalid
        // deflate block, so reading the picture fails.
        bytes[30 + "shop.jpg".length() + (bytes[28] & 0xFF)] = (byte) 0xFF;
        Files.write(backup.toPath(), bytes);

        restore(backup);

        assertEquals(BackupProcessingService.ACTION_EXTRACTION_ERROR, lastBroadcast());
        // An extraction error leaves the downloaded zip in place.
        assertTrue(backup.exists());
    }

    @Test
    public void backupWithoutCardListRestoresNothing() throws Exception {
        // The zip holds only a picture. With no card_storage.dat the service reports the missing
        // list, stores no cards and writes no picture into images.
        restore(zip("shop.jpg", "picture"));

        assertEquals(BackupProcessingService.ACTION_BACKUP_DESC_MISSED, lastBroadcast());
        assertEquals(0, new DAO(app).getCards().size());
        assertFalse(new File(app.getFilesDir(), "images/shop.jpg").exists());
    }

    @Test
    public void pictureEntryNamedOutsideTheStorageFolderIsNotWritten() throws Exception {
        // The card list names a picture outside images, and the zip has an entry with that name.
        // The restore still completes, but no evil.jpg appears in the files folder, where
        // images/../evil.jpg would resolve.
        restore(zip("card_storage.dat", "[{\"title\": \"Shop\", \"label\": 0, \"front_picture\": \"../evil.jpg\"}]",
                "../evil.jpg", "picture"));

        assertEquals(BackupProcessingService.ACTION_BACKUP_RESTORE_COMPLETED, lastBroadcast());
        assertFalse(new File(app.getFilesDir(), "evil.jpg").exists());
    }

    private File zip(String... namesAndContents) throws IOException {
        // Always the same cache file, so each call replaces the last zip. Arguments alternate
        // entry name and UTF-8 content: zip("a", "x", "b", "y") gives entries a and b.
        File file = new File(app.getCacheDir(), "card_storage.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < namesAndContents.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndContents[i]));
            out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        out.close();
        return file;
    }

    private void restore(File backup) {
        // create then handleIntent runs the service's work on the test thread, so the broadcasts
        // and files are in place when this returns.
        Robolectric.buildIntentService(BackupProcessingService.class, new Intent().putExtra("downloaded_file", backup))
                .create().handleIntent();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked. If none was sent, the index is -1 and the call
        // throws.
        return sent.get(sent.size() - 1).getAction();
    }
}
