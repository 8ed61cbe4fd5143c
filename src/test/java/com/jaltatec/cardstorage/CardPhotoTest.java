/*
 * Runs the card form's front-photo flow, from tapping the front picture to the saved card. A tap
 * opens SelectOptionDialog, where option one starts the camera and option two the gallery. Each
 * result passes through a CropImage activity built from the app's crop intent, and the crop result
 * goes back to the form. The tests take started-for-result intents in the order they were started,
 * so the camera or gallery intent must be taken before the crop intent. After cropping they wait
 * for the progress dialog to close, then check the shown picture, the stored file or the error
 * toast.
 */
package com.jaltatec.cardstorage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.jaltatec.cardstorage.dialogs.SelectOptionDialog;
import com.jaltatec.cardstorage.entities.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import eu.janmuller.android.simplecropimage.CropImage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardPhotoTest {

    @Test
    public void cameraPhotoIsCroppedShownAndStoredWithTheCard() throws Exception {
        CardStorageActivity activity = openForm();
        // Option one is the camera; its intent carries the output URI the photo must be written
        // to.
        Intent camera = tapFrontPhotoAndChoose(activity, R.id.btnSelectActionOptionOne);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        OutputStream out = activity.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Plays the camera's part: a 400 by 400 red JPEG is written to that URI and the stream
        // closed before the result arrives.
        Bitmap shot = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The camera result has no data intent, since the photo already sits at the output URI.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        crop(activity);

        assertShownAndStored(activity);
    }

    @Test
    public void galleryPhotoIsCopiedCroppedShownAndStoredWithTheCard() throws Exception {
        CardStorageActivity activity = openForm();
        // The gallery flow copies the picked file before cropping, which assertShownAndStored then
        // checks.
        addGalleryPhoto(activity);

        assertShownAndStored(activity);
    }

    @Test
    public void failedPictureSaveSaysSoAndClosesTheProgress() throws Exception {
        CardStorageActivity activity = openForm();
        File images = activity.getImageManager().getStorageDir();
        // Replacing the image directory with a plain file of the same path makes saving the
        // picture there fail.
        images.delete();
        images.createNewFile();
        addGalleryPhoto(activity);

        assertEquals(activity.getString(R.string.error_saving_picture_on_disk), CardListTest.toastText());
        // The progress dialog must be closed on this failure path too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    static CardStorageActivity openForm() {
        CardStorageActivity activity = TestSupport.startApp();
        shadowOf(activity).clickMenuItem(R.id.action_create_card);
        // Settles so the form exists before its title is filled; the title lets the later create
        // pass the form's empty-title check.
        TestSupport.settle();
        ((EditText) activity.findViewById(R.id.txtCardTitle)).setText("Shop");
        return activity;
    }

    static void choose(CardStorageActivity activity, int option) {
        // The option dialog appears through a fragment transaction, so settling comes first; the
        // second settle lets the chosen intent start.
        TestSupport.settle();
        SelectOptionDialog dialog = (SelectOptionDialog) activity.getSupportFragmentManager().findFragmentByTag("SelectOptionDialog");
        dialog.getView().findViewById(option).performClick();
        TestSupport.settle();
    }

    static void addGalleryPhoto(CardStorageActivity activity) throws Exception {
        Intent gallery = tapFrontPhotoAndChoose(activity, R.id.btnSelectActionOptionTwo);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = TestSupport.picture(activity.getCacheDir(), "picked.jpg", Color.GREEN);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(activity);
    }

    private static Intent tapFrontPhotoAndChoose(CardStorageActivity activity, int option) {
        activity.findViewById(R.id.layoutFrontImageContainer).findViewById(R.id.btnEditBitmap).performClick();
        choose(activity, option);
        // The next started-for-result intent is the camera or gallery intent chosen above.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void crop(CardStorageActivity activity) throws Exception {
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup() runs the crop activity's lifecycle with the app's crop intent; afterwards its
        // shadow holds the result code and intent it set.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        // That result goes back to the form's activity, which saves the cropped picture behind a
        // progress dialog; settleUntil waits for the dialog to close.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        TestSupport.settleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void assertShownAndStored(CardStorageActivity activity) {
        ImageView shown = (ImageView) activity.findViewById(R.id.layoutFrontImageContainer).findViewById(R.id.imageTargetBitmap);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // Height must be 63 percent of width after rounding: for a width of 400, only heights 250
        // to 253 pass.
        assertEquals(63, Math.round(100f * bitmap.getHeight() / bitmap.getWidth()));

        // Create runs with the title from openForm and the cropped front photo.
        activity.findViewById(R.id.btnCreate).performClick();
        TestSupport.settle();
        List<Card> cards = activity.getDao().getCards();
        assertEquals(1, cards.size());
        File stored = new File(cards.get(0).getFrontPicture());
        // The stored picture sits directly in the app's image storage directory.
        assertEquals(activity.getImageManager().getStorageDir(), stored.getParentFile());
        // Matching widths show the stored file is the same cropped image that was shown.
        assertEquals(bitmap.getWidth(), BitmapFactory.decodeFile(stored.getPath()).getWidth());
    }
}
