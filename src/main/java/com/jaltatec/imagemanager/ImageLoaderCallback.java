/*
 * Receives a loaded bitmap along with the url it came from.
 */
package com.jaltatec.imagemanager;

import android.graphics.Bitmap;

public interface ImageLoaderCallback {
	public void onBitmapLoaded(String url, Bitmap bm);
}
