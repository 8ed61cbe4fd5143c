/*
 * Loads a bitmap from the local file path held in the task's url, using three decode passes over
 * one file descriptor. The first two passes use the task's pre-decode options, before and after
 * correctInSampleSize. Pixels are decoded only if reserveMemoryForBitmapDecode agrees. Results go
 * to onDownloadComplete or onDownloadError, and the stream is closed in finally.
 */
package com.jaltatec.imagemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileImageLoader extends AbstractDownloader {

	public FileImageLoader(Handler handler, ImageManager.MemoryWatchdog memoryWatchdog,
			DownloadTask task) {
		super(handler, memoryWatchdog, task);
	}

	@Override
	public void run() {
		File file = new File(task.getUrl());
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			FileDescriptor fd = fis.getFD();
			
			BitmapFactory.Options opt = task.createPreDecodeOptions();
			BitmapFactory.decodeFileDescriptor(fd, null, opt);
			
			correctInSampleSize(opt, task);
			
			BitmapFactory.decodeFileDescriptor(fd, null, opt);
			
			boolean shouldDecode = reserveMemoryForBitmapDecode(opt);
			if(!shouldDecode) {
				// When no memory is reserved, the loader returns without reporting success or an
				// error.
				return;
			}
			// Clearing inJustDecodeBounds makes this pass return pixels rather than only the
			// dimensions.
			opt.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFileDescriptor(fd, null, opt);
			if(bm != null) {
				onDownloadComplete(bm);
			}
			else {
				// A null result means the file could not be decoded as an image.
				onDownloadError();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			onDownloadError(e);
		} catch (IOException e) {
			e.printStackTrace();
			onDownloadError(e);
		}
		finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	

}
