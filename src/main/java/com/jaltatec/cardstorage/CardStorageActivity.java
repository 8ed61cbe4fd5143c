/*
 * Hosts the card screens in one fragment container, passes card create, edit and delete events on
 * to the list and view fragments, and drives Google Drive backup and restore. A sync starts in
 * onSyncRequest: with no saved account it opens the account chooser, otherwise the upload/download
 * dialog, and either path ends by starting DriveUploadService or DriveDownloadService. Those
 * services report progress as broadcasts, which the receiver registered between onStart and onStop
 * turns into progress and message dialogs. When authorization is needed, an auth intent arrives by
 * broadcast or in a launch intent. mSyncServiceType records which operation to resume once the
 * auth screen returns OK. A downloaded backup goes to BackupProcessingService, and its completion
 * reloads the card list.
 */
package com.jaltatec.cardstorage;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.fragments.CardListFragment;
import com.jaltatec.cardstorage.fragments.CardViewFragment;
import com.jaltatec.cardstorage.fragments.CreateCardFragment;
import com.jaltatec.cardstorage.fragments.DataFragment;
import com.jaltatec.cardstorage.interfaces.CardSetChangeListener;
import com.jaltatec.cardstorage.persistence.DAO;
import com.jaltatec.cardstorage.sync.BackupProcessingService;
import com.jaltatec.cardstorage.sync.DriveDownloadService;
import com.jaltatec.cardstorage.sync.DriveUploadService;
import com.jaltatec.cardstorage.sync.GoogleDriveService;
import com.jaltatec.cardstorage.util.Preferences;
import com.jaltatec.cardstorage.util.ToastHelper;
import com.jaltatec.imagemanager.ImageManager;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Besides sync, onActivityResult routes photo, crop and barcode-scan results to the open
 * CreateCardFragment, and getImageManager/getDao give fragments the instances built once in
 * onCreate.
 */
public class CardStorageActivity extends SherlockFragmentActivity implements CardSetChangeListener, DataFragment.imageManagerProvider,
        View.OnClickListener {

    public static final String tag = CardStorageActivity.class.getSimpleName();

    /**
     * onActivityResult dispatches on the request code alone, so these two codes must not equal any
     * CreateCardFragment request code or a code the scan-result parser accepts.
     */
    private static final int REQUEST_GET_ACCOUNT = 9000;
    private static final int REQUEST_AUTH = 9001;


    private static final String PREFERENCES_NAME = "preferences";
    private static final String PREFERENCES_KEY_ACCOUNT = "drive_account";
    /**
     * These tags are the ones setFragment assigns (the class simple name), so card events reach
     * these two fragment types only while they are attached; CreateCardFragment is not notified.
     */
    private static final String[] CARD_SET_CHANGED_LISTENERS = { CardListFragment.class.getSimpleName(), CardViewFragment.class.getSimpleName() };

    private DAO dao;
    private ImageManager imageManager;
    /**
     * Holds the sync operation (upload or download constant) to resume after authorization; it is
     * cleared once resumed, and a null or unknown value falls back to reopening the sync flow.
     */
    private String mSyncServiceType;
    /**
     * Account used by the upload and download starters; it is refreshed from preferences in
     * onSyncRequest and checkIfAuthNeed, and an empty value makes both starters do nothing.
     */
    private String mGoogleAccount;
    private ProgressDialog mProgressDialog;
    private AlertDialog mSyncDialog;
    private IntentFilter mSyncProgressFilter;
    /**
     * Maps each sync or restore broadcast to UI: most actions first dismiss the current progress
     * dialog, then show either a new progress message or a final OK dialog.
     */
    private BroadcastReceiver mSyncProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service could not proceed without user consent, so remember which operation it
            // was running and launch the supplied consent screen; a missing auth intent leaves
            // only the recorded type.
            if(GoogleDriveService.ACTION_AUTH_NEED.equals(action)) {
                hideProgressDialog();
                mSyncServiceType = intent.getStringExtra(GoogleDriveService.EXTRA_SERVICE_FUNCTION_TYPE);
                Intent authIntent = intent.getParcelableExtra(GoogleDriveService.EXTRA_AUTH_INTENT);
                if(authIntent != null) {
                    processAuthIntent(authIntent);
                }
            } else if(GoogleDriveService.ACTION_SERVICE_COMMUNICATION_ERROR.equals(action)) {
                hideProgressDialog();
                showMessageDialog(R.string.lbl_error, R.string.message_sync_service_communication_error);
            } else if(GoogleDriveService.ACTION_BACKUP_COMPRESSING.equals(action)) {
                hideProgressDialog();
                showProgressDialog(getString(R.string.message_upload_compressing));
            } else if(GoogleDriveService.ACTION_BACKUP_COMPRESSING_ERROR.equals(action)) {
                hideProgressDialog();
                showMessageDialog(R.string.lbl_error, R.string.message_upload_compressing_error);
            } else if(GoogleDriveService.ACTION_UPLOAD_BEGIN.equals(action)) {
                hideProgressDialog();
                showProgressDialog(getString(R.string.message_upload_begining_upload));
            } else if(GoogleDriveService.ACTION_UPLOAD_SUCCESS.equals(action)) {
                hideProgressDialog();
                showMessageDialog(R.string.lbl_success, R.string.message_upload_successfully);
            } else if(GoogleDriveService.ACTION_UPLOAD_FAILED.equals(action)) {
                hideProgressDialog();
                showMessageDialog(R.string.lbl_error, R.string.message_upload_failed);
            } else if(GoogleDriveService.ACTION_LOOKING_FOR_BACKUP.equals(action)) {
                showProgressDialog(getString(R.string.message_sync_looking_for_backup_file));
            } else if(GoogleDriveService.ACTION_BACKUP_WAS_NOT_FOUND.equals(action)) {
                hideProgressDialog();
                showMessageDialog(R.string.lbl_error, R.string.message_sync_backup_file_was_not_found);
            } else if(GoogleDriveService.ACTION_START_DOWNLOAD.equals(action)) {
                hideProgressDialog();
                showProgressDialog(getString(R.string.message_sync_starting_download));
            } else if(GoogleDriveService.ACTION_SAVE_BACKUP_ERROR.equals(action)) {
                hideProgressDialog();
                showMessageDialog(R.string.lbl_error, R.string.message_sync_save_backup_error);
            } else if(GoogleDriveService.ACTION_BACKUP_DOWNLOADED.equals(action)) {
                hideProgressDialog();
                // The downloaded archive is handed straight to the restore service, and the
                // extract progress message stays up until a restore result broadcast arrives.
                File backupFile = (File) intent.getSerializableExtra(GoogleDriveService.EXTRA_DOWNLOADED_FILE);
                startBackupUncompressing(backupFile);
                showProgressDialog(getString(R.string.message_extract_in_progress));
            } else if(BackupProcessingService.ACTION_BACKUP_DESC_MISSED.equals(action)) {
                hideProgressDialog();
                showMessageDialog(R.string.lbl_error, R.string.message_extract_backup_description_missed);
            } else if(BackupProcessingService.ACTION_BACKUP_RESTORE_COMPLETED.equals(action)) {
                hideProgressDialog();
                showMessageDialog(R.string.lbl_success, R.string.message_extract_backup_successfully);
                // After a successful restore the database content changed, so the list fragment,
                // if attached, re-reads its cards.
                reloadCardList();
            } else if(BackupProcessingService.ACTION_EXTRACTION_ERROR.equals(action)) {
                hideProgressDialog();
                showMessageDialog(R.string.lbl_error, R.string.message_extract_backup_read_error);
            } else if(GoogleDriveService.ACTION_REMOVING_OLD_BACKUPS.equals(action)) {
                showProgressDialog(getString(R.string.message_sync_removing_old_backups));
            } else if(GoogleDriveService.ACTION_NO_CARDS_TO_SYNC.equals(action)) {
                showMessageDialog(R.string.lbl_error, R.string.message_no_cards_in_database);
            }
            // Every broadcast ends with RESULT_CANCELED as the ordered-broadcast result, so
            // lower-priority receivers of the same broadcast and any final result receiver see it
            // as canceled.
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);

        setContentView(R.layout.root);

            mSyncProgressFilter = new IntentFilter();
            // Priority 999 puts this receiver ahead of lower-priority receivers of an ordered
            // broadcast, which matters for the RESULT_CANCELED set in onReceive.
            mSyncProgressFilter.setPriority(999);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_AUTH_NEED);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_SERVICE_COMMUNICATION_ERROR);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_BACKUP_COMPRESSING);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_BACKUP_COMPRESSING_ERROR);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_UPLOAD_BEGIN);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_UPLOAD_SUCCESS);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_UPLOAD_FAILED);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_LOOKING_FOR_BACKUP);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_START_DOWNLOAD);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_BACKUP_WAS_NOT_FOUND);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_BACKUP_DOWNLOADED);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_SAVE_BACKUP_ERROR);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_REMOVING_OLD_BACKUPS);
            mSyncProgressFilter.addAction(BackupProcessingService.ACTION_BACKUP_DESC_MISSED);
            mSyncProgressFilter.addAction(BackupProcessingService.ACTION_BACKUP_RESTORE_COMPLETED);
            mSyncProgressFilter.addAction(BackupProcessingService.ACTION_EXTRACTION_ERROR);
            mSyncProgressFilter.addAction(GoogleDriveService.ACTION_NO_CARDS_TO_SYNC);

        // One progress dialog is created here and reused for every progress message; hide/show
        // only toggle it.
        mProgressDialog = new ProgressDialog(this);
        imageManager = new ImageManager.Builder(this)
                .memoryPercentAvailable(0.3f)
                .threads(2)
                .build();
        dao = new DAO(this);
        // ToastHelper is initialised before anything below can show a toast, such as the
        // crop-error path in onActivityResult.
        ToastHelper.init(this);

        // Pops any restored back stack and installs a fresh list as the root fragment, so each
        // creation starts on the card list.
        clearBackStack();
        showCardsList();
        // Handles the case where the activity is launched with an auth intent extra rather than
        // receiving it by broadcast.
        checkIfAuthNeed(getIntent());

        // The migration runs on each creation until it sets the flag, which happens only when it
        // finishes or finds nothing to migrate.
        if(!Preferences.isImageStorageUpdated(this)) {
            Crashlytics.log("Image storage is not updated yet, so check storage state");
            checkOldStyleCacheImplementation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only senders holding PERMISSION_SYNC_MESSAGES reach the receiver, and because it is
        // registered only while started, broadcasts sent while the activity is stopped are not
        // handled here.
        registerReceiver(mSyncProgressReceiver, mSyncProgressFilter, GoogleDriveService.PERMISSION_SYNC_MESSAGES, null);
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
        // Refreshes on each start so changes made while stopped show up.
        reloadCardList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mSyncProgressReceiver);
        FlurryAgent.onEndSession(this);
        // The dialog is dismissed on stop, and progress broadcasts are missed until onStart
        // registers the receiver again.
        hideProgressDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIfAuthNeed(intent);
    }

    /**
     * Reads the auth intent and operation type from the launch intent, and reloads the saved
     * account because the upload/download starters need mGoogleAccount to resume; intents without
     * the extra are ignored.
     */
    private void checkIfAuthNeed(Intent launchIntent) {
        Intent authIntent = launchIntent.getParcelableExtra(GoogleDriveService.EXTRA_AUTH_INTENT);
        if(authIntent != null) {
            mSyncServiceType = launchIntent.getStringExtra(GoogleDriveService.EXTRA_SERVICE_FUNCTION_TYPE);
            mGoogleAccount = getSharedPreferences().getString(PREFERENCES_KEY_ACCOUNT, null);
            processAuthIntent(authIntent);
        }
    }

    private void startBackupUncompressing(File backupFile) {
        Intent intent = new Intent(this, BackupProcessingService.class);
        intent.putExtra(GoogleDriveService.EXTRA_DOWNLOADED_FILE, backupFile);
        startService(intent);
    }

    private void processAuthIntent(Intent authIntent) {
        // The intent comes from an extra, so it is started only when it resolves to an activity in
        // another package; otherwise it is silently dropped and the recorded operation waits
        // unresumed.
        if(!resolvesOutsideThisPackage(authIntent)) {
            return;
        }
        // Clears the URI read/write grant flags so starting the intent cannot pass this app's URI
        // permissions to the target activity.
        authIntent.setFlags(authIntent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        startActivityForResult(authIntent, REQUEST_AUTH);
    }

    private boolean resolvesOutsideThisPackage(Intent intent) {
        ComponentName component = intent.resolveActivity(getPackageManager());
        return component != null && !getPackageName().equals(component.getPackageName());
    }

    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        // popBackStack is asynchronous and pops one entry per call, so the loop queues exactly as
        // many pops as entries counted beforehand.
        for(int i = 0; i < backStackCount; i++) {
            fm.popBackStack();
        }
    }

    public void showCard(Card card) {
        CardViewFragment fragment = CardViewFragment.createInstance(card, true);
        setFragment(fragment, true);
    }

    public void createNewCard() {
        CreateCardFragment createCardFragment = CreateCardFragment.createInstance();
        setFragment(createCardFragment, true);
    }

    public void editCard(final Card card) {
        CreateCardFragment createCardFragment = CreateCardFragment.createInstance(card);
        setFragment(createCardFragment, true);
    }

    private void showCardsList() {
        CardListFragment cardListFragment = new CardListFragment();
        // Not added to the back stack, so the list is the root and back from it leaves the
        // activity.
        setFragment(cardListFragment, false);
    }

    /**
     * Removes the fragment and also pops the top back-stack entry, so the caller is expected to
     * pass the fragment that was last added with setFragment(…, true).
     */
    public void removeFragment(Fragment fragment) {
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        fTransaction.remove(fragment);
        fTransaction.commit();
        getSupportFragmentManager().popBackStack();
    }

    private void setFragment(final Fragment fragment, final boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each fragment is tagged with its class simple name; the card-event relays,
        // reloadCardList and getCreateCardFragment find fragments by this tag.
        ft.replace(R.id.fragmentContainer, fragment, fragment.getClass().getSimpleName());
        if (addToBackStack) {
            ft.addToBackStack(fragment.getClass().getSimpleName());
        }
        ft.commit();
    }

    @Override
    public void onCardCreated(Card card) {
        FragmentManager fManager = getSupportFragmentManager();
        for(String fragmentListener : CARD_SET_CHANGED_LISTENERS) {
            Fragment fragment = fManager.findFragmentByTag(fragmentListener);
            if(fragment != null && fragment instanceof CardSetChangeListener) {
                ((CardSetChangeListener)fragment).onCardCreated(card);
            }
        }
    }

    @Override
    public void onCardEdited(Card card) {
        FragmentManager fManager = getSupportFragmentManager();
        for(String fragmentListener : CARD_SET_CHANGED_LISTENERS) {
            Fragment fragment = fManager.findFragmentByTag(fragmentListener);
            if(fragment != null && fragment instanceof CardSetChangeListener) {
                ((CardSetChangeListener)fragment).onCardEdited(card);
            }
        }
    }

    @Override
    public void onCardDeleted(Card card) {
        FragmentManager fManager = getSupportFragmentManager();
        for(String fragmentListener : CARD_SET_CHANGED_LISTENERS) {
            Fragment fragment = fManager.findFragmentByTag(fragmentListener);
            if(fragment != null && fragment instanceof CardSetChangeListener) {
                ((CardSetChangeListener)fragment).onCardDeleted(card);
            }
        }
    }

    /**
     * Does nothing when the list fragment is not attached, for example before onCreate has
     * committed it.
     */
    private void reloadCardList() {
        FragmentManager fManager = getSupportFragmentManager();
        Fragment fragment = fManager.findFragmentByTag(CardListFragment.class.getSimpleName());
        if(fragment != null) {
            ((CardListFragment) fragment).reloadCardsList();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only OK results are acted on, except a failed or cancelled authorization, which sends
        // the user back to the account chooser.
        if (resultCode == RESULT_OK) {
            if(REQUEST_GET_ACCOUNT == requestCode) {
                processGetAccountRequest(intent);
            } else if(REQUEST_AUTH == requestCode) {
                // Consent was granted, so the interrupted upload or download is restarted from the
                // recorded type.
                onGoogleDrivePermissionsObtained();
            } else if(CreateCardFragment.REQUEST_CODE_CROP_IMAGE == requestCode) {
                if(intent != null) {
                    // setSelectedPhoto is called only when the crop result carries an "image-path"
                    // extra and the create fragment is attached; a null result intent shows an
                    // error toast instead.
                    String path = intent.getStringExtra("image-path");
                    CreateCardFragment targetFragment = getCreateCardFragment();
                    if (path != null && targetFragment != null) {
                        targetFragment.setSelectedPhoto();
                    }
                } else {
                    ToastHelper.showToast(ToastHelper.ToastType.ERROR, R.string.message_error_processing_selected_photo);
                }
            } else if(CreateCardFragment.REQUEST_CODE_GALLERY == requestCode) {
                CreateCardFragment targetFragment = getCreateCardFragment();
                if(targetFragment != null) {
                    targetFragment.prepareGalleryPhotoToCrop(intent);
                }
            } else if(CreateCardFragment.REQUEST_CODE_TAKE_PICTURE == requestCode) {
                CreateCardFragment targetFragment = getCreateCardFragment();
                if(targetFragment != null) {
                    targetFragment.startCropImage();
                }
            } else {
                // Any request code not matched above is offered to the barcode-scan parser, and a
                // null parse result is ignored.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if(scanResult != null) {
                    sendScanResultToFragment(scanResult);
                }
            }
        } else if (resultCode != RESULT_OK && requestCode == REQUEST_AUTH) {
            showSelectAccountDialog();
        }
    }

    private CreateCardFragment getCreateCardFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return (CreateCardFragment)fm.findFragmentByTag(CreateCardFragment.class.getSimpleName());
    }

    private void processGetAccountRequest(Intent intent){
        // A chooser result without an account name is ignored; otherwise the name is saved and
        // onSyncRequest runs again, which now finds it and shows the sync options.
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if(accountName != null) {
            saveSelectedAccount(accountName);
            onSyncRequest();
        }
    }

    private void onGoogleDrivePermissionsObtained() {
        if(GoogleDriveService.SERVICE_DOWNLOAD.equals(mSyncServiceType)) {
            syncCardsFromGoogleDrive();
        }else if(GoogleDriveService.SERVICE_UPLOAD.equals(mSyncServiceType)) {
            uploadCardsToGoogleDrive();
        } else {
            // With no recorded operation, consent only leads back to the upload/download choice.
            onSyncRequest();
        }
        // Cleared so a later consent result does not replay the same operation.
        mSyncServiceType = null;
    }

    private void sendScanResultToFragment(IntentResult scanResult) {
        FragmentManager fm = getSupportFragmentManager();
        // Looked up by CreateCardFragment.tag, while getCreateCardFragment uses the class simple
        // name.
        CreateCardFragment fragment = (CreateCardFragment)fm.findFragmentByTag(CreateCardFragment.tag);
        if(fragment != null) {
            fragment.onBarcodeScanned(scanResult);
        }
    }

    public void forceCloseSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showMessageDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CardStorageActivity.this);
        int viewPadding = (int) getResources().getDimension(R.dimen.dialog_message_padding);
        TextView view = new TextView(CardStorageActivity.this);
        view.setText(message);
        view.setGravity(Gravity.CENTER);
        view.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
        builder.setTitle(title);
        builder.setView(view);
        // A null listener leaves the OK button to just dismiss the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    @Override
    public ImageManager getImageManager() { return imageManager; }

    public DAO getDao() { return dao; }

    /**
     * The single private preferences file holding the chosen Drive account.
     */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        // Lets an open create/edit form handle cancellation before the default back handling pops
        // it.
        CreateCardFragment fragment = (CreateCardFragment)getSupportFragmentManager().findFragmentByTag(CreateCardFragment.tag);
        if(fragment != null) {
            fragment.onEditCancelled();
        }
        super.onBackPressed();
    }

    public void onSyncRequest() {
        mGoogleAccount = getSharedPreferences().getString(PREFERENCES_KEY_ACCOUNT, null);
        // An empty string counts as no account, the same as null.
        if(mGoogleAccount == null || mGoogleAccount.isEmpty()) {
            showSelectAccountDialog();
        } else {
            showSyncOptionsDialog();
        }
    }

    private void showSelectAccountDialog() {
        // The credential is used only to build the account-chooser intent for the Drive scope; its
        // result comes back as REQUEST_GET_ACCOUNT.
        GoogleAccountCredential googleCredential = GoogleAccountCredential.usingOAuth2(CardStorageActivity.this,
                Collections.singletonList("https://www.googleapis.com/auth/drive"));
        startActivityForResult(googleCredential.newChooseAccountIntent(), REQUEST_GET_ACCOUNT);
    }

    private void saveSelectedAccount(String account) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFERENCES_KEY_ACCOUNT, account);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the immediate onSyncRequest read sees the new account.
        editor.apply();
    }

    private void showSyncOptionsDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.sync_options_dialog, null);
        dialogView.findViewById(R.id.btn_drive_upload).setOnClickListener(this);
        dialogView.findViewById(R.id.btn_drive_download).setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lbl_google_drive_menu);
        builder.setView(dialogView);
        // Kept in a field so onClick can dismiss it when a button is chosen.
        mSyncDialog = builder.create();
        mSyncDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Dismisses the dialog first; ids other than the two buttons only close it.
        ensureSyncDialogClosed();
        switch (v.getId()) {
            case R.id.btn_drive_upload:
                uploadCardsToGoogleDrive();
                break;
            case R.id.btn_drive_download:
                syncCardsFromGoogleDrive();
                break;
        }
    }

    private void ensureSyncDialogClosed() {
        if(mSyncDialog != null) {
            mSyncDialog.dismiss();
        }
    }

    /**
     * Starts the upload service only when an account is set; the service reports back through the
     * broadcasts handled above.
     */
    private void uploadCardsToGoogleDrive() {
        if(!(mGoogleAccount == null || mGoogleAccount.isEmpty())) {
            Intent uploadServiceIntent = new Intent(this, DriveUploadService.class);
            uploadServiceIntent.putExtra(GoogleDriveService.EXTRA_ACCOUNT, mGoogleAccount);
            startService(uploadServiceIntent);
        }
    }

    /**
     * Same account guard as the upload; a found backup comes back as ACTION_BACKUP_DOWNLOADED and
     * is then restored.
     */
    private void syncCardsFromGoogleDrive() {
        if(!(mGoogleAccount == null || mGoogleAccount.isEmpty())) {
            Intent downloadBackupIntent = new Intent(this, DriveDownloadService.class);
            downloadBackupIntent.putExtra(GoogleDriveService.EXTRA_ACCOUNT, mGoogleAccount);
            startService(downloadBackupIntent);
        }
    }

    public void showProgressDialog(String message) {
        // Calling show on a dialog that is already visible just updates its message.
        if(mProgressDialog != null) {
            mProgressDialog.setMessage(message);
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Rewrites every card's picture root to the new image directory when there are cards and files
     * in the old one. An empty old directory afterwards counts as complete: it is deleted and the
     * flag is set. Example: 3 cards and 5 old files, and after the updates the old directory lists
     * 0 files, so it is deleted and the flag set; if 1 file remained, the flag stays unset and the
     * check repeats on the next creation.
     */
    private void checkOldStyleCacheImplementation() {
        List<Card> cards = dao.getCards();
        Crashlytics.log("Cards found - " + cards.size());
        File oldStorageDirectory = imageManager.getStorageDirOldImplementation(this);
        Crashlytics.log("Old storage directory  - " + (oldStorageDirectory != null ? oldStorageDirectory.getAbsolutePath() : "null"));
        File[] oldStorageFiles = oldStorageDirectory != null ? oldStorageDirectory.listFiles() : null;
        Crashlytics.log("Stored files in old directory - " + (oldStorageFiles != null ? Integer.valueOf(oldStorageFiles.length).toString() : "null"));
        if(cards.size() > 0 && oldStorageFiles != null && oldStorageFiles.length > 0) {
            Crashlytics.log("start checking files in old storage");
            File newCacheDirectory = imageManager.getStorageDir();
            for(Card card : cards) {
                card.changePicturesRootDirectory(newCacheDirectory);
                dao.updateCard(card);
            }
            if(oldStorageDirectory.listFiles().length == 0) {
                Crashlytics.log("old files were completely moved to new location");
                oldStorageDirectory.delete();
                Preferences.setImageStorageUpdated(this);
            } else {
                Crashlytics.log("some of old files weren't moved to new folder");
            }
        } else {
            // No cards or no old files means nothing to migrate, so the flag is set to skip the
            // check from now on.
            Preferences.setImageStorageUpdated(this);
        }
    }
}
