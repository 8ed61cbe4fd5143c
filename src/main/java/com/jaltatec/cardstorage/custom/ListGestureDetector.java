/*
 * Turns flings and single taps on the list into row callbacks on the ItemListHandler. The same
 * handler supplies the ListView that maps a touch point to a row position. A touch that lands on
 * no row is dropped.
 */
package com.jaltatec.cardstorage.custom;

import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

import com.jaltatec.cardstorage.interfaces.ItemListHandler;

/**
 * Turns the list's touches into swipe and click callbacks. Every callback returns false, so the
 * list itself still receives the whole gesture for scrolling and its pull-down header.
 */
public class ListGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private static final int SWIPE_MIN_DISTANCE_DP = 50;

    private final int swipeMinDistance;
    private final ItemListHandler handler;

    public ListGestureDetector(DisplayMetrics metrics, ItemListHandler handler) {
        // Converts the 50 dp threshold to pixels for this screen. At density 2.0 a swipe must
        // travel more than 100 px.
        this.swipeMinDistance = (int) (SWIPE_MIN_DISTANCE_DP * metrics.density);
        this.handler = handler;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        int position = getPosition(e1);
        // A fling counts as a swipe only if it is mostly horizontal, longer than the threshold and
        // started over a row. dx > 0 reports a swipe to the right. Example at density 2.0: dx 120
        // and dy 30 qualify, while dx 90 does not.
        if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > swipeMinDistance
                && position != ListView.INVALID_POSITION) {
            handler.onItemSwiped(dx > 0, position);
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int position = getPosition(e);
        if (position != ListView.INVALID_POSITION) {
            handler.onItemClicked(position);
        }
        return false;
    }

    private int getPosition(MotionEvent e) {
        // pointToPosition returns INVALID_POSITION when the point falls on no row, and both
        // callbacks then skip the handler.
        return handler.getListView().pointToPosition((int) e.getX(), (int) e.getY());
    }
}
