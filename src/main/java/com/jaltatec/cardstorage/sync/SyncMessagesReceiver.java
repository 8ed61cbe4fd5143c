/*
 * Turns sync and restore broadcasts into status notifications. onReceive matches the action
 * against the constants of GoogleDriveService and BackupProcessingService and picks a message
 * string and whether it counts as success. The helpers then build an auto-cancelling notification
 * with a success or failure icon. Two actions do more: an auth request gets a notification that
 * opens CardStorageActivity with the auth intent, and a downloaded backup starts
 * BackupProcessingService on the file. All notifications share one ID, so each replaces the one
 * before.
 */
package com.jaltatec.cardstorage.sync;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jaltatec.cardstorage.CardStorageActivity;
import com.jaltatec.cardstorage.R;

import java.io.File;

public class SyncMessagesReceiver extends BroadcastReceiver {

	private static final String tag = SyncMessagesReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// Does nothing when the result code is RESULT_CANCELED, which an earlier receiver of the
		// ordered broadcast can set to suppress the notification.
		if (getResultCode() != Activity.RESULT_CANCELED) {
			String action = intent.getAction();

			Log.i(tag, "action is - " + action);

			// Actions that match no branch below are ignored without a notification.
			if (GoogleDriveService.ACTION_AUTH_NEED.equals(action)) {
				String functionName = intent
						.getStringExtra(GoogleDriveService.EXTRA_SERVICE_FUNCTION_TYPE);
				Intent authIntent = intent
						.getParcelableExtra(GoogleDriveService.EXTRA_AUTH_INTENT);

				sendAuthBrokenNotification(context, authIntent, functionName);

			} else if (GoogleDriveService.ACTION_SERVICE_COMMUNICATION_ERROR
					.equals(action)) {
				sendStatusNotification(context,
						R.string.message_sync_service_communication_error,
						false);
			} else if (GoogleDriveService.ACTION_BACKUP_COMPRESSING
					.equals(action)) {
				sendStatusNotification(context,
						R.string.message_upload_compressing, true);
			} else if (GoogleDriveService.ACTION_BACKUP_COMPRESSING_ERROR
					.equals(action)) {
				sendStatusNotification(context,
						R.string.message_upload_compressing_error, false);
			} else if (GoogleDriveService.ACTION_UPLOAD_BEGIN.equals(action)) {
				sendStatusNotification(context,
						R.string.message_upload_begining_upload, true);
			} else if (GoogleDriveService.ACTION_UPLOAD_SUCCESS.equals(action)) {
				sendStatusNotification(context,
						R.string.message_upload_successfully, true);
			} else if (GoogleDriveService.ACTION_UPLOAD_FAILED.equals(action)) {
				sendStatusNotification(context,
						R.string.message_upload_failed, false);
			} else if (GoogleDriveService.ACTION_LOOKING_FOR_BACKUP
					.equals(action)) {
				sendStatusNotification(context,
						R.string.message_sync_looking_for_backup_file, true);
			} else if (GoogleDriveService.ACTION_BACKUP_WAS_NOT_FOUND
					.equals(action)) {
				sendStatusNotification(context,
						R.string.message_sync_backup_file_was_not_found, false);
			} else if (GoogleDriveService.ACTION_START_DOWNLOAD.equals(action)) {
				sendStatusNotification(context,
						R.string.message_sync_starting_download, true);
			} else if (GoogleDriveService.ACTION_SAVE_BACKUP_ERROR
					.equals(action)) {
				sendStatusNotification(context,
						R.string.message_sync_save_backup_error, false);
			} else if (GoogleDriveService.ACTION_BACKUP_DOWNLOADED
					.equals(action)) {
				sendStatusNotification(context,
						R.string.message_sync_backup_downloaded, true);

				// The downloaded file travels as a Serializable extra, which java.io.File
				// supports, and is passed on under the same extra key.
				File backupFile = (File) intent
						.getSerializableExtra(GoogleDriveService.EXTRA_DOWNLOADED_FILE);
				// The service is started after the downloaded status is posted; the restore result
				// broadcasts handled below later replace that notification.
				startBackupUncompressing(context, backupFile);
			} else if (BackupProcessingService.ACTION_BACKUP_DESC_MISSED
					.equals(action)) {
				sendStatusNotification(context,
						R.string.message_extract_backup_description_missed,
						false);
			} else if (BackupProcessingService.ACTION_EXTRACTION_ERROR
					.equals(action)) {
				sendStatusNotification(context,
						R.string.message_extract_backup_read_error, false);
			} else if (BackupProcessingService.ACTION_BACKUP_RESTORE_COMPLETED
					.equals(action)) {
				sendStatusNotification(context,
						R.string.message_extract_backup_successfully, true);
			}
		}
	}

	/**
	 * Starts BackupProcessingService with the archive in EXTRA_DOWNLOADED_FILE.
	 */
	private void startBackupUncompressing(Context context, File backupFile) {
		Intent i = new Intent(context, BackupProcessingService.class);
		i.putExtra(GoogleDriveService.EXTRA_DOWNLOADED_FILE, backupFile);

		context.startService(i);
	}

	/**
	 * Builds a tappable failure notification whose pending intent opens CardStorageActivity with
	 * both the Drive auth intent and the operation name as extras.
	 */
	private void sendAuthBrokenNotification(Context context, Intent authIntent,
			String functionName) {

		Intent i = new Intent(context, CardStorageActivity.class);
		i.putExtra(GoogleDriveService.EXTRA_AUTH_INTENT, authIntent);
		i.putExtra(GoogleDriveService.EXTRA_SERVICE_FUNCTION_TYPE, functionName);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent and replaces its
		// extras, so a newer auth request overwrites an older one.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = getNotificationTemplate(context,
				R.string.message_sync_auth_required, false);
		builder.setContentText(context
				.getString(R.string.message_sync_click_to_proceed));
		builder.setContentIntent(pIntent);

		sendNotification(context, builder.getNotification());
	}

	private void sendStatusNotification(Context context, int messageId,
			boolean isSuccess) {
		NotificationCompat.Builder builder = getNotificationTemplate(context,
				messageId, isSuccess);
		sendNotification(context, builder.getNotification());
	}

	/**
	 * Common look for every notification: isSuccessStatus picks the success icon, otherwise the
	 * failure icon, and tapping dismisses the notification.
	 */
	private NotificationCompat.Builder getNotificationTemplate(
			Context context, int titleResId, boolean isSuccessStatus) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setSmallIcon(isSuccessStatus ? R.drawable.notification_success
				: R.drawable.notification_failure);
		builder.setContentTitle(context.getString(titleResId));
		builder.setAutoCancel(true);

		return builder;
	}

	private void sendNotification(Context context, Notification notification) {
		NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// A fixed ID makes each notification replace the previous one, auth notifications
		// included, so only the latest status stays visible.
		int nID = 0;
		nManager.notify(nID, notification);
	}

}
