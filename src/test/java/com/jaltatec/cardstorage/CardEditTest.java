/*
 * Robolectric tests of viewing, editing and deleting a saved card. start writes two coloured
 * pictures into the images folder and inserts a SHOP card with front, back and barcode, plus any
 * extra cards, through DAO. It then launches the app. Rows are driven by raw touch events from
 * touchRow, which reach ListGestureDetector as taps or swipes. Row arguments are list child
 * indices, and the first card row is child 1.
 */
package com.jaltatec.cardstorage;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.entities.CardLabel;
import com.jaltatec.cardstorage.persistence.DAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardEditTest {

    private CardStorageActivity activity;
    private File front;
    private File back;

    @Test
    public void tappedRowPagesCardImagesAndFavouriteIsStoredWithHintOnce() throws Exception {
        openCard();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pgrCards);
        // A card with both front and back pictures gives two pager pages.
        assertEquals(2, pager.getAdapter().getCount());
        // Pictures load asynchronously, so the test waits until both pages show a drawable.
        TestSupport.settleUntil(() -> page(pager, 0) != null && page(pager, 1) != null);
        assertTrue(page(pager, 0) instanceof BitmapDrawable && page(pager, 1) instanceof BitmapDrawable);

        View favourite = activity.findViewById(R.id.action_make_card_favorite);
        // The first favouriting shows the hint dialog. Later toggles must not show it again.
        favourite.performClick();
        assertTrue(activity.getDao().getFavouriteCards().get(0).isFavourite());
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.lbl_hint), shadowOf(hint).getTitle().toString());
        assertTrue(hint.isShowing());
        hint.dismiss();

        favourite.performClick();
        assertTrue(activity.getDao().getFavouriteCards().isEmpty());
        favourite.performClick();
        assertEquals(1, activity.getDao().getFavouriteCards().size());
        // getLatestAlertDialog still returns the dismissed hint, so "not showing" means no new
        // hint was opened.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void savedEditUpdatesListAndViewKeepsUntouchedFieldsAndDeletesUnusedPicture() throws Exception {
        openEditForm();
        EditText title = (EditText) activity.findViewById(R.id.txtCardTitle);
        assertEquals("SHOP", title.getText().toString());
        // The back image's edit button removes the back picture. After saving, its file is deleted
        // and the front file kept.
        activity.findViewById(R.id.layoutBackImageContainer).findViewById(R.id.btnEditBitmap).performClick();
        title.setText("market");
        activity.findViewById(R.id.btnCreate).performClick();
        TestSupport.settle();

        Card stored = activity.getDao().getCards().get(0);
        // The title is stored upper-cased. The label and barcode set in start are untouched by the
        // edit.
        assertEquals("MARKET", stored.getTitle());
        assertEquals(CardLabel.BLUE, stored.getLabel());
        assertEquals("12345670", stored.getBarcodeValue());
        assertNull(stored.getBackPicture());
        assertFalse(back.exists());
        assertTrue(front.exists());
        // With only the front picture left, the card view's pager has one page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pgrCards)).getAdapter().getCount());
        activity.onBackPressed();
        TestSupport.settle();
        // Back returns to the list, whose first card row now shows the new title.
        assertEquals("MARKET", ((TextView) list().getChildAt(1).findViewById(R.id.lblCardTitle)).getText().toString());
    }

    @Test
    public void backFromRefusedEditRestoresTheCard() throws Exception {
        openEditForm();
        // Changes are made, but saving is refused because the title is empty. Back then discards
        // them, and the card shows both pictures again with its old fields stored.
        activity.findViewById(R.id.layoutFrontImageContainer).findViewById(R.id.btnEditBitmap).performClick();
        ((EditText) activity.findViewById(R.id.txtCardTitle)).setText("");
        ((EditText) activity.findViewById(R.id.txtCardDesc)).setText("new");
        activity.findViewById(R.id.rbRed).performClick();
        activity.findViewById(R.id.btnCreate).performClick();
        assertEquals(activity.getString(R.string.error_card_title_is_empty_), CardListTest.toastText());
        activity.onBackPressed();
        TestSupport.settle();

        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pgrCards)).getAdapter().getCount());
        activity.findViewById(R.id.action_make_card_favorite).performClick();
        Card stored = activity.getDao().getCards().get(0);
        assertEquals("SHOP", stored.getTitle());
        assertEquals("shop", stored.getDescription());
        assertEquals(CardLabel.BLUE, stored.getLabel());
    }

    @Test
    public void deleteFromEditFormRemovesCard() throws Exception {
        openEditForm();
        activity.findViewById(R.id.btnDelete).performClick();
        // Option one on the confirmation dialog confirms the deletion.
        CardPhotoTest.choose(activity, R.id.btnSelectActionOptionOne);

        assertTrue(activity.getDao().getCards().isEmpty());
        assertEquals(0, rows());
        // With no cards left, the list shows its empty-state image.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_list_stub_image).getVisibility());
    }

    @Test
    public void swipedRowDeleteIconAsksAndDeletesOnlyOnYes() throws Exception {
        start("CAFE");
        swipeRowAndTapDelete(2);
        // Option two declines, so both cards and both rows remain.
        CardPhotoTest.choose(activity, R.id.btnSelectActionOptionTwo);
        assertEquals(2, activity.getDao().getCards().size());
        assertEquals(2, rows());

        swipeRowAndTapDelete(2);
        CardPhotoTest.choose(activity, R.id.btnSelectActionOptionOne);
        List<Card> cards = activity.getDao().getCards();
        assertEquals(1, cards.size());
        // The swiped row held SHOP, so only CAFE is left, both stored and shown.
        assertEquals("CAFE", cards.get(0).getTitle());
        assertEquals(1, rows());
        assertEquals("CAFE", ((TextView) list().getChildAt(1).findViewById(R.id.lblCardTitle)).getText().toString());
    }

    private void start(String... otherTitles) throws Exception {
        File images = new File(RuntimeEnvironment.getApplication().getFilesDir(), "images");
        front = TestSupport.picture(images, "front.jpg", Color.RED);
        back = TestSupport.picture(images, "back.jpg", Color.BLUE);
        // The pictures are real files so the pager can decode them and the tests can check which
        // file is deleted.
        Card card = TestSupport.card("SHOP", CardLabel.BLUE, front.getPath());
        card.setBackPicture(back.getPath());
        card.setBarcodeValue("12345670");
        DAO dao = new DAO(RuntimeEnvironment.getApplication());
        dao.insertCard(card);
        for (String title : otherTitles) {
            dao.insertCard(TestSupport.card(title, CardLabel.BLUE, front.getPath()));
        }
        activity = TestSupport.startApp();
    }

    private void openCard() throws Exception {
        start();
        // A down and an up at the same point with no move in between read as a single tap, which
        // opens the card.
        touchRow(1, MotionEvent.ACTION_DOWN, 0);
        touchRow(1, MotionEvent.ACTION_UP, 0);
        TestSupport.settle();
    }

    private void openEditForm() throws Exception {
        openCard();
        shadowOf(activity).clickMenuItem(R.id.action_edit_card);
        TestSupport.settle();
    }

    private void swipeRowAndTapDelete(int row) {
        touchRow(row, MotionEvent.ACTION_DOWN, 0);
        // The gesture moves 200 px to the right within 40 ms, a fast horizontal fling past
        // ListGestureDetector's swipe threshold.
        touchRow(row, MotionEvent.ACTION_MOVE, 100);
        touchRow(row, MotionEvent.ACTION_UP, 200);
        TestSupport.settle();
        // The swipe reveals the row's delete icon, which is then tapped to bring up the
        // confirmation.
        list().getChildAt(row).findViewById(R.id.image_delete_card).performClick();
    }

    /** Touches the row at its thumbnail, over the delete icon that lies under the row's left edge. */
    private void touchRow(int row, int action, int dx) {
        View view = list().getChildAt(row);
        // Event time grows with dx, plus 20 ms on ACTION_UP: down at 1000, the move at 1010 and
        // the up at 1040. x starts at 10 px plus dx, and y is the row's vertical middle.
        MotionEvent event = MotionEvent.obtain(1000, 1000 + dx / 10 + (action == MotionEvent.ACTION_UP ? 20 : 0), action,
                10 + dx, view.getTop() + view.getHeight() / 2, 0);
        list().dispatchTouchEvent(event);
        event.recycle();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.lstCardList);
    }

    private int rows() {
        // Counts card rows only, without the list's header views.
        return list().getCount() - list().getHeaderViewsCount();
    }

    private static Drawable page(ViewPager pager, int index) {
        // Reads the image view inside the pager's child. The drawable is null until its picture
        // has loaded.
        return ((ImageView) pager.getChildAt(index).findViewById(R.id.ivCardImage)).getDrawable();
    }
}
