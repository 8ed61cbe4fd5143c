/*
 * Describes one image load: the fluent Builder fills it, and ImageManager and the downloaders read
 * it. config and the bounds-only options drive the decode, width and height the sampling, and
 * forcePortrait the rotation. show puts the result on the view.
 */
package com.jaltatec.imagemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.animation.Animation;
import android.widget.ImageView;

public class DownloadTask {

	String url;
	ImageView imageView;
	Bitmap.Config config;
	boolean memoryCache;
	int width;
	int height;
	Animation animation;
	boolean forcePortrait;
	LruCache<String, Bitmap> cache;

	public String getUrl() {
		return url;
	}

	public BitmapFactory.Options createPreDecodeOptions() {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first decode fills only outWidth and outHeight. Sample-size choice and memory
		// reservation both need those values.
		opt.inJustDecodeBounds = true;
		opt.inPreferredConfig = config;
		return opt;
	}

	String getCacheKey() {
		// The key holds every option that changes the decoded bitmap, for example
		// "/a.jpg#200x100#RGB_565#false". ImageManager.delete drops all variants of a path by
		// matching the path plus '#'.
		return url + "#" + width + "x" + height + "#" + config + "#" + forcePortrait;
	}

	void show(Bitmap bm) {
		imageView.setImageBitmap(bm);
		if (animation != null) {
			imageView.startAnimation(animation);
		}
	}

	public static class Builder {
		/**
		 * The Builder fills one instance in place, and build returns that same object.
		 */
		private final DownloadTask task = new DownloadTask();

		public Builder file(String path) {
			task.url = path;
			return this;
		}

		public Builder loadTo(ImageView imageView) {
			task.imageView = imageView;
			return this;
		}

		public Builder config(Bitmap.Config config) {
			task.config = config;
			return this;
		}

		public Builder mCache() {
			task.memoryCache = true;
			return this;
		}

		public Builder scaleToProportionaly(int width, int height) {
			task.width = width;
			task.height = height;
			return this;
		}

		public Builder animation(Animation animation) {
			task.animation = animation;
			return this;
		}

		public Builder forcePortrait() {
			task.forcePortrait = true;
			return this;
		}

		public DownloadTask build() {
			return task;
		}
	}
}
