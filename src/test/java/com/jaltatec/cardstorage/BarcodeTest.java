/*
 * Robolectric tests of barcodes on the card form. They cover typing a value and picking among
 * generated formats, returning results from the ZXing scanner, and the checks in
 * BarcodeFormatValidator.validate and BarcodeHelper.defineBarcodeFormat. The UI tests open the
 * form with CardPhotoTest's helpers, add a gallery photo and choose a barcode source. They then
 * save the card and check its stored value and barcode picture file.
 */
package com.jaltatec.cardstorage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.util.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.google.zxing.BarcodeFormat.*;
import static com.jaltatec.cardstorage.util.BarcodeFormatValidator.validate;
import static com.jaltatec.cardstorage.util.BarcodeHelper.defineBarcodeFormat;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    /**
     * Set by openFormAndChooseBarcodeSource, so each UI test works on its own freshly opened form.
     */
    private CardStorageActivity activity;

    @Test
    public void typedValueIsListedInEveryFormatAndThePickedOneGoesOnTheCard() throws Exception {
        openFormAndChooseBarcodeSource(R.id.btnSelectActionOptionOne);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("ManualBarcodeGeneratorDialog").getView();
        ((EditText) dialog.findViewById(R.id.txtBarcodeNumber)).setText("96385074");
        dialog.findViewById(R.id.btnGenerateBarcode).performClick();
        final ListView list = (ListView) dialog.findViewById(R.id.listBarcodeExamples);
        // The example list is filled later, so the test waits until it has an adapter before
        // reading it.
        TestSupport.settleUntil(() -> list.getAdapter() != null);
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            formats.add(((Barcode) list.getAdapter().getItem(i)).getFormat());
        }
        // For this value the list holds exactly these four formats, in this order.
        assertEquals(Arrays.asList(CODE_39, CODE_128, EAN_8, QR_CODE), formats);

        // Position 2 is EAN_8 in the list asserted above. Clicking it should put the value and its
        // barcode on the form.
        list.performItemClick(null, 2, 2);
        assertSavedCardBarcode("96385074");
    }

    @Test
    public void scannedBarcodeGoesOnTheCardAndFormatsTheAppCannotDrawGiveErrorToast() throws Exception {
        // scan returns the intent the form started. receiveResult feeds replies back on it, as if
        // the scanner had answered.
        Intent scan = scan();
        // UPC_E is a ZXing format name the app does not accept, so the form shows its
        // unsupported-format toast.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, scanned("UPC_E", "01234565"));
        TestSupport.settle();
        String unsupported = activity.getString(R.string.error_unsupported_barcode_format);
        assertEquals(unsupported, ShadowToast.getTextOfLatestToast());
        // An unknown format name gives the same message. This time it is read from the label in
        // the toast's custom view.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, scanned("SOMETHING_ELSE", "01234565"));
        assertEquals(unsupported, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.lblToastText)).getText().toString());

        // A supported EAN_13 with a correct check digit is accepted and saved.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, scanned("EAN_13", "5901234123457"));
        assertSavedCardBarcode("5901234123457");
    }

    @Test
    public void validatorChecksDigitsLengthsAndCodabarEnds() {
        // EAN_8 and EAN_13 need the exact length, digits only and a matching check digit. A
        // changed last digit, a missing digit or a letter each fail.
        assertTrue(validate(EAN_8, "96385074"));
        assertFalse(validate(EAN_8, "96385075"));
        assertFalse(validate(EAN_8, "9638507"));
        assertTrue(validate(EAN_13, "5901234123457"));
        assertFalse(validate(EAN_13, "5901234123458"));
        assertFalse(validate(EAN_13, "590123412345A"));
        // UPC_A passes with 11 or 12 digits and fails with 10.
        assertTrue(validate(UPC_A, "03600029145"));
        assertTrue(validate(UPC_A, "036000291452"));
        assertFalse(validate(UPC_A, "0360002914"));
        // CODABAR passes with lower-case a and b as its end characters. It fails with E...T, and
        // also with A...T, so a T end is rejected even after a valid start.
        assertTrue(validate(CODABAR, "a40156b"));
        assertFalse(validate(CODABAR, "E40156T"));
        assertFalse(validate(CODABAR, "A40156T"));
        // CODE_128 accepts free text, while AZTEC rejects the same text.
        assertTrue(validate(CODE_128, "any text"));
        assertFalse(validate(AZTEC, "any text"));
    }

    @Test
    public void formatNamesResolveIgnoringCase() {
        // Names resolve ignoring case but must match the enum spelling. EAN13 without the
        // underscore gives null, and so does null.
        assertEquals(EAN_13, defineBarcodeFormat("ean_13"));
        assertEquals(QR_CODE, defineBarcodeFormat("QR_CODE"));
        assertNull(defineBarcodeFormat("EAN13"));
        assertNull(defineBarcodeFormat(null));
    }

    private void openFormAndChooseBarcodeSource(int option) throws Exception {
        activity = CardPhotoTest.openForm();
        CardPhotoTest.addGalleryPhoto(activity);
        // The barcode selector's button opens the source dialog. Option one leads to manual entry
        // and option two to scanning.
        activity.findViewById(R.id.selectorBarcode).findViewById(R.id.btnGenerateBarcode).performClick();
        CardPhotoTest.choose(activity, option);
    }

    private Intent scan() throws Exception {
        // Registers an activity with the ZXing SCAN action and default category. IntentIntegrator
        // then finds a scanner to start instead of asking to install one.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(scanner, filter);
        openFormAndChooseBarcodeSource(R.id.btnSelectActionOptionTwo);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        // The form's result is matched by IntentIntegrator.REQUEST_CODE, so the started intent
        // must carry it.
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    private static Intent scanned(String format, String contents) {
        // Extras use the keys the scanner returns: SCAN_RESULT for the contents and
        // SCAN_RESULT_FORMAT for the format name.
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
    }

    private void assertSavedCardBarcode(final String value) throws Exception {
        TextView shownValue = (TextView) activity.findViewById(R.id.lblBarcodeValue);
        // Waits until the label shows the value and the latest dialog is closed, so the barcode
        // has been applied before saving.
        TestSupport.settleUntil(() -> value.equals(shownValue.getText().toString()) && !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageBarcode)).getDrawable());
        activity.findViewById(R.id.btnCreate).performClick();
        TestSupport.settle();
        Card card = activity.getDao().getCards().get(0);
        assertEquals(value, card.getBarcodeValue());
        // The barcode picture must exist as a file on disk, not only as the drawable on screen.
        assertTrue(new File(card.getBarcodePicture()).exists());
    }
}
