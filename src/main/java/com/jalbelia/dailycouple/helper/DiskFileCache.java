/*
 * Adds a disk layer to ImageDownloader. Before downloading, it checks FileCache for a non-empty
 * file stored under the URL, and each bitmap added to the cache is also written to disk on a
 * background thread.
 */
package com.jalbelia.dailycouple.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

public class DiskFileCache extends ImageDownloader {
	private static final String TAG = "DiskFileCache";
    private FileCache fileCache;
    
	public DiskFileCache(Context context) {
		   this.mode = Mode.CORRECT;
		   
		   fileCache = new FileCache(context);
	}
	
	@Override
	protected Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;
		
		File f = fileCache.getFile(url);
		
		// An empty file counts as missing. If the file exists but cannot be decoded, BitmapFactory
		// returns null and no download is tried.
		if(f != null && f.exists() && f.length()>0) {
			bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			Log.i("DiskFileCache.downloadBitmap", f.getAbsolutePath());
		}
		else {
			bitmap = super.downloadBitmap(url);
		}
		
		return bitmap;
    }
	
	@Override
	protected void addBitmapToCache(final String url, final Bitmap bitmap) {
		// The disk write runs on its own thread so the caller isn't blocked on file I/O; the
		// parent cache is updated at once, without waiting for it.
		new Thread(new Runnable(){
	        @Override
	        public void run(){
	        	fileCache.addFile(url, bitmap);
	        }
	    }).start();
		super.addBitmapToCache(url, bitmap);
	}
}
