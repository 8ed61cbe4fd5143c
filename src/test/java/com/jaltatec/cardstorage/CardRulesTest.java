/*
 * Form tests go through the activity and CardListTest's shared helpers, then read results back
 * through DAO. Adapter and comparator tests build cards in memory with fixed ids and no pictures,
 * so only titles, labels and ids matter there. CardAdapter keeps its label filter, text filter and
 * sort mode between calls, so each assertion sees all three combined. The upgrade test writes a
 * version-1 database file by hand before any DAO opens it, making the first DAO the one that
 * upgrades it.
 */
package com.jaltatec.cardstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.jaltatec.cardstorage.adapters.CardAdapter;
import com.jaltatec.cardstorage.adapters.CardAdapter.CardSortMode;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.entities.CardLabel;
import com.jaltatec.cardstorage.fragments.CreateCardFragment;
import com.jaltatec.cardstorage.persistence.DAO;
import com.jaltatec.cardstorage.util.CardComparators;
import com.jaltatec.imagemanager.ImageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;

/** Rules the card jobs rest on: the card form's checks, sort and filter order, the database upgrade. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formTrimsAndUpperCasesTitleLowerCasesDescriptionAndDefaultsToYellow() throws Exception {
        CardStorageActivity activity = TestSupport.startApp();
        CreateCardFragment form = CardListTest.openForm(activity);
        // The title '  coffee house ' trims and upper-cases to COFFEE HOUSE, and ' Fresh BEANS '
        // trims and lower-cases to fresh beans; no label button is pressed.
        fill(form, "  coffee house ", " Fresh BEANS ");
        File front = TestSupport.picture(activity.getImageManager().getStorageDir(), "f.jpg", Color.BLUE);
        // Hands the form a front photo directly so its photo check passes.
        form.onCompressedSuccessfully(front.getPath(), "FRONT");
        form.getView().findViewById(R.id.btnCreate).performClick();

        Card stored = new DAO(context).getCards().get(0);
        assertEquals("COFFEE HOUSE", stored.getTitle());
        assertEquals("fresh beans", stored.getDescription());
        assertEquals(CardLabel.YELLOW, stored.getLabel());
    }

    @Test
    public void formRejectsEmptyTitleAndMissingPhoto() {
        CardStorageActivity activity = TestSupport.startApp();
        CreateCardFragment form = CardListTest.openForm(activity);
        View create = form.getView().findViewById(R.id.btnCreate);
        // A title of only spaces is empty once trimmed; with title and photo both missing, the
        // title error is the one shown, so the title is checked first.
        fill(form, "   ", "desc");
        create.performClick();
        assertEquals(activity.getString(R.string.error_card_title_is_empty_), CardListTest.toastText());

        // With a title but no photo the second check fails; nothing is stored and the form stays
        // open.
        fill(form, "SHOP", "desc");
        create.performClick();
        assertEquals(activity.getString(R.string.error_no_card_photo), CardListTest.toastText());
        assertTrue(new DAO(context).getCards().isEmpty());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CreateCardFragment.tag));
    }

    @Test
    public void adapterFiltersByLabelThenTextThenSorts() {
        CardAdapter adapter = new CardAdapter(new ImageManager.Builder(context).build(), context, null);
        adapter.addCards(Arrays.asList(card(1, "CAFE NORD", CardLabel.RED), card(2, "BAKERY", CardLabel.RED),
                card(3, "BAR CAFE", CardLabel.RED), card(4, "CAFE ROUGE", CardLabel.YELLOW)));
        // Trace: RED keeps cards 1 to 3, 'cafe' then drops BAKERY, and NAME_DESC puts CAFE NORD
        // before BAR CAFE.
        adapter.applyFilter(CardLabel.RED);
        adapter.applyTextFilter("cafe", Locale.ENGLISH);
        adapter.applySort(CardSortMode.NAME_DESC);
        assertEquals(Arrays.asList("CAFE NORD", "BAR CAFE"), titles(adapter));

        // Changing the sort keeps both filters; DATE_DESC puts card 3 ahead of card 1.
        adapter.applySort(CardSortMode.DATE_DESC);
        assertEquals(Arrays.asList("BAR CAFE", "CAFE NORD"), titles(adapter));
        // A null label clears only the label filter; 'cafe' still holds, so CAFE ROUGE (card 4)
        // returns while BAKERY stays out.
        adapter.applyFilter(null);
        assertEquals(Arrays.asList("CAFE ROUGE", "BAR CAFE", "CAFE NORD"), titles(adapter));
        // An empty keyword clears the text filter too, so DATE_ASC lists all four cards, 1 to 4.
        adapter.applyTextFilter("", Locale.ENGLISH);
        adapter.applySort(CardSortMode.DATE_ASC);
        assertEquals(Arrays.asList("CAFE NORD", "BAKERY", "BAR CAFE", "CAFE ROUGE"), titles(adapter));
    }

    @Test
    public void nameSortIgnoresCase() {
        Card apple = card(1, "apple", CardLabel.RED);
        Card banana = card(2, "BANANA", CardLabel.RED);
        // A plain String comparison would put BANANA first, since 'B' (66) sorts before 'a' (97);
        // apple coming first in ascending order shows case is ignored.
        assertTrue(CardComparators.get(CardSortMode.NAME_ASC).compare(apple, banana) < 0);
        assertTrue(CardComparators.get(CardSortMode.NAME_DESC).compare(apple, banana) > 0);
    }

    @Test
    public void version1DatabaseIsUpgradedForBarcodeValueAndFavourite() {
        // Creates the app's database file 'csdb' directly, before any DAO touches it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("csdb"), null);
        // The version-1 shape of the table, with no favourite column.
        db.execSQL("CREATE TABLE cards(id integer primary key autoincrement, title text not null, description text, "
                + "label integer not null, front text, back text, barcode text)");
        ContentValues old = new ContentValues();
        old.put("title", "OLD");
        // The label is stored as the raw number 2, which must read back as RED.
        old.put("label", 2);
        db.insert("cards", null, old);
        // Marks the file as version 1 so the DAO that opens it next runs its upgrade.
        db.setVersion(1);
        db.close();

        DAO dao = new DAO(context);
        Card oldCard = dao.getCards().get(0);
        assertEquals("OLD", oldCard.getTitle());
        assertEquals(CardLabel.RED, oldCard.getLabel());
        // The upgraded row has no barcode value and is not a favourite.
        assertNull(oldCard.getBarcodeValue());
        assertFalse(oldCard.isFavourite());

        // A new card then round-trips both new fields, and it is the only favourite.
        Card card = TestSupport.card("NEW", CardLabel.VIOLET, "/new.jpg");
        card.setBarcodeValue("4006381333931");
        card.setFavourite(true);
        long id = dao.insertCard(card);
        Card read = dao.getCardById(id);
        assertEquals("4006381333931", read.getBarcodeValue());
        assertTrue(read.isFavourite());
        assertEquals(1, dao.getFavouriteCards().size());
    }

    private static void fill(CreateCardFragment form, String title, String description) {
        ((EditText) form.getView().findViewById(R.id.txtCardTitle)).setText(title);
        ((EditText) form.getView().findViewById(R.id.txtCardDesc)).setText(description);
    }

    private static Card card(long id, String title, CardLabel label) {
        Card card = TestSupport.card(title, label, null);
        // Fixed ids give the adapter test a known order, which its DATE sorts follow from 1 to 4.
        card.setId(id);
        return card;
    }

    private static List<String> titles(CardAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        // This adapter has no header views, so positions start at 0.
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        return titles;
    }
}
