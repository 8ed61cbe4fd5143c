/*
 * Loads and saves images for the app. A load is served from a shared LRU memory cache when
 * possible; otherwise a FileImageLoader is queued on a fixed thread pool. A save queues a
 * SaveFileTask that writes into the private images folder. Results come back through a main-looper
 * handler. One MemoryWatchdog, shared by all loaders, caps the memory of decodes in progress,
 * apart from the cache's own size limit.
 */
package com.jaltatec.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageManager {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor;
	private final MemoryWatchdog memoryWatchdog;
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private ImageManager(Builder builder) {
		context = builder.context;
		executor = Executors.newFixedThreadPool(builder.threads);
		memoryWatchdog = new MemoryWatchdog(builder.memoryPercentAvailable);
	}

	public void loadImage(DownloadTask task) {
		if (task.memoryCache) {
			Bitmap bm = cache.get(task.getCacheKey());
			if (bm != null) {
				task.show(bm);
				return;
			}
			// The cache is attached only to tasks that asked for memory caching, so only those
			// store their result on completion.
			task.cache = cache;
		}
		executor.execute(new FileImageLoader(handler, memoryWatchdog, task));
	}

	public void save(SaveBitmapTask task) {
		executor.execute(new SaveFileTask(handler, getStorageDir(), task));
	}

	public void delete(String path) {
		new File(path).delete();
		// Iterates over a snapshot so removals do not disturb the loop. The '#' keeps entries for
		// a different path that merely starts with this one.
		for (String key : cache.snapshot().keySet()) {
			if (key.startsWith(path + "#")) {
				cache.remove(key);
			}
		}
	}

	public void clearAll() {
		cache.evictAll();
	}

	public File getStorageDir() {
		File dir = new File(context.getFilesDir(), "images");
		// mkdirs runs on every call so callers receive an existing folder. Its result is not
		// checked.
		dir.mkdirs();
		return dir;
	}

	public File getStorageDirOldImplementation(Context context) {
		return new File(context.getCacheDir(), "images");
	}

	public static class Builder {
		private final Context context;
		/**
		 * Defaults: a quarter of the maximum heap for decodes and one worker thread, so loads and
		 * saves run one at a time.
		 */
		private float memoryPercentAvailable = 0.25f;
		private int threads = 1;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder memoryPercentAvailable(float memoryPercentAvailable) {
			this.memoryPercentAvailable = memoryPercentAvailable;
			return this;
		}

		public Builder threads(int threads) {
			this.threads = threads;
			return this;
		}

		public ImageManager build() {
			return new ImageManager(this);
		}
	}

	/**
	 * Keeps the bytes of the decodes in progress within a share of the heap.
	 */
	public static class MemoryWatchdog {
		private final long limit;
		private long reserved;

		MemoryWatchdog(float memoryPercentAvailable) {
			limit = (long) (Runtime.getRuntime().maxMemory() * memoryPercentAvailable);
		}

		synchronized boolean reserve(long bytes) {
			// Refuses any reservation that would pass the limit. With a 64 MB limit and 60 MB
			// reserved, a 12 MB request returns false and nothing is reserved.
			if (reserved + bytes > limit) {
				return false;
			}
			reserved += bytes;
			return true;
		}

		synchronized void release(long bytes) {
			reserved -= bytes;
		}
	}
}
