/*
 * Callbacks keyed by item position for swipe direction, removal, click and named menu actions,
 * plus access to the ListView.
 */
package com.jaltatec.cardstorage.interfaces;

import android.widget.ListView;

public interface ItemListHandler {
    void onItemSwiped(boolean isRightSwiping, int position);
    void onItemRemove(int position);
    ListView getListView();
    void onItemClicked(int position);
    void onItemMenuAction(int position, String action);
}
