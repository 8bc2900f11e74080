package com.jalbelia.dailycouple.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.jalbelia.dailycouple.WNUtility;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images off the UI thread and binds them to ImageViews, after the Android
 * "Multithreading for performance" sample. The running task is kept in the view's
 * placeholder drawable, never in its tag.
 */
public class ImageDownloader {
	private static final String LOG_TAG = "ImageDownloader";

	public enum Mode { CORRECT }
	protected Mode mode = Mode.CORRECT;

	private static final LruCache<String, Bitmap> sBitmapCache = new LruCache<String, Bitmap>(40);

	/**
	 * Shows the image at url in imageView: from the memory cache, or after a download.
	 */
	public void download(String url, ImageView imageView) {
		if (url == null || url.length() == 0) {
			cancelPotentialDownload(null, imageView);
			imageView.setImageDrawable(null);
			return;
		}
		Bitmap bitmap = sBitmapCache.get(url);
		if (bitmap != null) {
			cancelPotentialDownload(url, imageView);
			imageView.setImageBitmap(bitmap);
			onBitmapSet(url, imageView, bitmap);
		}
		else if (cancelPotentialDownload(url, imageView)) {
			BitmapDownloaderTask task = new BitmapDownloaderTask(url, imageView);
			imageView.setImageDrawable(new DownloadedDrawable(task));
			task.execute();
		}
	}

	/**
	 * Called on the UI thread after imageView shows the bitmap of url.
	 */
	protected void onBitmapSet(String url, ImageView imageView, Bitmap bitmap) {
	}

	/**
	 * Cancels the download running for imageView unless it fetches the same url.
	 * @return true when a new download is needed
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		BitmapDownloaderTask task = getBitmapDownloaderTask(imageView);
		if (task != null) {
			if (url != null && url.equals(task.url))
				return false;
			task.cancel(true);
		}
		return true;
	}

	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		Drawable drawable = imageView == null ? null : imageView.getDrawable();
		if (drawable instanceof DownloadedDrawable)
			return ((DownloadedDrawable) drawable).taskReference.get();
		return null;
	}

	/**
	 * HTTP GET of the image, sent to the configured server. Runs on the worker thread.
	 */
	protected Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(WNUtility.serverUrl(url)).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(LOG_TAG, "Error " + conn.getResponseCode() + " while retrieving bitmap from " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Error while retrieving bitmap from " + url, e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	protected void addBitmapToCache(String url, Bitmap bitmap) {
		sBitmapCache.put(url, bitmap);
	}

	class BitmapDownloaderTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final WeakReference<ImageView> imageViewReference;

		BitmapDownloaderTask(String url, ImageView imageView) {
			this.url = url;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadBitmap(url);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled() || bitmap == null)
				return;
			addBitmapToCache(url, bitmap);
			ImageView imageView = imageViewReference.get();
			// only if this task is still the one the view waits for
			if (imageView != null && this == getBitmapDownloaderTask(imageView)) {
				imageView.setImageBitmap(bitmap);
				onBitmapSet(url, imageView, bitmap);
			}
		}
	}

	static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> taskReference;

		DownloadedDrawable(BitmapDownloaderTask task) {
			super(Color.BLACK);
			taskReference = new WeakReference<BitmapDownloaderTask>(task);
		}
	}
}
