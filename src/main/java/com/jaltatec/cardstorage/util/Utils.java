/*
 * Walks a view tree recursively, recycling the drawing-cache bitmap of each ImageView and removing
 * that ImageView from its parent.
 */
package com.jaltatec.cardstorage.util;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class Utils {

    public static void clearDrawables(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View currentView = viewGroup.getChildAt(i);
            if (currentView instanceof ViewGroup) {
                //dig down
                clearDrawables((ViewGroup) currentView);
            } else if (currentView instanceof ImageView) {
                ImageView iv = (ImageView) currentView;
                // The bitmap is taken before the cache is destroyed so it can still be recycled
                // afterwards.
                Bitmap bm = iv.getDrawingCache();
                iv.destroyDrawingCache();
                if (bm != null)
                    bm.recycle();
                viewGroup.removeViewAt(i);
                // the next child has shifted into index i
                i--;
                // The bound shrinks with the child list so the loop never reads past the last
                // child.
                childCount--;
            }
        }
    }
}
