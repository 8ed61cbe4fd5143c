/*
 * Shows the stored cards in a gesture-aware list, with a colour-marker filter, a sort choice kept
 * between sessions, and a placeholder image when there are no cards. onCreateView loads the cards
 * from the DAO into a CardAdapter. Touches on the list go through a GestureDetector to an
 * ItemListHandlerImpl, whose callbacks send swipes, clicks and menu actions back to the adapter or
 * to this fragment. The CardSetChangeListener callbacks keep the adapter in step with cards
 * created, edited or deleted elsewhere; creation, deletion and reload also refresh the
 * placeholder. The sort mode is stored by name in a private SharedPreferences file and restored
 * when the options menu is built.
 */
package com.jaltatec.cardstorage.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.adapters.CardAdapter;
import com.jaltatec.cardstorage.adapters.SortSpinnerAdapter;
import com.jaltatec.cardstorage.custom.CardListView;
import com.jaltatec.cardstorage.custom.ItemListHandlerImpl;
import com.jaltatec.cardstorage.custom.ListGestureDetector;
import com.jaltatec.cardstorage.dialogs.SelectOptionDialog;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.entities.CardLabel;
import com.jaltatec.cardstorage.interfaces.CardSetChangeListener;

import java.util.List;

public class CardListFragment extends DataFragment implements CardSetChangeListener,
		RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

	public static final String tag = CardListFragment.class.getSimpleName();

	/**
	 * PREFERENCES is the file name and DEF_SORT the key; together they hold the sort mode name
	 * written by saveSortSettings and read by getSortSettings.
	 */
	private final String PREFERENCES = "prefs";
	private final String DEF_SORT = "sort";
	private ListView cardList;
	private RadioGroup markerGroup;
	private CardAdapter adapter;
	private ImageView imageNoCards;
	private GestureDetector gestureDetector;

	private ItemListHandlerImpl itemListHandler;

	public CardListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.cards_list, null);

		// Cards are read from the DAO each time the view is created, and a new adapter is built
		// for them below.
		List<Card> cards = getDAO().getCards();

		imageNoCards = (ImageView) view
				.findViewById(R.id.card_list_stub_image);

		//instantiate our gesture-aware listview
		cardList = (CardListView) view.findViewById(R.id.lstCardList);
		itemListHandler = new ItemListHandlerImpl(cardList) {
			@Override
			public void onItemSwiped(boolean isRight, int position) {
				adapter.onItemSwiped(position, isRight);
			}

			@Override
			public void onItemClicked(int position) {
				// A click whose position minus one equals the adapter's delete-mode position only
				// cancels delete mode. For example, with delete mode at 2, a click at 3 just
				// clears it, while a click at 5 opens the card.
				if (adapter.getPositionInDeleteMode() != position - 1) {
					showCardView(position);
				} else {
					adapter.skipDeleteModeSelection();
				}
			}

			@Override
			public void onItemMenuAction(int position, String menuAction) {
				if (menuAction.equals(CardAdapter.ACTION_DELETE)) {
					deleteCard(position);
				}
			}
		};

		// The adapter gets the handler so its item views can report menu actions such as
		// ACTION_DELETE back through onItemMenuAction.
		adapter = new CardAdapter(getImageManager(), getActivity(),
				itemListHandler);
		adapter.addCards(cards);
        // This must run after addCards so that the unfiltered count includes the loaded cards.
        showOrHideNoCardsStub();
        // The touchListener field is built when the fragment is constructed, but it reads
        // gestureDetector only when a touch arrives, so the detector must exist before the list
        // can receive events.
        gestureDetector = new GestureDetector(getActivity(), new ListGestureDetector(getResources().getDisplayMetrics(), itemListHandler));
		cardList.setAdapter(adapter);
		// onTouch returns the detector's result, so events the detector consumes do not reach the
		// ListView's own handling.
		cardList.setOnTouchListener(touchListener);

		markerGroup = (RadioGroup) view.findViewById(R.id.rgMarkers);
		markerGroup.setOnCheckedChangeListener(this);
		// The listener is attached first, so if blue is not already checked this call runs
		// onCheckedChanged, which clears the filter.
		markerGroup.check(R.id.rbBlue);

		setHasOptionsMenu(true);

		return view;
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {		
			return gestureDetector.onTouchEvent(event);
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Any items already in the menu are removed so that only this fragment's menu is shown.
		menu.clear();
		inflater.inflate(R.menu.card_storage, menu);

		MenuItem menuSorting = menu.findItem(R.id.action_change_sorting);
		SortSpinnerAdapter spinnerAdapter = new SortSpinnerAdapter();
		Spinner sortSpinner = (Spinner) menuSorting.getActionView()
				.findViewById(R.id.spinnerSort);
		sortSpinner.setAdapter(spinnerAdapter);
		sortSpinner.setOnItemSelectedListener(this);

		String storedSort = getSortSettings();
		CardAdapter.CardSortMode sortMode = CardAdapter.CardSortMode.getSortTypeByName(storedSort);

		// The enum ordinal is used as the spinner position. The SortSpinnerAdapter's item order
		// must therefore match CardSortMode's declaration order, because onItemSelected casts the
		// item at that position back to CardSortMode.
		sortSpinner.setSelection(sortMode.ordinal());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int menuItemId = item.getItemId();

		switch (menuItemId) {
		case R.id.action_create_card:
			showNewCardFragment();
			break;
		case R.id.action_sync:
			getMainActivity().onSyncRequest();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	public String getSortSettings() {
		// If no sort has been saved yet, DATE_DESC is used.
		return getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(
				DEF_SORT, CardAdapter.CardSortMode.DATE_DESC.toString());
	}

	private void showNewCardFragment() {
		adapter.skipDeleteModeSelection();

		getMainActivity().createNewCard();
	}

	private void showCardView(int position) {
		adapter.skipDeleteModeSelection();

		Card selectedCard = (Card) cardList.getItemAtPosition(position);
		openCardViewFragment(selectedCard);
	}

	@Override
	public void onPause() {
		super.onPause();

		adapter.skipDeleteModeSelection();
	}

	@Override
	public void onCardCreated(Card newCard) {
		adapter.addCard(newCard);
		showOrHideNoCardsStub();
	}

	@Override
	public void onCardEdited(Card editedCard) {
		adapter.editCard(editedCard);
	}

	@Override
	public void onCardDeleted(Card deletedCard) {
		adapter.deleteCard(deletedCard);
		showOrHideNoCardsStub();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		CardLabel label = CardLabel.getLabelByButtonId(checkedId);
		// BLUE is the "show all" marker and becomes a null filter; any other label filters the
		// list to that label.
		CardLabel filter = label == CardLabel.BLUE ? null : label;
		adapter.applyFilter(filter);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		CardAdapter.CardSortMode selectedSort = (CardAdapter.CardSortMode) parent
				.getItemAtPosition(position);
		// The mode is turned into its name so that sorting and saving use the same name-based
		// lookup as the restore path in onCreateOptionsMenu.
		String sortString = selectedSort.toString();
		sortCards(sortString);
		saveSortSettings(sortString);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// leave sort mode unchanged
	}

	private void sortCards(String newSort) {
		CardAdapter.CardSortMode selectedSort = CardAdapter.CardSortMode.getSortTypeByName(newSort);
		adapter.applySort(selectedSort);
	}

	private void saveSortSettings(String sort) {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(DEF_SORT, sort);
		editor.apply();
	}

	/**
	 * Shows empty list stub if there is no card saved. And hides empty list
	 * stub if there is any saved card.
	 */
	private void showOrHideNoCardsStub() {
		// The unfiltered count is used so that a filter which hides every card does not bring up
		// the placeholder. The stub is hidden only while it is visible, which avoids resetting its
		// listener again and again.
		if (adapter.getCountUnfiltered() == 0) {
			showNoCardsStub();
		} else if (adapter.getCountUnfiltered() > 0
				&& imageNoCards.getVisibility() == View.VISIBLE) {
			hideNoCardsStub();
		}

	}

	private void showNoCardsStub() {
		imageNoCards.setVisibility(View.VISIBLE);

		// While the placeholder is shown, tapping it starts card creation.
		imageNoCards.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showNewCardFragment();
			}
		});
	}

	private void hideNoCardsStub() {
		imageNoCards.setVisibility(View.GONE);
		imageNoCards.setOnClickListener(null);
	}

	/**
	 * The position is captured now, but the card is taken from the adapter only if the user
	 * confirms. Option one deletes it through the DAO and passes it to alarmCardDeleted; option
	 * two just leaves delete mode.
	 */
	private void deleteCard(final int position) {
		SelectOptionDialog confirmDeleteDialog = SelectOptionDialog
				.createInstance(R.string.dialog_confirm_card_delete,
						R.string.btn_accept_delete, R.string.btn_cancel_delete);
		confirmDeleteDialog
				.setOptionDialogListener(new SelectOptionDialog.OptionDialogListener() {

					@Override
					public void optionTwoSelected() {
						adapter.skipDeleteModeSelection();
					}

					@Override
					public void optionOneSelected() {
						Card deletedCard = adapter.getItem(position);
						getDAO().deleteCard(deletedCard);
						alarmCardDeleted(deletedCard);
						adapter.skipDeleteModeSelection();
					}
				});
		confirmDeleteDialog.show(getActivity().getSupportFragmentManager(),
				confirmDeleteDialog.getClass().getSimpleName());
	}

	public CardAdapter getAdapter() {
		return adapter;
	}

	/**
	 * The marker is reset to blue first, so the reloaded cards replace the adapter contents with
	 * no filter applied; the placeholder is then updated to match the new count.
	 */
	public void reloadCardsList() {

        //reset marker checked label
        markerGroup.check(R.id.rbBlue);

		List<Card> cards = getDAO().getCards();

		adapter.replaceAll(cards);

        showOrHideNoCardsStub();
	}


}
