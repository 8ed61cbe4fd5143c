/*
 * Backs up all stored cards to Google Drive from a background intent service. onHandleIntent reads
 * the cards, lists earlier backups with searchForBackupFile, zips images and card JSON with
 * compressCardData, uploads the zip, and deletes the earlier backups only once the upload returns
 * a file. Each stage is reported through the ordered broadcasts of the base class, which
 * SyncMessagesReceiver maps to notifications. Auth and I/O failures end the run with their own
 * broadcasts.
 */
package com.jaltatec.cardstorage.sync;

import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.persistence.CardSerializer;
import com.jaltatec.cardstorage.persistence.DAO;
import com.jaltatec.cardstorage.util.DiskUtil;
import com.jaltatec.cardstorage.util.StreamHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DriveUploadService extends GoogleDriveService {

	private static final String tag = DriveUploadService.class.getSimpleName();

	public DriveUploadService() {
		super(tag);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(tag, "onUploadIntent");
		
		Crashlytics.log(1, tag, "onHandleIntent");

		// The client is built from the account extra of the intent; an auth problem shows up
		// later, as UserRecoverableAuthIOException from the first request that executes.
		Drive client = createDriveClient(intent);

		try {
			DAO dao = new DAO(this);
			List<Card> cards = dao.getCards();

			// With no cards nothing is searched, zipped or uploaded, so any backup already on
			// Drive is left untouched.
			if (cards.size() == 0) {
				sendBroadcast(ACTION_NO_CARDS_TO_SYNC);
			} else {
				// Listed before the upload, so the new file is not in this list and the delete
				// loop below cannot remove it.
				List<File> backups = searchForBackupFile(client);

				sendBroadcast(ACTION_BACKUP_COMPRESSING);

				java.io.File compressedBackup = compressCardData(cards);

				// Null means the zip could not be written; the upload is skipped and old backups
				// stay.
				if (compressedBackup == null) {
					sendBroadcast(ACTION_BACKUP_COMPRESSING_ERROR);
				} else {
					FileContent fContent = new FileContent(ZIP_MIME_TYPE,
							compressedBackup);

					File body = new File();
					body.setTitle(compressedBackup.getName());
					body.setMimeType(ZIP_MIME_TYPE);

					sendBroadcast(ACTION_UPLOAD_BEGIN);

					File uploaded = client.files().insert(body, fContent)
							.execute();

					if (uploaded != null) {
						sendBroadcast(ACTION_UPLOAD_SUCCESS);

						// Old backups are deleted only after the new one is stored. A failing
						// delete throws IOException into the catch below after UPLOAD_SUCCESS was
						// already sent.
						if (backups.size() > 0){
							for (File oldBackup : backups) {

								Drive.Files.Delete deleteRequest = client
										.files().delete(oldBackup.getId());
								deleteRequest.execute();

							}
						}
						
					} else {
						sendBroadcast(ACTION_UPLOAD_FAILED);
					}

				}
			}

		} catch (UserRecoverableAuthIOException e) {
			// The exception carries an intent that lets the user grant access; it is forwarded
			// tagged SERVICE_UPLOAD to mark which operation needed it.
			Crashlytics.log(1, tag, "userReciverableAuthException");
			
			sendAuthBrokenBroadcast(e.getIntent(), SERVICE_UPLOAD);
		} catch (IOException e) {
			e.printStackTrace();
			Crashlytics.log("IOException while communicating with Google Drive (Upload service) (" + e.getMessage() + ")");
			Crashlytics.logException(e);

			sendBroadcast(ACTION_SERVICE_COMMUNICATION_ERROR);
		}
	}

	/**
	 * Writes one zip with an entry for every image of every card, named by the image file name
	 * without its directory, then the JSON of all cards made with CardSerializer. Returns the zip,
	 * or null on any I/O error, including the ZipException for two images with the same file name.
	 */
	private java.io.File compressCardData(List<Card> cards) {
		
		Crashlytics.log(1, tag, "compressCardData");
		
		ZipOutputStream zos = null;
		try {
			Gson gson = new GsonBuilder().registerTypeAdapter(Card.class,
					new CardSerializer()).create();
			String strCards = gson.toJson(cards);

			java.io.File outZipFile = DiskUtil.getExportZipFile();

			// The export file has a fixed location, so a leftover from an earlier run is removed
			// first.
			if (outZipFile.exists())
				outZipFile.delete();

			zos = new ZipOutputStream(new FileOutputStream(outZipFile));
			byte[] buffer = new byte[2048];
			for (int i = 0, cc = cards.size(); i < cc; i++) {
				List<String> cardImages = cards.get(i).getImages();

				for (int j = 0, ic = cardImages.size(); j < ic; j++) {
					InputStream in = null;
					try {
						java.io.File currentImage = new java.io.File(
								cardImages.get(j));

						in = new FileInputStream(currentImage);

						zos.putNextEntry(new ZipEntry(currentImage.getName()));

						int counter = 0;

						while ((counter = in.read(buffer)) > 0) {
							zos.write(buffer, 0, counter);
						}

						zos.closeEntry();
					} catch (IOException e) {
						e.printStackTrace();
						// Rethrown so one unreadable image makes the outer catch return null
						// instead of a zip missing that image.
						throw e;
					} finally {
						StreamHelper.closeStream(in);
					}
				}
			}

			// The card JSON is the last entry, after all image entries.
			zos.putNextEntry(new ZipEntry(DiskUtil.DUMP_EXPORT_FILENAME));
			zos.write(strCards.getBytes());
			zos.closeEntry();

			return outZipFile;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			StreamHelper.closeStream(zos);
		}
	}

}
