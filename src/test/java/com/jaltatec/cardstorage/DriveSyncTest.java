/*
 * Runs Drive backup and restore against a DriveServer started for each test, whose root URL is
 * passed through the drive.root.url system property. Sign-in state lives in two places: the
 * account and its auth tokens in AccountManager's shadow, and the drive_account entry in the
 * 'preferences' store. By setting these, each test decides whether the app must ask for an
 * account, a token or consent. Started services do not run on their own; each one is taken from
 * the application's shadow, its class is checked, and it runs synchronously. So the order of
 * runNextService calls must match the chain the app starts, either an upload alone or a download
 * followed by backup processing. In the foreground, results are read from the latest alert
 * dialog's text; in the background, from the notification with id 0.
 */
package com.jaltatec.cardstorage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.jaltatec.cardstorage.entities.CardLabel;
import com.jaltatec.cardstorage.fragments.CardListFragment;
import com.jaltatec.cardstorage.persistence.DAO;
import com.jaltatec.cardstorage.sync.BackupProcessingService;
import com.jaltatec.cardstorage.sync.DriveDownloadService;
import com.jaltatec.cardstorage.sync.DriveUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import drivestandin.DriveServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 to 14: Drive backup and restore against the Drive stand-in, in front and in the background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOrderedBroadcast.class)
public class DriveSyncTest {

    /**
     * The auth token type under which tokens are set and invalidated; tokens set here are only
     * found by a request for this same type.
     */
    private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";

    private final Account account = new Account("user@gmail.com", "com.google");
    private Application app;
    private DriveServer server;
    /**
     * The directory the setUp pictures are written to; the download test empties it and checks it.
     */
    private File images;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server per test, stopped in tearDown, so no backup carries over between tests.
        server = DriveServer.start();
        System.setProperty("drive.root.url", server.rootUrl());
        // The account exists on the device in every test; whether the app already knows it depends
        // on signIn.
        shadowOf(AccountManager.get(app)).addAccount(account);
        images = new File(app.getFilesDir(), "images");
        DAO dao = new DAO(app);
        // Two cards with pictures give every upload a database file plus shop.jpg and fuel.jpg to
        // pack.
        dao.insertCard(TestSupport.card("Shop", CardLabel.RED, TestSupport.picture(images, "shop.jpg", Color.RED).getPath()));
        dao.insertCard(TestSupport.card("Fuel", CardLabel.ORANGE, TestSupport.picture(images, "fuel.jpg", Color.GREEN).getPath()));
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps later tests from seeing a stopped server's URL.
        System.clearProperty("drive.root.url");
    }

    @Test
    public void uploadChoosesAccountAsksConsentAndReplacesTheOlderBackup() throws Exception {
        // An upload made with the 'old' token leaves an earlier backup on the server for the later
        // upload to replace.
        AccountManager.get(app).setAuthToken(account, SCOPE, "old");
        upload();
        // Invalidating that token leaves the next upload without a valid token, which leads to the
        // consent request checked below.
        AccountManager.get(app).invalidateAuthToken(account.type, "old");
        allowConsentScreen();
        CardStorageActivity activity = TestSupport.startApp();

        shadowOf(activity).clickMenuItem(R.id.action_sync);
        // Not signed in, so the sync item starts the account chooser first; its result names the
        // account.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_drive_upload).performClick();
        // This first run has no valid token, so it ends with the activity starting the consent
        // intent instead of an upload.
        runNextService(DriveUploadService.class);

        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleAuthUtil.ACTION_GRANT_CONSENT, consent.intent.getAction());
        // The token is set before the consent result is delivered, so the upload that follows
        // finds it.
        AccountManager.get(app).setAuthToken(account, SCOPE, "token");
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        runNextService(DriveUploadService.class);

        // Only one backup title remains, so the older card_storage.zip was replaced rather than
        // joined by a second.
        assertEquals(Collections.singletonList("card_storage.zip"), server.titles());
        assertEquals(new HashSet<>(Arrays.asList("card_storage.dat", "shop.jpg", "fuel.jpg")),
                zipEntries(server.content("card_storage.zip")));
        // The second dialog shown in this test is the upload progress, and it must be closed once
        // the upload ends.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals(app.getString(R.string.message_upload_begining_upload), shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        assertShown(R.string.message_upload_successfully);
    }

    @Test
    public void uploadWithoutCardsSaysSo() throws Exception {
        // signIn saves the account name and a token, so no chooser or consent step comes first.
        signIn();
        new DAO(app).deleteAllCards();
        CardStorageActivity activity = TestSupport.startApp();

        pressSync(activity, R.id.btn_drive_upload);
        runNextService(DriveUploadService.class);

        assertShown(R.string.message_no_cards_in_database);
        // Nothing reaches the server when there are no cards.
        assertEquals(Collections.emptyList(), server.titles());
    }

    @Test
    public void downloadRestoresDeletedCardsWithTheirPictures() throws Exception {
        signIn();
        upload();
        // The original bytes are kept so the restored picture can be compared byte for byte.
        byte[] shop = Files.readAllBytes(new File(images, "shop.jpg").toPath());
        new DAO(app).deleteAllCards();
        // With cards and picture files removed, anything present afterwards came from the backup.
        for (File picture : images.listFiles()) {
            picture.delete();
        }
        CardStorageActivity activity = TestSupport.startApp();

        pressSync(activity, R.id.btn_drive_download);
        runNextService(DriveDownloadService.class);
        // The download hands off to BackupProcessingService, which restores cards and pictures;
        // after it no further service is queued.
        runNextService(BackupProcessingService.class);

        assertNull(shadowOf(app).getNextStartedService());
        CardListFragment list = (CardListFragment) activity.getSupportFragmentManager().findFragmentByTag("CardListFragment");
        // The open list shows both restored cards without a restart.
        assertEquals(2, list.getAdapter().getCount());
        assertArrayEquals(shop, Files.readAllBytes(new File(images, "shop.jpg").toPath()));
        assertShown(R.string.message_extract_backup_successfully);
    }

    @Test
    public void downloadWithoutBackupSaysSo() throws Exception {
        signIn();
        CardStorageActivity activity = TestSupport.startApp();

        pressSync(activity, R.id.btn_drive_download);
        // No upload ran, so the server holds no backup and the chain stops after the download
        // service.
        runNextService(DriveDownloadService.class);

        assertShown(R.string.message_sync_backup_file_was_not_found);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void inTheBackgroundNotificationsTellTheStepsAndRestoreTheBackup() throws Exception {
        signIn();
        upload();
        new DAO(app).deleteAllCards();
        ActivityController<CardStorageActivity> controller = Robolectric.buildActivity(CardStorageActivity.class).setup();
        pressSync(controller.get(), R.id.btn_drive_download);
        // Pausing and stopping the activity puts the app in the background, where each step is
        // reported as a notification.
        controller.pause().stop();

        runNextService(DriveDownloadService.class);
        // Each step reuses notification id 0, so its title shows the latest step: downloaded, then
        // extracted.
        assertNotified(R.string.message_sync_backup_downloaded);
        runNextService(BackupProcessingService.class);
        assertNotified(R.string.message_extract_backup_successfully);
        assertEquals(2, new DAO(app).getCards().size());
    }

    @Test
    public void authNotificationOpensTheAppWhoseConsentIsFollowedByTheUpload() throws Exception {
        signIn();
        // With the token invalidated and no activity open, the upload can only ask for consent
        // through a notification.
        AccountManager.get(app).invalidateAuthToken(account.type, "token");
        upload();
        Notification auth = assertNotified(R.string.message_sync_auth_required);
        allowConsentScreen();
        // The notification's saved intent starts the activity, which goes straight to the consent
        // request.
        CardStorageActivity opened = Robolectric.buildActivity(CardStorageActivity.class,
                shadowOf(auth.contentIntent).getSavedIntent()).setup().get();
        Intent consent = shadowOf(opened).getNextStartedActivityForResult().intent;
        assertEquals(GoogleAuthUtil.ACTION_GRANT_CONSENT, consent.getAction());
        AccountManager.get(app).setAuthToken(account, SCOPE, "token");
        shadowOf(opened).receiveResult(consent, Activity.RESULT_OK, null);
        // After consent the activity starts the upload service again, and this run succeeds.
        runNextService(DriveUploadService.class);

        assertEquals(Collections.singletonList("card_storage.zip"), server.titles());
        assertShown(R.string.message_upload_successfully);
    }

    private void signIn() {
        // commit() writes synchronously, so an app started afterwards already sees the account.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("drive_account", account.name).commit();
        AccountManager.get(app).setAuthToken(account, SCOPE, "token");
    }

    private void allowConsentScreen() {
        ResolveInfo consent = new ResolveInfo();
        consent.activityInfo = new ActivityInfo();
        consent.activityInfo.packageName = "com.google.android.gms";
        consent.activityInfo.name = "com.google.android.gms.auth.ConsentActivity";
        // Registers an activity for the grant-consent action with the package manager's shadow, so
        // the consent intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(GoogleAuthUtil.ACTION_GRANT_CONSENT), consent);
    }

    private void pressSync(CardStorageActivity activity, int button) {
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        // The sync dialog's upload or download button; with an account already saved, no chooser
        // comes first.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
    }

    private <T extends IntentService> void runNextService(Class<T> service) {
        // Each call takes the next started service in order and fails if it is not the expected
        // class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        run(service, intent);
    }

    private <T extends IntentService> void run(Class<T> service, Intent intent) {
        // handleIntent runs the service's work synchronously on the test thread; settling then
        // runs what it posted to the main looper, such as result dialogs.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        TestSupport.settle();
    }

    private void upload() {
        // Runs an upload directly with the account extra, with no activity involved.
        run(DriveUploadService.class, new Intent().putExtra("account", account.name));
    }

    private void assertShown(int message) {
        // Result dialogs carry their message in a TextView set as the dialog's view.
        assertEquals(app.getString(message), ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }

    private Notification assertNotified(int title) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(title), shadowOf(notification).getContentTitle().toString());
        return notification;
    }

    private static Set<String> zipEntries(byte[] zip) throws Exception {
        Set<String> names = new HashSet<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        // Collects entry names only; entry contents are not read.
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            names.add(entry.getName());
        }
        return names;
    }
}
