/*
 * Tests the favourites widget and the single card screen it opens, all inside one Robolectric
 * process. Each test stores cards through the DAO, each with a red front picture and a blue back
 * picture. addWidget then creates the widget through the host shadow and runs StackWidgetService's
 * factory by hand, from onCreate to onDataSetChanged. It wires that factory into the StackView
 * through a plain adapter and lays the widget out at a fixed size. Clicks go through performClick,
 * followed by settle and a fresh layout. Results are read from the widget's views and from the
 * activities the application was asked to start.
 */
package com.jaltatec.cardstorage;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.StackView;

import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.entities.CardLabel;
import com.jaltatec.cardstorage.fragments.CardViewFragment;
import com.jaltatec.cardstorage.persistence.DAO;
import com.jaltatec.cardstorage.widget.CardWidgetProvider;
import com.jaltatec.cardstorage.widget.StackWidgetService;
import com.jaltatec.cardstorage.widget.WidgetViewReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 15 (the widget) and 16 (the single card screen), then the widget's navigation and visibility rules.
 * The home screen is Robolectric's widget host; HomeScreen adds the partial updates it leaves out, and the stack
 * is filled from StackWidgetService's factory, as a launcher's RemoteViewsAdapter does. Native graphics give
 * real pixels, so the shown picture can be told from the card's others.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplies the partial update onto the same view that getViewFor hands out, so the
            // `widget` a test holds shows the changed visibilities and not a copy.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * Set in setUp and addWidget. Each test gets a fresh set, so nothing carries over between
     * tests.
     */
    private Application app;
    private DAO dao;
    private View widget;
    private StackView stack;
    private RemoteViewsService.RemoteViewsFactory factory;

    @Before
    public void setUp() {
        // Starting the main activity and settling its background work comes first; the DAO below
        // is then opened on the same application.
        TestSupport.startApp();
        app = RuntimeEnvironment.getApplication();
        dao = new DAO(app);
    }

    /**
     * Pictures are named after the title, so titles within one test must differ or the files
     * overwrite each other. The id returned by insertCard is written back so tests can compare it
     * with the CARD_ID extra of started intents.
     */
    private Card store(String title, boolean favourite) throws Exception {
        Card card = TestSupport.card(title, CardLabel.RED, TestSupport.picture(app.getFilesDir(), title + "_front.jpg", Color.RED).getPath());
        card.setBackPicture(TestSupport.picture(app.getFilesDir(), title + "_back.jpg", Color.BLUE).getPath());
        card.setFavourite(favourite);
        card.setId(dao.insertCard(card));
        return card;
    }

    /** The home screen adds the widget and binds StackWidgetService for its stack. */
    private void addWidget() {
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is created with the real layout, and the provider fills it, before the stack
        // gets any adapter.
        int widgetId = host.createWidget(CardWidgetProvider.class, R.layout.widget_layout);
        widget = host.getViewFor(widgetId);
        stack = (StackView) widget.findViewById(R.id.widgets_stack);
        // The widget id goes in the service intent as a launcher's would, so the factory can tell
        // which widget it serves.
        Intent serviceIntent = new Intent(app, StackWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        factory = Robolectric.buildService(StackWidgetService.class, serviceIntent).create().get().onGetViewFactory(serviceIntent);
        // onCreate, then onDataSetChanged through reload, must run before the adapter is set.
        // Otherwise getCount reads a factory that has not yet loaded the favourites.
        factory.onCreate();
        reload();
        stack.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return factory.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews item = factory.getViewAt(position);
                // This flag is what a launcher's adapter sets on each item, so the item's click
                // fill-in intents are handled as a collection child's.
                item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return item.apply(parent.getContext(), parent);
            }
        });
        // Without a measure and layout pass the StackView adds no children, and getCurrentView
        // would have nothing to return.
        layout();
    }

    /** What the host does on binding the service and when the app reports changed data. */
    private void reload() {
        factory.onDataSetChanged();
        TestSupport.settle();
    }

    private void layout() {
        // The fixed 500 x 320 size keeps every test's layout the same, whatever the default screen
        // is.
        widget.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 500, 320);
        TestSupport.settle();
    }

    /**
     * A click can change the displayed child or the visibilities. Laying out again afterwards
     * makes the stack attach the view for the new current item.
     */
    private void click(View view) {
        view.performClick();
        TestSupport.settle();
        layout();
    }

    /**
     * The image view of the item the stack currently shows, which is the one a click would open.
     */
    private View shownCard() {
        return stack.getCurrentView().findViewById(R.id.image_widget_card);
    }

    private int visibility(int id) {
        return widget.findViewById(id).getVisibility();
    }

    @Test
    public void widgetShowsFavouritesNavigatesAndOpensTheCard() throws Exception {
        Card first = store("First", true);
        store("Other", false);
        Card second = store("Second", true);
        store("Third", true);
        addWidget();

        // Three, not four: "Other" is not a favourite, so the factory leaves it out.
        assertEquals(3, stack.getCount());
        assertEquals(View.VISIBLE, visibility(R.id.widgetBtnNext));
        assertEquals(View.VISIBLE, visibility(R.id.widget_stripe));
        // (100, 63) is the centre of the 200 x 126 picture that TestSupport.picture writes. A red
        // centre proves the front picture is shown, not the blue back. The loose bounds allow for
        // JPEG compression shifting the channel values.
        int pixel = ((BitmapDrawable) ((ImageView) shownCard()).getDrawable()).getBitmap().getPixel(100, 63);
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60);

        click(widget.findViewById(R.id.widgetBtnNext));
        // Favourites keep insertion order: First, Second, Third. Next from child 0 gives child 1,
        // which is Second, as the next assert checks.
        assertEquals(1, stack.getDisplayedChild());
        click(shownCard());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CardViewActivity.class.getName(), opened.getComponent().getClassName());
        // -1 is the default for a missing extra, so a click that started the activity without a
        // card id fails here.
        assertEquals(second.getId(), opened.getLongExtra(CardWidgetProvider.CARD_ID, -1));

        // Prev from child 1 returns to child 0, so the click must open First.
        click(widget.findViewById(R.id.widgetBtnPrev));
        click(shownCard());
        assertEquals(first.getId(), shadowOf(app).getNextStartedActivity().getLongExtra(CardWidgetProvider.CARD_ID, -1));
    }

    @Test
    public void emptyWidgetOpensTheApp() throws Exception {
        // A store with no favourites leaves the stack empty, so the widget shows its empty view.
        store("Plain", false);
        addWidget();

        assertEquals(View.VISIBLE, visibility(R.id.empty_view));
        click(widget.findViewById(R.id.empty_view));
        assertEquals(CardStorageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardScreenShowsTheClickedCard() throws Exception {
        Card card = store("Shown", true);
        // The broadcast names WidgetViewReceiver explicitly, so it reaches the app's receiver
        // without any intent filter. The activity start it makes is then captured and replayed.
        app.sendBroadcast(new Intent(CardWidgetProvider.ACTION_ON_WIDGET_CLICK).setClass(app, WidgetViewReceiver.class)
                .putExtra(CardWidgetProvider.CARD_ID, card.getId()));
        TestSupport.settle();
        Intent opened = shadowOf(app).getNextStartedActivity();

        CardViewActivity activity = Robolectric.buildActivity(CardViewActivity.class, opened).setup().get();
        TestSupport.settle();
        CardViewFragment fragment = (CardViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.pgrCards);
        // Two pages, because store gave the card both a front and a back picture.
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(((ImageView) pager.findViewById(R.id.ivCardImage)).getDrawable());
    }

    @Test
    public void cardScreenClosesForUnknownCard() {
        // No card is stored in this test, so id 42 matches none.
        Intent intent = new Intent(app, CardViewActivity.class).putExtra(CardWidgetProvider.CARD_ID, 42L);
        assertTrue(Robolectric.buildActivity(CardViewActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void navigationForTwoOrMoreStripeForOneOrMore() throws Exception {
        Card one = store("One", true);
        Card two = store("Two", true);
        addWidget();
        assertEquals(View.VISIBLE, visibility(R.id.widgetBtnPrev));
        assertEquals(View.VISIBLE, visibility(R.id.widget_stripe));

        // Walks the favourite count from 2 to 1 to 0. With one favourite both navigation buttons
        // go but the stripe stays; with none the stripe goes too.
        two.setFavourite(false);
        dao.updateCard(two);
        reload();
        assertEquals(View.GONE, visibility(R.id.widgetBtnNext));
        assertEquals(View.GONE, visibility(R.id.widgetBtnPrev));
        assertEquals(View.VISIBLE, visibility(R.id.widget_stripe));

        one.setFavourite(false);
        dao.updateCard(one);
        reload();
        assertEquals(View.GONE, visibility(R.id.widgetBtnNext));
        assertEquals(View.GONE, visibility(R.id.widget_stripe));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownNavigationIdThrows() {
        // widget_stripe is a real view id but not one of the navigation buttons, so onReceive must
        // reject it.
        Intent intent = new Intent(CardWidgetProvider.ACTION_NAVIGATE).putExtra(CardWidgetProvider.EXTRA_NAVIGATION_ID, R.id.widget_stripe);
        new CardWidgetProvider().onReceive(app, intent);
    }
}
