/*
 * Displays one card's images in a ViewPager and lets the user mark the card as a favourite from
 * the action bar. createInstance builds the fragment arguments: the card is stored as a
 * Serializable, together with a flag that decides whether the options menu is shown, and
 * onCreateView reads both. If the card is missing, or is deleted while shown, the fragment asks
 * the main activity to remove it. Toggling the favourite checkbox saves the card through the DAO
 * and tells the home-screen widgets to reload. The first time a card is marked favourite, a hint
 * about widgets is shown once and recorded in preferences.
 */
package com.jaltatec.cardstorage.fragments;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.adapters.CardPagerAdapter;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.interfaces.CardSetChangeListener;
import com.jaltatec.cardstorage.util.EnvHelper;
import com.jaltatec.cardstorage.widget.CardWidgetProvider;

@SuppressLint("NewApi")
public class CardViewFragment extends DataFragment implements
		CardSetChangeListener, CompoundButton.OnCheckedChangeListener {

	private static final String PREFERENCES_WIDGET_HINT = "widget_hint";

	private Card mCard;
	private CheckBox mCheckCardFavourite;
	private ViewPager mPagerCardImages;

	/**
	 * This variant shows no options menu.
	 */
	public static CardViewFragment createInstance(Card card) {
		return createInstance(card, false);
	}

	public static CardViewFragment createInstance(Card card,
			boolean hasOptionMenu) {
		Bundle fragmentParams = new Bundle();
		fragmentParams.putSerializable(ATTRIBUTE_CARD, card);
		fragmentParams.putBoolean(ATTRIBUTE_SHOW_OPTIONS_MENU, hasOptionMenu);
		CardViewFragment fragment = new CardViewFragment();
		fragment.setArguments(fragmentParams);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Bundle fragmentParams = getArguments();
		boolean showOptionsMenu = fragmentParams.getBoolean(
				ATTRIBUTE_SHOW_OPTIONS_MENU, false);
		mCard = (Card) fragmentParams.getSerializable(ATTRIBUTE_CARD);

		setHasOptionsMenu(showOptionsMenu);

		View view = inflater.inflate(R.layout.card_view, null);

		mPagerCardImages = (ViewPager) view.findViewById(R.id.pgrCards);
		setCardImagesAdapter();

		// mCheckCardFavourite is set only in onCreateOptionsMenu, so this call has an effect only
		// if the checkbox already exists.
		setFavouriteButtonState();

		return view;

	}

	@Override
	public void onDestroyView() {
		mPagerCardImages.setAdapter(null);
		super.onDestroyView();
	}

	private void setCardImagesAdapter() {
		if (mCard != null) {
			CardPagerAdapter adapter = new CardPagerAdapter(mCard,
					getImageManager());
			mPagerCardImages.setAdapter(adapter);
		} else {
			// With no card there is nothing to page through, so the fragment removes itself
			// instead of setting an adapter.
			closeSelf();
		}
	}

	private void runEditCardFragment() {
		getMainActivity().editCard(mCard);
	}

	@Override
	public void onCardEdited(Card editedCard) {
		mCard = editedCard;
		// A new pager adapter is built from the edited card and replaces the old one.
		setCardImagesAdapter();
	}

	@Override
	public void onCardDeleted(Card deletedCard) {
		closeSelf();
	}

	private void setFavouriteButtonState() {
		// Both checks are needed: mCard can be null, and the checkbox exists only on API 11 and
		// above, after the menu has been created.
		if (mCard != null && mCheckCardFavourite != null)
			mCheckCardFavourite.setChecked(mCard.isFavourite());
	}

	private void closeSelf() {
		getMainActivity().removeFragment(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.card_view, menu);

		// add custom view for action bar only if the app works on api level 11
		// and above
		if (EnvHelper.isApi11Supported()) {
			MenuItem itemMakeFavorite = menu
					.findItem(R.id.action_make_card_favorite);
			// The action view of this menu item is expected to be a CheckBox.
			mCheckCardFavourite = (CheckBox) itemMakeFavorite.getActionView();
			// The checked state is set before the listener, so the initial setChecked does not
			// reach onCheckedChanged, which saves the card and notifies widgets.
			setFavouriteButtonState();
			mCheckCardFavourite.setOnCheckedChangeListener(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.action_edit_card:
			runEditCardFragment();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// mCard is changed in place and then written back through updateCard.
		mCard.setFavourite(isChecked);
		getDAO().updateCard(mCard);

		// notify widgets of data changes
		notifyWidgetDatasetChanged();

		// check if user should be hinted about widget usage
		if (isChecked) {
			checkIfWidgetHintNeedToShow();
		}
	}

	/**
	 * Tells widgets showing cards that they should reload data
	 */
	private void notifyWidgetDatasetChanged() {
		AppWidgetManager widgetManager = AppWidgetManager
				.getInstance(getActivity());
		ComponentName cardsWidget = new ComponentName(getActivity(),
				CardWidgetProvider.class);
		// The IDs of every CardWidgetProvider instance are collected, and for each one the stack
		// view widgets_stack is told to reload its data.
		int[] widgetIds = widgetManager.getAppWidgetIds(cardsWidget);
		widgetManager.notifyAppWidgetViewDataChanged(widgetIds,
				R.id.widgets_stack);
	}

	/**
	 * Show hint about widget usage if hint is not showed before
	 */
	private void checkIfWidgetHintNeedToShow() {
		// The flag defaults to false and is set to true right after the first hint, so later
		// favourites skip the dialog.
		boolean didWidgetHintShowed = getPreferences().getBoolean(
				PREFERENCES_WIDGET_HINT, false);
		if (!didWidgetHintShowed) {
			showMessageDialog(R.string.lbl_hint, R.string.hint_use_widget);
			markWidgetHintAsShowed();
		}
	}

	private void markWidgetHintAsShowed() {
		SharedPreferences.Editor preferencesEditor = getPreferences().edit();
		preferencesEditor.putBoolean(PREFERENCES_WIDGET_HINT, true);
		preferencesEditor.apply();
	}

}
