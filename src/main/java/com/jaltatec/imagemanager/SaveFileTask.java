/*
 * Writes the task's bitmap as a JPEG at quality 90 into the given folder, under a random UUID
 * name. The file is deleted if writing failed. The outcome is reported to the task's listener on
 * the handler's thread.
 */
package com.jaltatec.imagemanager;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class SaveFileTask implements Runnable {

	public interface BitmapCompressionListener {
		public void onCompressedSuccessfully(String fullPath, String tag);

		public void onCompressionFailed(String tag);
	}

	private final Handler handler;
	private final File dir;
	private final SaveBitmapTask task;

	public SaveFileTask(Handler handler, File dir, SaveBitmapTask task) {
		this.handler = handler;
		this.dir = dir;
		this.task = task;
	}

	@Override
	public void run() {
		final File file = new File(dir, UUID.randomUUID() + ".jpg");
		boolean compressed = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			compressed = task.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// A failed close may leave the file incomplete, so it counts as failure even
					// when compress succeeded.
					compressed = false;
				}
			}
		}
		if (!compressed) {
			file.delete();
		}
		final boolean success = compressed;
		// The listener runs on the handler's thread, which ImageManager binds to the main looper.
		// It receives the absolute path on success and only the tag on failure.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					task.listener.onCompressedSuccessfully(file.getAbsolutePath(), task.tag);
				} else {
					task.listener.onCompressionFailed(task.tag);
				}
			}
		});
	}
}
