/*
 * Exercises the card list end to end under Robolectric. Each test first stores cards through DAO,
 * then calls TestSupport.startApp, so the first screen loads those cards. It then acts on real
 * views, such as menu items, label buttons, the sort spinner, raw touch events and the empty-list
 * picture. Afterwards it checks what the list, the database, toasts and preferences hold.
 * TestSupport.settle or settleUntil follows actions whose effects land later, such as fragment
 * transactions and thumbnail loading. openForm and toastText are package-visible so the other card
 * tests can reuse them.
 */
package com.jaltatec.cardstorage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.entities.CardLabel;
import com.jaltatec.cardstorage.fragments.CreateCardFragment;
import com.jaltatec.cardstorage.persistence.DAO;
import com.jaltatec.cardstorage.util.Preferences;
import com.jaltatec.imagemanager.ImageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The card list's jobs from the app's start: list, create, label filter, sort, search, old image storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardListTest {

    /**
     * The Robolectric application, shared by the DAO writes here and by the app that
     * TestSupport.startApp launches, so cards stored before the start are what the first list
     * shows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listShowsStoredCardRow() throws Exception {
        // The picture is solid red so the loaded thumbnail can be recognised by pixel colour.
        File picture = TestSupport.picture(new File(context.getFilesDir(), "images"), "shop.jpg", Color.RED);
        store(TestSupport.card("SHOP", CardLabel.RED, picture.getPath()));
        // Started only after the card is stored, so the first load already includes it.
        CardStorageActivity activity = TestSupport.startApp();
        // Child 1 is read as the card row rather than child 0; titles() likewise starts after the
        // list's header views.
        final View row = ((ListView) activity.findViewById(R.id.lstCardList)).getChildAt(1);
        // The thumbnail arrives after the row exists, so this waits until pixel (5, 5) has a red
        // channel above 200 before anything reads the row.
        TestSupport.settleUntil(() -> Color.red(thumbnail(row).getPixel(5, 5)) > 200);

        assertEquals("SHOP", ((TextView) row.findViewById(R.id.lblCardTitle)).getText().toString());
        assertEquals("shop", ((TextView) row.findViewById(R.id.lblCardDesc)).getText().toString());
        int pixel = thumbnail(row).getPixel(5, 5);
        // Together with the red check above, green and blue under 40 show the thumbnail is the
        // stored red picture and not a mixed colour.
        assertTrue(Color.green(pixel) < 40 && Color.blue(pixel) < 40);
        ImageView marker = (ImageView) row.findViewById(R.id.ivCardMarker);
        // Robolectric's drawable shadow records the resource a drawable was created from, so the
        // RED label is checked as the red marker resource.
        assertEquals(R.drawable.layout_card_marker_red, shadowOf(marker.getDrawable()).getCreatedFromResId());
        // With one card stored, the empty-list picture stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.card_list_stub_image).getVisibility());
    }

    @Test
    public void emptyListPictureOpensNewCard() {
        // Nothing is stored, so the list is empty and its picture shows.
        CardStorageActivity activity = TestSupport.startApp();
        View stub = activity.findViewById(R.id.card_list_stub_image);
        assertEquals(View.VISIBLE, stub.getVisibility());

        stub.performClick();
        // Fragment transactions commit on the main looper, so settling comes before the lookup by
        // tag.
        TestSupport.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CreateCardFragment.tag));
    }

    @Test
    public void createCardStoresItAndListShowsIt() throws Exception {
        CardStorageActivity activity = TestSupport.startApp();
        // Opens the form through the create-card menu item, as a user would.
        CreateCardFragment form = openForm(activity);
        View v = form.getView();
        ((EditText) v.findViewById(R.id.txtCardTitle)).setText("COFFEE");
        ((EditText) v.findViewById(R.id.txtCardDesc)).setText("beans");
        // Picks the red label explicitly; CardRulesTest shows the form falls back to YELLOW when
        // no label is pressed.
        v.findViewById(R.id.rbRed).performClick();
        // The front picture goes into the app's image storage directory, the same place
        // CardPhotoTest finds stored photos.
        File front = TestSupport.picture(activity.getImageManager().getStorageDir(), "front.jpg", Color.BLUE);
        // Calling the compression callback directly hands the form a finished front photo,
        // skipping the camera, gallery and crop steps that CardPhotoTest runs.
        form.onCompressedSuccessfully(front.getPath(), "FRONT");
        v.findViewById(R.id.btnCreate).performClick();
        TestSupport.settle();

        List<Card> cards = new DAO(context).getCards();
        assertEquals(1, cards.size());
        assertEquals("beans", cards.get(0).getDescription());
        assertEquals(CardLabel.RED, cards.get(0).getLabel());
        assertEquals(front.getPath(), cards.get(0).getFrontPicture());
        assertEquals(Arrays.asList("COFFEE"), titles(activity));
        // A successful create closes the form and shows the created toast.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CreateCardFragment.tag));
        assertEquals(activity.getString(R.string.message_card_created), toastText());
    }

    @Test
    public void labelButtonsFilterAndBlueShowsAll() {
        store(TestSupport.card("ALPHA", CardLabel.RED, null));
        store(TestSupport.card("BETA", CardLabel.YELLOW, null));
        store(TestSupport.card("GAMMA", CardLabel.RED, null));
        CardStorageActivity activity = TestSupport.startApp();

        // Cards were stored ALPHA, BETA, GAMMA; the list runs in reverse insertion order, so the
        // red filter leaves GAMMA then ALPHA.
        activity.findViewById(R.id.rbRed).performClick();
        assertEquals(Arrays.asList("GAMMA", "ALPHA"), titles(activity));
        // Blue brings back all three cards, BETA included, in the same reverse-insertion order.
        activity.findViewById(R.id.rbBlue).performClick();
        assertEquals(Arrays.asList("GAMMA", "BETA", "ALPHA"), titles(activity));
    }

    @Test
    public void sortChoiceAppliesAndIsRestoredOnNextStart() {
        store(TestSupport.card("BETA", CardLabel.RED, null));
        store(TestSupport.card("ALPHA", CardLabel.RED, null));
        store(TestSupport.card("GAMMA", CardLabel.RED, null));
        CardStorageActivity activity = TestSupport.startApp();
        // Stored BETA, ALPHA, GAMMA: before any sort choice the list is the reverse of insertion.
        assertEquals(Arrays.asList("GAMMA", "ALPHA", "BETA"), titles(activity));

        ((Spinner) activity.findViewById(R.id.spinnerSort)).setSelection(2);
        // Position 2 is NAME_ASC, as the restarted spinner confirms; settling lets the selection
        // take effect on the list.
        TestSupport.settle();
        assertEquals(Arrays.asList("ALPHA", "BETA", "GAMMA"), titles(activity));

        // A second start reads the saved choice back, so both its spinner and its list come up in
        // NAME_ASC order.
        CardStorageActivity next = TestSupport.startApp();
        assertEquals("NAME_ASC", ((Spinner) next.findViewById(R.id.spinnerSort)).getSelectedItem().toString());
        assertEquals(Arrays.asList("ALPHA", "BETA", "GAMMA"), titles(next));
    }

    @Test
    public void pulledSearchHeaderFiltersTitlesClearsAndCloses() {
        store(TestSupport.card("COFFEE HOUSE", CardLabel.RED, null));
        store(TestSupport.card("TEA SHOP", CardLabel.RED, null));
        store(TestSupport.card("BLACK COFFEE", CardLabel.RED, null));
        CardStorageActivity activity = TestSupport.startApp();
        ListView list = (ListView) activity.findViewById(R.id.lstCardList);
        long t = SystemClock.uptimeMillis();
        // A downward drag starting near the top of the list: down at y 20, a move to 80 after 50
        // ms, a move to 500 after 400 ms, then release. This pull opens the search header.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 80, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 100, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, 100, 500, 0));
        EditText search = (EditText) activity.findViewById(R.id.txtSearchKeyword);
        assertEquals(View.VISIBLE, search.getVisibility());

        // The lower-case keyword matches upper-case titles, so matching ignores case; TEA SHOP
        // drops out and the other two keep reverse-insertion order.
        search.setText("coffee");
        assertEquals(Arrays.asList("BLACK COFFEE", "COFFEE HOUSE"), titles(activity));
        // Clearing empties the field and restores all three cards, while the search header stays
        // open until the close button is pressed.
        activity.findViewById(R.id.btn_clear_search).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(3, titles(activity).size());
        activity.findViewById(R.id.btn_close_search).performClick();
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void firstStartMovesPicturesFromOldImageStorage() throws Exception {
        // A default ImageManager names the old storage directory that the app moves pictures out
        // of on its first start.
        File oldDir = new ImageManager.Builder(context).build().getStorageDirOldImplementation(context);
        File old = TestSupport.picture(oldDir, "old.jpg", Color.GREEN);
        store(TestSupport.card("OLD", CardLabel.YELLOW, old.getPath()));
        CardStorageActivity activity = TestSupport.startApp();

        // After start the front path is rewritten to the absolute path of the same file name in
        // the new directory, the old directory is gone, and Preferences records the update.
        File moved = new File(activity.getImageManager().getStorageDir(), "old.jpg");
        assertEquals(moved.getAbsolutePath(), new DAO(context).getCards().get(0).getFrontPicture());
        assertTrue(moved.exists());
        assertFalse(oldDir.exists());
        assertTrue(Preferences.isImageStorageUpdated(context));
    }

    /**
     * Returns null if the menu click did not add the form.
     */
    static CreateCardFragment openForm(CardStorageActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_create_card);
        TestSupport.settle();
        return (CreateCardFragment) activity.getSupportFragmentManager().findFragmentByTag(CreateCardFragment.tag);
    }

    static String toastText() {
        // Toasts use a custom layout, so their text is read from the lblToastText view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.lblToastText)).getText().toString();
    }

    private void store(Card card) {
        // Writes straight to the database the app will read on its next start.
        new DAO(context).insertCard(card);
    }

    private static List<String> titles(CardStorageActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.lstCardList);
        List<String> titles = new ArrayList<String>();
        // The list's adapter count includes header views, and getItemAtPosition uses the same
        // header-inclusive positions, so the loop starts past the headers; with one header and
        // three cards it reads positions 1 to 3.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            titles.add(((Card) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static Bitmap thumbnail(View row) {
        // Assumes the row's image view holds a BitmapDrawable once loaded.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivCardView)).getDrawable()).getBitmap();
    }
}
