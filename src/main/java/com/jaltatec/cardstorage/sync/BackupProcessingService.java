/*
 * Restores cards from a downloaded backup zip on IntentService's worker thread. The zip must
 * contain a JSON descriptor entry. Its cards are parsed with CardDeserializer, each card's
 * pictures are copied from the zip into the image storage directory, and the card is inserted into
 * the database. The outcome is reported as one of three ordered broadcasts limited by the
 * sync-messages permission. The zip is deleted only after the restore runs through without error.
 */
package com.jaltatec.cardstorage.sync;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.persistence.CardDeserializer;
import com.jaltatec.cardstorage.persistence.DAO;
import com.jaltatec.cardstorage.util.DiskUtil;
import com.jaltatec.cardstorage.util.StreamHelper;
import com.jaltatec.imagemanager.ImageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BackupProcessingService extends IntentService {

    private static final String tag = BackupProcessingService.class.getSimpleName();

    public static final String ACTION_BACKUP_RESTORE_COMPLETED = "com.jaltatec.cardstorage.ACTION_BACKUP_COMPLETED";
    public static final String ACTION_BACKUP_DESC_MISSED = "com.jaltatec.cardstorage.ACTION_BACKUP_DESC_MISSED";
    public static final String ACTION_EXTRACTION_ERROR = "com.jaltatec.cardstorage.ACTION_EXTRACTION_ERROR";

    public BackupProcessingService() {
        super(tag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file arrives as a Serializable extra under the same key that DriveDownloadService
        // uses in its downloaded-file broadcast.
        File backupFile = (File) intent.getSerializableExtra(GoogleDriveService.EXTRA_DOWNLOADED_FILE);
        File imageStorageDir = defineImageStorageDir();
        DAO dao = new DAO(this);
        extractCardsBackup(backupFile, imageStorageDir, dao);
    }

    /**
     * Opens the zip, restores from it, and closes it in finally on every path. A missing
     * descriptor entry leaves the database untouched. If an I/O or JSON error comes after some
     * cards were inserted, those rows stay, because DAO writes each insert on its own.
     */
    private void extractCardsBackup(File backupFile, File imageStorageDir, DAO dao) {
        ZipFile backupZip = null;

        try {
            backupZip = new ZipFile(backupFile);
            ZipEntry cardDescFile = backupZip.getEntry(DiskUtil.DUMP_EXPORT_FILENAME);
            if (cardDescFile != null) {
                copyCardsToApp(imageStorageDir, dao, backupZip, cardDescFile);
                // The zip is removed only here, so it stays on disk after a missing descriptor or
                // an error.
                backupFile.delete();
                sendBroadcast(ACTION_BACKUP_RESTORE_COMPLETED);
            } else {
                sendBroadcast(ACTION_BACKUP_DESC_MISSED);
            }
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            sendBroadcast(ACTION_EXTRACTION_ERROR);
        } finally {
            if (backupZip != null) {
                try {
                    backupZip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Card order follows the descriptor array. Pictures are copied before the path update and the
     * insert, so a card is stored only after its images were handled.
     */
    private void copyCardsToApp(File imageStorageDir, DAO dao, ZipFile backupZip, ZipEntry cardDescFile)
            throws IOException, FileNotFoundException {
        List<Card> cards = getCardsDescription(backupZip, cardDescFile);

        for (Card card : cards) {
            // Entries rejected by CardDeserializer are null and are skipped.
            if (card == null) {
                continue;
            }
            saveCardData(backupZip, imageStorageDir, card);
            card.updateImagePath(imageStorageDir);
            dao.insertCard(card);
        }
    }

    private List<Card> getCardsDescription(ZipFile backupZip, ZipEntry cardDescFile) throws IOException {
        InputStream inputStream = backupZip.getInputStream(cardDescFile);
        String backupDescription = StreamHelper.streamToString(inputStream);
        // A null string becomes an empty list, so the restore inserts nothing yet still reports
        // completion.
        if (backupDescription != null) {
            return parseCardsDescription(backupDescription);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Each image name on the card is looked up as a zip entry of the same name. Names with no such
     * entry are skipped, and the card is still inserted.
     */
    private void saveCardData(ZipFile backupZip, File imageStorageDir, Card card)
            throws IOException, FileNotFoundException {
        List<String> cardContent = card.getImages();
        for (String content : cardContent) {
            ZipEntry cardEntry = backupZip.getEntry(content);
            if (cardEntry != null) {
                copyPictureToStorage(backupZip, cardEntry, imageStorageDir, content);
            }
        }
    }

    private void copyPictureToStorage(ZipFile backupZip, ZipEntry cardEntry, File imageStorageDir,
            String content) throws IOException, FileNotFoundException {
        File pictureFile = new File(imageStorageDir, content);
        // Entry names that resolve outside the storage directory, such as one starting with "../",
        // are not written.
        if (!isInsideDir(imageStorageDir, pictureFile)) {
            return;
        }
        InputStream pictureInputStream = backupZip.getInputStream(cardEntry);
        OutputStream pictureOutputStream = new FileOutputStream(pictureFile);
        try {
            StreamHelper.copyStream(pictureInputStream, pictureOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so that extractCardsBackup reports ACTION_EXTRACTION_ERROR and no further
            // cards are processed.
            throw e;
        } finally {
            StreamHelper.closeStream(pictureInputStream);
            StreamHelper.closeStream(pictureOutputStream);
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator stops sibling directories from matching. With base "/data/imgs",
        // "/data/imgs2/a.jpg" fails the check while "/data/imgs/a.jpg" passes.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    private List<Card> parseCardsDescription(String json) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Card.class, new CardDeserializer()).create();
        // The anonymous TypeToken subclass keeps the List<Card> generic type, so Gson applies the
        // registered deserializer to every element.
        Type arrayType = new TypeToken<List<Card>>() {
        }.getType();
        return gson.fromJson(json, arrayType);
    }

    private File defineImageStorageDir() {
        ImageManager imageManager = new ImageManager.Builder(this).build();
        return imageManager.getStorageDir();
    }

    private void sendBroadcast(String messageAction) {
        Intent successIntent = new Intent(messageAction);
        sendOrderedBroadcast(successIntent, GoogleDriveService.PERMISSION_SYNC_MESSAGES);
    }
}
