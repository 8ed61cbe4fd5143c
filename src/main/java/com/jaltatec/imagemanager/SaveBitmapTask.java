/*
 * Holds one save request built through Builder: the bitmap, plus an optional tag and completion
 * listener. SaveFileTask reads these fields and passes the tag back in both listener callbacks.
 */
package com.jaltatec.imagemanager;

import android.graphics.Bitmap;

public class SaveBitmapTask {

	final Bitmap bitmap;
	String tag;
	SaveFileTask.BitmapCompressionListener listener;

	private SaveBitmapTask(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static class Builder {
		private final SaveBitmapTask task;

		public Builder(Bitmap bitmap) {
			task = new SaveBitmapTask(bitmap);
		}

		public Builder setTag(String tag) {
			task.tag = tag;
			return this;
		}

		public Builder compressionListener(SaveFileTask.BitmapCompressionListener listener) {
			task.listener = listener;
			return this;
		}

		public SaveBitmapTask build() {
			return task;
		}
	}
}
