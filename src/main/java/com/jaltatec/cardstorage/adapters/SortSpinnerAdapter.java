/*
 * Feeds the sort spinner with one row per CardSortMode in declaration order, each showing the
 * mode's label with its arrow drawable on the left. Both the closed view and the drop-down view
 * inflate a fresh row on every call instead of reusing convertView.
 */
package com.jaltatec.cardstorage.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltatec.cardstorage.R;
import com.jaltatec.cardstorage.adapters.CardAdapter.CardSortMode;

public class SortSpinnerAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		// The count follows the enum, so adding a mode adds a row.
		return CardSortMode.values().length;
	}

	@Override
	public CardSortMode getItem(int position) {
		return CardSortMode.values()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView sortLayout = null;

		CardSortMode sort = getItem(position);

		sortLayout = getSortLayout(parent.getContext());
		sortLayout.setText(sort.getParameterName());
		sortLayout.setCompoundDrawablesWithIntrinsicBounds(sort.getDrawable(),
				0, 0, 0);

		return sortLayout;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView sortLayout = null;

		// Positions past the last mode return null instead of a row.
		if (position < CardSortMode.values().length) {
			CardSortMode sort = getItem(position);

			sortLayout = getSortLayout(parent.getContext());
			sortLayout.setText(sort.getParameterName());
			sortLayout.setCompoundDrawablesWithIntrinsicBounds(
					sort.getDrawable(), 0, 0, 0);
		}

		return sortLayout;
	}

	private TextView getSortLayout(Context context) {
		TextView sortLayout;
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the root element's layout attributes are not applied.
		sortLayout = (TextView) inflater.inflate(R.layout.sort_element, null);
		return sortLayout;
	}
}
