package com.jalbelia.dailycouple;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the UI thread into ImageViews, with a memory cache shared by every instance
 * and, when a folder is given, a file cache. The url a view waits for is kept here, not in its tag.
 */
public class WNImageDownloader {
	public interface OnDownloadListener {
		public void onComplete(Object view, String fileUrl, int displayWidth, int displayHeight);
	}

	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bmp) {
			return bmp.getByteCount();
		}
	};
	private static final Map<ImageView, String> sPending = new WeakHashMap<ImageView, String>();
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4);
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private String mCacheDir = null;
	private OnDownloadListener mListener = null;

	public WNImageDownloader() {
	}

	public WNImageDownloader(String cacheDir) {
		mCacheDir = cacheDir;
	}

	public void setDownloadListener(OnDownloadListener listener) {
		mListener = listener;
	}

	public void download(final String url, final ImageView view) {
		if (view == null)
			return;
		synchronized (sPending) {
			sPending.put(view, url);
		}
		Bitmap bmp = (url == null || url.length() == 0) ? null : sCache.get(url);
		if (bmp != null) {
			show(url, view, bmp);
			return;
		}
		view.setImageDrawable(null);
		if (url == null || url.length() == 0)
			return;

		sExecutor.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = load(url);
				if (loaded == null)
					return;
				sCache.put(url, loaded);
				sHandler.post(new Runnable() {
					public void run() {
						synchronized (sPending) {
							// the view was recycled for another url meanwhile
							if (!url.equals(sPending.get(view)))
								return;
						}
						show(url, view, loaded);
					}
				});
			}
		});
	}

	private void show(String url, ImageView view, Bitmap bmp) {
		synchronized (sPending) {
			sPending.remove(view);
		}
		view.setImageBitmap(bmp);
		if (mListener != null)
			mListener.onComplete(view, url, bmp.getWidth(), bmp.getHeight());
	}

	private Bitmap load(String url) {
		File file = null;
		if (mCacheDir != null) {
			file = new File(mCacheDir, String.valueOf(url.hashCode()));
			if (file.length() > 0)
				return BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(WNUtility.serverUrl(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				WNUtility.log("WNImageDownloader : " + conn.getResponseCode() + " " + url);
				return null;
			}
			InputStream in = conn.getInputStream();
			if (file == null) {
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				return bmp;
			}
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				fos.write(buf, 0, n);
			fos.close();
			in.close();
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (Exception e) {
			WNUtility.log("WNImageDownloader : " + e.toString());
			if (file != null)
				file.delete();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
