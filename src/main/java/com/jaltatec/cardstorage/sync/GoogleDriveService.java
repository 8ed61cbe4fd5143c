/*
 * Shared base for the Drive sync intent services. It defines the broadcast actions, extras and
 * service names that its subclasses and SyncMessagesReceiver exchange, plus the helpers the
 * subclasses share. A subclass builds a client with createDriveClient from the account extra of
 * its intent, finds earlier backups by title with searchForBackupFile, and reports each step
 * through sendBroadcast or sendAuthBrokenBroadcast. Every broadcast is sent ordered and only to
 * receivers holding PERMISSION_SYNC_MESSAGES.
 */
package com.jaltatec.cardstorage.sync;

import android.app.IntentService;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.jaltatec.cardstorage.util.DiskUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public abstract class GoogleDriveService extends IntentService {

	public static final String ACTION_NO_CARDS_TO_SYNC = "com.jaltatec.cardstorage.ACTION_NO_CARDS_TO_SYNC";
	public static final String ACTION_SERVICE_COMMUNICATION_ERROR = "com.jaltatec.cardstorage.ACTION_SERVICE_COMMUNICATION_ERROR";
	public static final String ACTION_AUTH_NEED = "com.jaltatec.cardstorage.ACTION_AUTH_NEED";
	
	public static final String ACTION_UPLOAD_BEGIN = "com.jaltatec.cardstorage.ACTION_UPLOAD_BEGIN";
	public static final String ACTION_UPLOAD_SUCCESS = "com.jaltatec.cardstorage.ACTION_UPLOAD_SUCCESS";
	public static final String ACTION_UPLOAD_FAILED = "com.jaltatec.cardstorage.ACTION_UPLOAD_FAILED";

	public static final String ACTION_BACKUP_COMPRESSING = "com.jaltatec.cardstorage.ACTION_BACKUP_COMPRESSING";
	public static final String ACTION_BACKUP_COMPRESSING_ERROR = "com.jaltatec.cardstorage.ACTION_BACKUP_COMPRESSING_ERROR";
	public static final String ACTION_START_DOWNLOAD = "com.jaltatec.cardstorage.ACTION_START_DOWNLOAD";
	public static final String ACTION_BACKUP_DOWNLOADED = "com.jaltatec.cardstorage.ACTION_BACKUP_DOWNLOADED";
	public static final String ACTION_BACKUP_WAS_NOT_FOUND = "com.jaltatec.cardstorage.ACTION_BACKUP_WAS_NOT_FOUND";
	public static final String ACTION_LOOKING_FOR_BACKUP = "com.jaltatec.cardstorage.ACTION_LOOKING_FOR_BACKUP";
	public static final String ACTION_SAVE_BACKUP_ERROR = "com.jaltatec.cardstorage.ACTION_SAVE_BACKUP_ERROR";
	
	public static final String ACTION_REMOVING_OLD_BACKUPS = "com.jaltatec.cardstorage.ACTION_REMOVING_OLD_BACKUPS";

	/**
	 * A receiver must hold this permission to get any broadcast sent by the helpers below.
	 */
	public static final String PERMISSION_SYNC_MESSAGES = "com.jaltatec.cardstorage.permission.SYNC_MESSAGES";
	
	public static final String EXTRA_AUTH_INTENT = "authentication_intent";
	public static final String EXTRA_ACCOUNT = "account";
	public static final String EXTRA_SERVICE_FUNCTION_TYPE = "service_function_type";
	public static final String EXTRA_DOWNLOADED_FILE = "downloaded_file";
	
	/**
	 * Values of EXTRA_SERVICE_FUNCTION_TYPE naming the operation that needed re-authorization.
	 */
	public static final String SERVICE_UPLOAD = "upload";
	public static final String SERVICE_DOWNLOAD = "download";

	public static final String ZIP_MIME_TYPE = "application/zip";

	/**
	 * Drive query that matches files whose title equals the given name exactly.
	 */
	private final static String Q_TITLE_PATTERN = "title = '%s'";

	private static final String tag = GoogleDriveService.class.getSimpleName();

	public GoogleDriveService(String name) {
		super(name);
	}

	/**
	 * Requests the full Drive scope for the account named in EXTRA_ACCOUNT. The API root URL comes
	 * from the drive.root.url system property when set, otherwise the library default is used.
	 */
	protected Drive createDriveClient(Intent intent) {
		
		Crashlytics.log(1, tag, "createDriveClient");
		
		String account = intent.getStringExtra(EXTRA_ACCOUNT);

		GoogleAccountCredential credential = GoogleAccountCredential
				.usingOAuth2(this, Collections.singletonList(DriveScopes.DRIVE));
		credential.setSelectedAccountName(account);

		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).setApplicationName("CardStorage")
				.setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL)).build();
	}
	
	/**
	 * Wraps the recoverable-auth intent from the Drive library together with the operation name,
	 * so a receiver can let the user grant access later.
	 */
	protected void sendAuthBrokenBroadcast(Intent authIntent, String serviceName){
		
		Crashlytics.log(1, tag, "sendAuthBrokenBroadcast");
		
		Intent i = new Intent(ACTION_AUTH_NEED);
		i.putExtra(EXTRA_AUTH_INTENT, authIntent);
		i.putExtra(EXTRA_SERVICE_FUNCTION_TYPE, serviceName);
		sendOrderedBroadcast(i, PERMISSION_SYNC_MESSAGES);
	}
	
	/**
	 * Ordered delivery runs receivers one at a time, each seeing the result code left by the one
	 * before; SyncMessagesReceiver checks that code before notifying.
	 */
	protected void sendBroadcast(String action){
		Crashlytics.log(1, tag, "sendBroadcast, action - " + action);
		
		Intent i = new Intent(action); 
		sendOrderedBroadcast(i, PERMISSION_SYNC_MESSAGES);
	}
	
	/**
	 * Returns the Drive files whose title is the pictures export name. Only one request is sent,
	 * so only the first page of matches is returned.
	 */
	protected List<File> searchForBackupFile(Drive client) throws IOException{
		Crashlytics.log(1, tag, "searchForBackupFile");
		
		Drive.Files.List request = client
				.files()
				.list()
				.setQ(String.format(Q_TITLE_PATTERN,
						DiskUtil.PICTURES_EXPORT_FILENAME));

		FileList result = request.execute();
		List<File> existedBackupFiles = result.getItems();
		
		return existedBackupFiles;
	}
}
