/*
 * Implements ItemListHandler by returning the ListView it was built with. Every item callback has
 * an empty body, so swipes, clicks, menu actions and removals reported through this class have no
 * effect.
 */
package com.jaltatec.cardstorage.custom;

import android.widget.ListView;

import com.jaltatec.cardstorage.interfaces.ItemListHandler;

public class ItemListHandlerImpl implements ItemListHandler {

	private ListView listView;
	
	public ItemListHandlerImpl(ListView listView) {
		this.listView = listView;
	}
	
	@Override
	public ListView getListView() {
		return listView;
	}

	@Override
	public void onItemSwiped(boolean isRight, int position) {
		
	}

	@Override
	public void onItemClicked(int position) {
		
	}

	@Override
	public void onItemMenuAction(int position, String action) {
		
	}

	@Override
	public void onItemRemove(int position) {
		
	}

}
