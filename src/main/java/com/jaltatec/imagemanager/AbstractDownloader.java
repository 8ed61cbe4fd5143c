/*
 * Base for runnables that decode a task's bitmap. A subclass picks the sampling with
 * correctInSampleSize, claims heap budget with reserveMemoryForBitmapDecode, then ends with
 * onDownloadComplete or onDownloadError. Both of those release the reserved bytes. Completion can
 * rotate the bitmap to portrait, stores it in the task's cache when one is set, and posts the
 * display to the handler's thread.
 */
package com.jaltatec.imagemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;

public abstract class AbstractDownloader implements Runnable {

	protected final Handler handler;
	protected final ImageManager.MemoryWatchdog memoryWatchdog;
	protected final DownloadTask task;
	private long reservedBytes;

	public AbstractDownloader(Handler handler, ImageManager.MemoryWatchdog memoryWatchdog,
			DownloadTask task) {
		this.handler = handler;
		this.memoryWatchdog = memoryWatchdog;
		this.task = task;
	}

	/**
	 * Picks the largest power-of-two sample size that keeps the bitmap no smaller than the
	 * task's scale size.
	 */
	protected void correctInSampleSize(BitmapFactory.Options opt, DownloadTask task) {
		int sampleSize = 1;
		// Example: a 4000x3000 image with a 1000x700 target. Halving to 2000x1500 fits and
		// 1000x750 fits, but 500x375 does not, so the sample size is 4. A target width or height
		// of 0 keeps the sample size at 1.
		while (task.width > 0 && task.height > 0
				&& opt.outWidth / (sampleSize * 2) >= task.width
				&& opt.outHeight / (sampleSize * 2) >= task.height) {
			sampleSize *= 2;
		}
		opt.inSampleSize = sampleSize;
	}

	protected boolean reserveMemoryForBitmapDecode(BitmapFactory.Options opt) {
		Bitmap.Config config = opt.inPreferredConfig;
		int bytesPerPixel = config == Bitmap.Config.ALPHA_8 ? 1
				: config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444 ? 2 : 4;
		// Uses the full outWidth and outHeight from the bounds-only decode, not the sampled size,
		// so the estimate is an upper bound. The long cast keeps large images from overflowing
		// int.
		long bytes = (long) opt.outWidth * opt.outHeight * bytesPerPixel;
		if (!memoryWatchdog.reserve(bytes)) {
			return false;
		}
		// Remembered so that completion or error releases exactly this amount. After a refused
		// reservation the field stays as it was, which is 0 for a new downloader.
		reservedBytes = bytes;
		return true;
	}

	protected void onDownloadComplete(Bitmap bm) {
		memoryWatchdog.release(reservedBytes);
		if (task.forcePortrait && bm.getWidth() > bm.getHeight()) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// Rotating by 90 degrees yields a new bitmap with width and height swapped. The
			// landscape original is not put in the cache.
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}
		if (task.cache != null) {
			task.cache.put(task.getCacheKey(), bm);
		}
		final Bitmap result = bm;
		// show touches the ImageView, so it runs through the handler, which ImageManager binds to
		// the main looper.
		handler.post(new Runnable() {
			@Override
			public void run() {
				task.show(result);
			}
		});
	}

	protected void onDownloadError() {
		memoryWatchdog.release(reservedBytes);
	}

	protected void onDownloadError(Exception e) {
		onDownloadError();
	}
}
