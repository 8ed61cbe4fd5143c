/*
 * Backs the card list. It keeps every card in one list and rebuilds a second, displayed list from
 * it each time cards or filters change: label filter first, then title text filter, then the
 * chosen sort. Each row shows the title, description and label marker, plus a stub bitmap that is
 * replaced by the card's first image once the ImageManager loads it. A right swipe puts one row
 * into delete mode, sliding it aside to reveal a delete icon whose click reaches the
 * ItemListHandler as ACTION_DELETE.
 */
package com.jaltatec.cardstorage.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.entities.Card;
import com.jaltatec.cardstorage.entities.CardLabel;
import com.jaltatec.cardstorage.fragments.CreateCardFragment;
import com.jaltatec.cardstorage.interfaces.ItemListHandler;
import com.jaltatec.cardstorage.util.CardComparators;
import com.jaltatec.cardstorage.util.EnvHelper;
import com.jaltatec.imagemanager.DownloadTask;
import com.jaltatec.imagemanager.ImageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CardAdapter extends BaseAdapter {

	/**
	 * Each sort mode pairs an arrow drawable with a label string; the two date modes share one
	 * label, as do the two name modes, and differ only in the arrow.
	 */
	public enum CardSortMode {
		DATE_ASC(R.drawable.arrow_down, R.string.lbl_sort_date),
		DATE_DESC(R.drawable.arrow_up, R.string.lbl_sort_date),

		NAME_ASC(R.drawable.arrow_down, R.string.lbl_sort_name),
		NAME_DESC(R.drawable.arrow_up, R.string.lbl_sort_name);

		private int drawable;
		private int parameterName;

		public int getDrawable() {
			return drawable;
		}

		public int getParameterName() {
			return parameterName;
		}

		private CardSortMode(int drawable, int parameterName) {
			this.drawable = drawable;
			this.parameterName = parameterName;
		}

		/**
		 * Matches against the constant's name as given by toString; an unknown or null name throws
		 * rather than falling back to a default.
		 */
		public static CardSortMode getSortTypeByName(String name) {
			for(CardSortMode sort : CardSortMode.values()) {
				if (sort.toString().equals(name)) {
					return sort;
				}
			}
			throw new RuntimeException("No such name for sort type - " + name);
		}
	}

	/**
	 * Value of itemInDeleteMode when no row is in delete mode; real positions start at 0.
	 */
	private static final int NO_ITEM_SELECTED = -1;

	public static final String ACTION_DELETE = "action_delete";

	public static final String tag = CardAdapter.class.getSimpleName();

	/**
	 * Null until applySort gets a mode; while null, the displayed list keeps the order of the full
	 * list.
	 */
	private CardSortMode sort;
	private CardLabel filterLabel;
	private String textFilter = "";

	private ImageManager imageManager;
	private Bitmap bmCardStub;
	private int imageWidth;
	private int imageHeight;
	private ItemListHandler gestureHandler;
	/**
	 * Position in filteredCards of the one row shown in delete mode.
	 */
	private int itemInDeleteMode = NO_ITEM_SELECTED;

	/**
	 * cards holds everything added; filteredCards is what the list shows, so positions passed to
	 * the adapter index filteredCards.
	 */
	private List<Card> cards = new ArrayList<>();
	private List<Card> filteredCards = new ArrayList<>();

	/**
	 * Initializes the image manager, the gesture handler and the card image stub.
	 * 
	 * @param imageManager
	 *            - loader for card images.
	 * @param context
	 *            - parent context.
	 * @param handler
	 *            - receives item menu actions.
	 */
	public CardAdapter(ImageManager imageManager, Context context,
			ItemListHandler handler) {
		this.imageManager = imageManager;
		this.gestureHandler = handler;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int stubColor = context.getResources().getColor(
				R.color.action_bar_color);

		// The thumbnail is 37% of the screen width (1080 px gives 399), and its height is
		// CARD_HEIGHT_PROPORTION percent of that width.
		imageWidth = (int) (metrics.widthPixels * 0.37f);
		imageHeight = (int) ((imageWidth * CreateCardFragment.CARD_HEIGHT_PROPORTION) / 100.0f);

		// Solid placeholder of the thumbnail size in the action bar color, shown in every row
		// until its image loads.
		bmCardStub = Bitmap
				.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
		bmCardStub.eraseColor(stubColor);
	}

	@Override
	public int getCount() {
		return filteredCards != null ? filteredCards.size() : 0;
	}

	@Override
	public Card getItem(int position) {
		return filteredCards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Holder holder;

		if (convertView == null) {
			convertView = createNewItem(parent);
		}
		// The tag is set in createHolderForView, which runs for each new view, so recycled views
		// carry a Holder.
		holder = (Holder) convertView.getTag();

		fill(holder, position);

		return convertView;
	}

	/**
	 * Replaces all cards in the adapter with the given ones.
	 * 
	 * @param items
	 *            - new items to be set instead of old values.
	 */
	public void replaceAll(Collection<Card> items) {
		cards.clear();
		cards.addAll(items);
		refreshDataSet();
	}

	private View createNewItem(ViewGroup parent) {

		View convertView;

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		convertView = inflater.inflate(R.layout.card_list_element, null);
		createHolderForView(convertView);

		return convertView;
	}

	public void addCard(Card card) {
		cards.add(card);
		refreshDataSet();
	}

	public void addCards(List<Card> cards) {
		this.cards.addAll(cards);
		refreshDataSet();
	}

	public void editCard(Card card) {
		// Updates the existing instance in place so the list keeps its object; throws
		// IllegalStateException if the ID is not in the full list.
		Card oldCard = getCardById(card.getId());
		oldCard.copyValues(card);
		refreshDataSet();
	}

	public void deleteCard(final Card card) {
		// Removal relies on Card equality; a card not in the list leaves it unchanged, but the
		// refresh still runs.
		cards.remove(card);
		refreshDataSet();
	}

	private Card getCardById(long id) {
		int max = cards.size();
		for (int i = 0; i < max; ++i) {
			if (cards.get(i).getId() == id) {
				return cards.get(i);
			}
		}

		throw new IllegalStateException("No card with id = " + id
				+ " in adapter!");
	}

	private Holder createHolderForView(View v) {
		Holder h = new Holder();
		h.cardTitle = (TextView) v.findViewById(R.id.lblCardTitle);
		h.cardImage = (ImageView) v.findViewById(R.id.ivCardView);
		h.cardMarker = (ImageView) v.findViewById(R.id.ivCardMarker);
		h.cardLayout = (LinearLayout) v
				.findViewById(R.id.layoutCardElementContainer);
		h.imageDelete = (ImageView) v.findViewById(R.id.image_delete_card);
		h.cardDescription = (TextView) v.findViewById(R.id.lblCardDesc);

		if (EnvHelper.isApiLevel15()) {
			h.cardDescription.setSingleLine(true);
		}
		v.setTag(h);
		return h;
	}

	private void fill(Holder holder, final int position) {
		Card card = filteredCards.get(position);
		// A recycled row may still show the previous card, so the cache bitmap, animation and
		// image are reset before the new card is shown.
		ensureImageRecycled(holder);
		holder.cardTitle.setText(card.getTitle());
		holder.cardDescription.setText(card.getDescription());
		holder.cardImage.clearAnimation();
		holder.cardImage.setImageBitmap(bmCardStub);
		holder.cardMarker.setImageResource(card.getLabel().getDrawableMarker());

		List<String> images = card.getImages();
		// Only the first image path is loaded; cards without images keep the stub.
		if (images.size() > 0) {
			loadCardImage(holder, images);
		}

		// Rows not in delete mode lose the delete click listener and the slide animation, since a
		// recycled view may come from the row that was in delete mode.
		if (itemInDeleteMode == position) {
			animateItemSwipe(holder, position);
		} else {
			holder.imageDelete.setOnClickListener(null);
			holder.imageDelete.setClickable(false);
			holder.cardLayout.clearAnimation();
		}
	}

	private void animateItemSwipe(Holder holder, final int position) {
		// Slides the row right by the delete icon's measured width while fading it to half opacity
		// over 300 ms; fillAfter keeps it shifted and faded after the animation ends.
		int moveX = holder.imageDelete.getMeasuredWidth();
		Animation cardMoveAnimation = new TranslateAnimation(0, moveX, 0, 0);

		Animation cardFadeAnimation = new AlphaAnimation(1, 0.5f);

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(cardMoveAnimation);
		set.addAnimation(cardFadeAnimation);

		set.setFillAfter(true);
		set.setDuration(300);

		holder.cardLayout.startAnimation(set);

		holder.imageDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gestureHandler.onItemMenuAction(position, ACTION_DELETE);
			}
		});
	}

	private void loadCardImage(Holder holder, List<String> images) {
		// Decoded as RGB_565 and scaled to the stub's size so the loaded image matches the
		// placeholder.
		DownloadTask task = new DownloadTask.Builder().config(Bitmap.Config.RGB_565)
				.mCache().file(images.get(0))
				.scaleToProportionaly(imageWidth, imageHeight)
				.loadTo(holder.cardImage).build();

		imageManager.loadImage(task);
	}

	/**
	 * Recycles the drawing cache bitmap of the item's card image, if any.
	 * 
	 * @param holder
	 *            - view holder of the card adapter item.
	 */
	private void ensureImageRecycled(Holder holder) {
		Bitmap bm = holder.cardImage.getDrawingCache();
		if (bm != null) {
			bm.recycle();
		}
	}

	/**
	 * Apply sort to the filtered cards.
	 * 
	 * @param sortMode
	 *            - sort mode.
	 */
	public void applySort(CardSortMode sortMode) {
		// Every call ends delete mode, and since refreshDataSet calls this method, so does every
		// add, edit, delete and filter change.
		skipDeleteModeSelection();
		sort = sortMode;
		// A null mode leaves the list unsorted and skips the change notice.
		if(sort != null) {
			Comparator<Card> comparator = CardComparators.get(sort);
			Collections.sort(filteredCards, comparator);
			notifyDataSetChanged();
		}
	}

	/**
	 * Apply label filter to list.
	 * 
	 * @param label
	 *            - label to filter by, or null for all cards.
	 */
	public void applyFilter(CardLabel label) {
		skipDeleteModeSelection();
		filterLabel = label;
		refreshDataSet();
	}

	/**
	 * Apply text filter to the card titles.
	 * 
	 * @param filter
	 *            - filter text
	 * @param locale
	 *            - user locale for getting right upper case
	 */
	public void applyTextFilter(String filter, Locale locale) {
		// Upper-cased with the given locale; null clears the filter.
		textFilter = filter != null ? filter.toUpperCase(locale) : "";
		refreshDataSet();
	}

	/**
	 * Filter incoming cards and fills the filtered list with new values.
	 */
	private void refreshDataSet() {
		// Order matters: the label filter runs first, the text filter works on its result, and
		// sorting comes last, so it touches only the cards still shown.
		filteredCards.clear();
		filteredCards.addAll(fillItemsWithAppropriateLabel());

		removeAllCardsNotMatchingTextFilter();
		applySort(sort);

		notifyDataSetChanged();
	}

	private void removeAllCardsNotMatchingTextFilter() {
		// Titles are matched as stored against the upper-cased filter with contains; removing
		// through the iterator avoids a ConcurrentModificationException during the loop.
		if (textFilter != null && !textFilter.isEmpty()) {
			Iterator<Card> iterator = filteredCards.iterator();
			while (iterator.hasNext()) {
				Card next = iterator.next();
				if(next.getTitle().contains(textFilter) == false) {
					iterator.remove();
				}
			}
		}
	}

	private List<Card> fillItemsWithAppropriateLabel() {
		List<Card> cardSetFilteredByLabel;

		cardSetFilteredByLabel = new ArrayList<Card>();

		if (filterLabel != null) {
			for (Card card : cards) {
				if (card.getLabel().equals(filterLabel)) {
					cardSetFilteredByLabel.add(card);
				}
			}
		} else {
			cardSetFilteredByLabel.addAll(cards);
		}
		return cardSetFilteredByLabel;
	}

	public int getCountUnfiltered() {
		return cards != null ? cards.size() : 0;
	}

	public void onItemSwiped(int position, boolean isRight) {
		// The swipe position is shifted down by one before it is compared with filteredCards
		// positions.
		position -= 1;
		// A right swipe selects the row for delete. A left swipe clears delete mode only when it
		// hits the selected row: with row 3 selected, a left swipe at 4 (3 after the shift) clears
		// it.
		if (isRight) {
			refreshItemToDelete(position);
		} else {
			cancelDeleteMode(position);
		}
	}

	private void cancelDeleteMode(int position) {
		if (itemInDeleteMode != NO_ITEM_SELECTED) {
			if (position == itemInDeleteMode) {
				itemInDeleteMode = NO_ITEM_SELECTED;
				notifyDataSetChanged();
			}
		}
	}

	private void refreshItemToDelete(int position) {
		// Only one row can be in delete mode, so selecting another row moves the mode to it, and
		// reselecting the same row skips the refresh.
		if (position == itemInDeleteMode) {
			return;
		} else {
			itemInDeleteMode = position;
			notifyDataSetChanged();
		}
	}

	public void skipDeleteModeSelection() {
		itemInDeleteMode = NO_ITEM_SELECTED;
		notifyDataSetChanged();
	}

	public int getPositionInDeleteMode() {
		return itemInDeleteMode;
	}

	private static class Holder {
		TextView cardTitle;
		TextView cardDescription;
		ImageView cardImage;
		ImageView cardMarker;
		LinearLayout cardLayout;
		ImageView imageDelete;
	}
}
