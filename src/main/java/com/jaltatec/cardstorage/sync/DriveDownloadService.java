/*
 * Finds a backup on Google Drive and downloads it to the local export zip file, reporting progress
 * and outcome as ordered broadcasts under the sync-messages permission. The Drive client is built
 * from the incoming intent. The first file in the search result is fetched with a plain GET on its
 * download URL. On success, the local file is handed on inside the ACTION_BACKUP_DOWNLOADED
 * broadcast. Auth problems the user can resolve are passed on with their recovery intent instead
 * of being reported as communication errors.
 */
package com.jaltatec.cardstorage.sync;

import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.jaltatec.cardstorage.util.DiskUtil;
import com.jaltatec.cardstorage.util.StreamHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class DriveDownloadService extends GoogleDriveService {

    private static final String tag = DriveDownloadService.class.getSimpleName();

    public DriveDownloadService() {
        super(tag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Crashlytics.log(1, tag, "onHandleIntent");
        Drive drive = createDriveClient(intent);
        try {
            sendBroadcast(ACTION_LOOKING_FOR_BACKUP);
            List<File> listFiles = searchForBackupFile(drive);
            // When several files match, only the first in the returned list is downloaded.
            if (listFiles.size() > 0) {
                File file = listFiles.get(0);
                HttpRequest request = drive.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()));
                java.io.File fileToDownload = DiskUtil.getExportZipFile();
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    sendBroadcast(ACTION_START_DOWNLOAD);
                    inputStream = request.execute().getContent();
                    outputStream = new FileOutputStream(fileToDownload);
                    StreamHelper.copyStream(inputStream, outputStream);
                    // Both streams are closed before the success broadcast, so the file is
                    // finished with before it is handed on.
                    StreamHelper.closeStream(inputStream);
                    StreamHelper.closeStream(outputStream);
                    sendBackupLoadedBroadcast(fileToDownload);
                } catch (IOException e) {
                    StreamHelper.closeStream(inputStream);
                    StreamHelper.closeStream(outputStream);
                    e.printStackTrace();
                    Crashlytics.log("IOException while saving backp on disk (" + e.getMessage() + ")");
                    Crashlytics.logException(e);
                    sendBroadcast(ACTION_SAVE_BACKUP_ERROR);
                    // A partly written download is removed, so no truncated zip is left at the
                    // export path.
                    if (fileToDownload.exists()) {
                        fileToDownload.delete();
                    }
                }
            } else {
                sendBroadcast(ACTION_BACKUP_WAS_NOT_FOUND);
            }
        } catch (UserRecoverableAuthIOException userRecoverableAuthException) {
            Crashlytics.log(1, tag, "userRecoverableAuthException");
            sendAuthBrokenBroadcast(userRecoverableAuthException.getIntent(), SERVICE_DOWNLOAD);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.log("IOException while communicating with Google Drive (Download Service) ("
                    + e.getMessage() + ")");
            Crashlytics.logException(e);
            sendBroadcast(ACTION_SERVICE_COMMUNICATION_ERROR);
        }
    }

    private void sendBackupLoadedBroadcast(java.io.File zipFile) {
        Crashlytics.log(1, tag, "sendBackupLoadedBroadcast");
        Intent intent = new Intent(ACTION_BACKUP_DOWNLOADED);
        // java.io.File is Serializable, which lets BackupProcessingService read it back with
        // getSerializableExtra under this same key.
        intent.putExtra(EXTRA_DOWNLOADED_FILE, zipFile);
        sendOrderedBroadcast(intent, PERMISSION_SYNC_MESSAGES);
    }
}
